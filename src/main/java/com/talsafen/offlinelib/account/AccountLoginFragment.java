package com.talsafen.offlinelib.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.talsafen.offlinelib.R;

/**
 * The sign-in page: login and password for Promt Passport, registration, password restore, and
 * sign-in through Google, Facebook or VKontakte. The buttons go to the activity's onClick, which
 * reads the login and password fields given to it here.
 */
public class AccountLoginFragment extends AccountFragmentBase {

	public AccountLoginFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.account_login_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		final AccountActivityBase activity = getAccountActivity();
		activity.login = (EditText) view.findViewById(R.id.editLogin);
		activity.password = (EditText) view.findViewById(R.id.editPassword);

		view.findViewById(R.id.buttonPromt).setOnClickListener(activity);
		view.findViewById(R.id.buttonRegister).setOnClickListener(activity);
		view.findViewById(R.id.buttonGoogle).setOnClickListener(activity);
		view.findViewById(R.id.buttonFacebook).setOnClickListener(activity);
		view.findViewById(R.id.buttonVkontakte).setOnClickListener(activity);
		view.findViewById(R.id.textRestorePassword).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getAccountActivity().restorePassword();
			}
		});

		// Google sign-in needs Google Play services on the device.
		if (!activity.isGoogleServicesAvailable())
			view.findViewById(R.id.buttonGoogle).setVisibility(View.GONE);
	}

	/**
	 * Nothing is offered before sign-in: the offers are on the account page.
	 */
	@Override
	public void onBillingConnected() {
	}

	/**
	 * A purchase needs a signed-in user (buySubscription returns without a token), so none is
	 * reported to this page.
	 */
	@Override
	public void onPurchaseSucceeded(InAppProduct product) {
	}
}
