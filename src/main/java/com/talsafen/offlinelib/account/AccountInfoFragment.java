package com.talsafen.offlinelib.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsafen.offlinelib.R;
import com.talsafen.promtservicelib.passport.PromtPassportUtils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

/**
 * The page of a signed-in user: who is signed in, whether a subscription is active, the store's
 * subscriptions to buy (once the store is connected, and only while none is active) and sign-out.
 */
public class AccountInfoFragment extends AccountFragmentBase {

	public AccountInfoFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.account_info_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		view.findViewById(R.id.buttonSignOut).setOnClickListener(getAccountActivity());
		updateUi();
	}

	@Override
	public void onResume() {
		super.onResume();
		updateUi();
	}

	/**
	 * The name from the token: "userName", else "email", else "user_id".
	 */
	private static String getUserName(JSONObject token) {
		if (token == null)
			return "";
		String name = token.optString("userName", "");
		if (TextUtils.isEmpty(name))
			name = token.optString("email", "");
		if (TextUtils.isEmpty(name))
			name = token.optString("user_id", "");
		return name;
	}

	private void updateUi() {
		final View view = getView();
		if (view == null)
			return;
		((TextView) view.findViewById(R.id.textUser)).setText(getString(R.string.account_user, getUserName(getAccountActivity().getPromtToken())));

		final boolean subscribed = PromtPassportUtils.isSubscribed(getContext());
		((TextView) view.findViewById(R.id.textSubscription)).setText(subscribed ? R.string.account_premium_active : R.string.account_premium_none);
		if (subscribed)
			showOffers(null);
	}

	/**
	 * Replaces the offer buttons with one per product, by product id; null or empty hides them.
	 */
	private void showOffers(final Hashtable<String, InAppProduct> products) {
		final View view = getView();
		final LinearLayout layout = (LinearLayout) view.findViewById(R.id.layoutOffers);
		final TextView title = (TextView) view.findViewById(R.id.textOffersTitle);
		layout.removeAllViews();
		if (products == null || products.isEmpty()) {
			title.setVisibility(View.GONE);
			return;
		}
		title.setVisibility(View.VISIBLE);

		final ArrayList<String> ids = new ArrayList<String>(products.keySet());
		Collections.sort(ids);
		for (final String id : ids) {
			final InAppProduct product = products.get(id);
			final Button button = new Button(getContext());
			String name = TextUtils.isEmpty(product.storeName) ? product.productId : product.storeName;
			button.setText(getString(R.string.account_offer, name, product.price == null ? "" : product.price));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clearErrors();
					getAccountActivity().buySubscription(product.productId);
				}
			});
			layout.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * Reads the store's products and offers them, unless a subscription is already active.
	 */
	@Override
	public void onBillingConnected() {
		final AccountActivityBase activity = getAccountActivity();
		if (activity == null || PromtPassportUtils.isSubscribed(activity))
			return;

		final Hashtable<String, InAppProduct> products;
		try {
			products = activity.getInAppPurchases(activity.getPayProvider());
		} catch (Exception e) {
			showNoConnection();
			return;
		}
		runOnUi(new Runnable() {
			@Override
			public void run() {
				showOffers(products);
			}
		});
	}

	/**
	 * The subscription reaches the account with the next token; until then the page says what
	 * was bought.
	 */
	@Override
	public void onPurchaseSucceeded(final InAppProduct product) {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				updateUi();
				showOffers(null);
				if (PromtPassportUtils.isSubscribed(getContext()))
					return;
				String name = product == null ? "" : (TextUtils.isEmpty(product.storeName) ? product.productId : product.storeName);
				((TextView) getView().findViewById(R.id.textSubscription)).setText(getString(R.string.account_purchase_done, name));
			}
		});
	}
}
