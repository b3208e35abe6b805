package com.talsafen.offlinelib.account;

import android.os.Bundle;

/**
 * The Promt Passport account screen without a store of its own: sign-in, or the signed-in user
 * with the subscription state. The base onCreate does not place a fragment, so it is placed here.
 */
public class AccountActivity extends AccountActivityBase {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initFragment(savedInstanceState);
	}
}
