/*
 * Shows an AdMob interstitial at most once per day after a grace period, keeping the schedule in
 * shared preferences. startAdFullScreen reads the next allowed time, stored under a key that
 * includes the app's version name. When that time has passed, it creates an instance whose show()
 * puts up a progress dialog and starts a load. The load callback then displays the ad and closes
 * the dialog.
 */
package com.talsafen.ads;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.Calendar;
import java.util.Date;

public class AdMobInterstitial {
	private static final String ADMOB_APP_ID = "ca-app-pub-0000000000000000~0000000000";
	private static final String ADMOB_UNIT_ID_INTERSTITIAL_AD = "ca-app-pub-0000000000000000/0000000000";
	private Activity mActivity;
	private InterstitialAd interstitialAd;
	private ProgressDialog progressDialog = null;

	//Shared Preferences Name
	private static final String PMT_SHARED_AD_PREF_NAME = "PMT_FREE_SHARED_AD_PREF_NAME";
	//Shared Preferences value
	private static final String PMT_SHARED_AD_PREF_TIME = "FullscreenAdTime";

	public AdMobInterstitial(Context context) {
		mActivity = (Activity) context;
	}

	/**
	 * A new version name gives a new key, so each app version starts its own grace period. If the
	 * package lookup fails, the key has no version part.
	 */
	private static String getTimePrefName(Context context) {
		String version = "";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = packageInfo.versionName;
		} catch (Exception e) {
			//Nothing to do here
		}
		return String.format("%s_%s", PMT_SHARED_AD_PREF_TIME, version);
	}


	private void show() {
		AdRequest adRequest;

		if (mActivity == null)
			return;

		progressDialog = new ProgressDialog(mActivity);
		progressDialog.setIcon(mActivity.getApplicationInfo().icon);
		progressDialog.setTitle(mActivity.getString(R.string.app_name));
		progressDialog.setMessage(mActivity.getString(R.string.loading_alert));
		progressDialog.show();


		Bundle extras = new Bundle();
		adRequest = new AdRequest.Builder()
				.addCustomEventExtrasBundle(IvengoInterstitialAdapter.class, extras)
				.build();

		InterstitialAd.load(mActivity, ADMOB_UNIT_ID_INTERSTITIAL_AD, adRequest, interstitialAdListener);
	}

	/**
	 * Entry point
	 */
	public static void startAdFullScreen(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PMT_SHARED_AD_PREF_NAME, Context.MODE_PRIVATE);
		Calendar rightNowCal = Calendar.getInstance();

		String timePrefName = getTimePrefName(context);
		// On the first call for a key, the next time is set four days ahead. Because rightNowCal
		// itself was moved forward, it then equals showDate, so after() is false, d is 0 and no ad
		// is shown.
		long showlong = sp.getLong(timePrefName, 0);
		if (0 == showlong) {
			rightNowCal.add(Calendar.DATE, 4);
			showlong = rightNowCal.getTime().getTime();
			sp.edit().putLong(timePrefName, showlong).commit();
		}
		Date showDate = new Date(showlong);

		if (rightNowCal.getTime().after(showDate)) {
			AdMobInterstitial adv = new AdMobInterstitial(context);
			adv.show();
			// The next allowed time becomes one day after this call.
			rightNowCal.add(Calendar.DATE, 1);
			sp.edit().putLong(timePrefName, rightNowCal.getTime().getTime()).commit();
		} else {
			// This counts whole days left, rounded down, and is never negative here because now is
			// not after showDate. For example, ten days left gives d = 10, so the stored time is
			// reset to now and any later call shows an ad.
			long d = (showDate.getTime() - rightNowCal.getTime().getTime()) / (1000 * 60 * 60 * 24);
			if (0 <= d && d <= 4)
				return;

			long date = new Date().getTime();
			sp.edit().putLong(timePrefName, date).commit();
		}
	}

	/**
	 * Interstetial listener
	 */
	private InterstitialAdLoadCallback interstitialAdListener = new InterstitialAdLoadCallback() {
		@Override
		public void onAdLoaded(InterstitialAd currentInterstitialAd) {
			super.onAdLoaded(currentInterstitialAd);
			// The progress dialog from show() is closed on both load success and load failure.
			currentInterstitialAd.show(mActivity);
			if (progressDialog != null)
				progressDialog.dismiss();
		}

		@Override
		public void onAdFailedToLoad(LoadAdError adError) {
			super.onAdFailedToLoad(adError);
			if (progressDialog != null)
				progressDialog.dismiss();
		}
	};

}
