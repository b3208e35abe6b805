package com.talsafen.offlinelib.account;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talsafen.offlinelib.R;

/**
 * A page of the account screen, placed in content_frame by AccountActivityBase.initFragment. The
 * activity tells it about the store: connected (products can be read), a purchase made or failed,
 * no connection. Errors are shown in the page's textAccountError view; the hooks may be called
 * from any thread, so the view is changed on the UI thread.
 */
public abstract class AccountFragmentBase extends Fragment {

	/**
	 * The store is connected: its products can be read (AccountActivityBase.getInAppPurchases).
	 */
	public abstract void onBillingConnected();

	/**
	 * The store reports a bought product.
	 */
	public abstract void onPurchaseSucceeded(InAppProduct product);

	public void onPurchaseFailed() {
		showError(R.string.account_error_purchase);
	}

	public void showNoConnection() {
		showError(R.string.account_error_no_connection);
	}

	public void clearErrors() {
		showError(0);
	}

	protected AccountActivityBase getAccountActivity() {
		return (AccountActivityBase) getActivity();
	}

	/**
	 * Runs r on the UI thread while the page is shown; does nothing when it is not.
	 */
	protected void runOnUi(final Runnable r) {
		final Activity activity = getActivity();
		if (activity == null)
			return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (getView() != null)
					r.run();
			}
		});
	}

	/**
	 * Shows the text resId in textAccountError; 0 hides it.
	 */
	protected void showError(final int resId) {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				TextView tv = (TextView) getView().findViewById(R.id.textAccountError);
				if (tv == null)
					return;
				if (resId == 0) {
					tv.setText("");
					tv.setVisibility(View.GONE);
				} else {
					tv.setText(resId);
					tv.setVisibility(View.VISIBLE);
				}
			}
		});
	}
}
