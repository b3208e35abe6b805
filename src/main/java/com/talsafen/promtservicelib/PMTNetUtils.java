package com.talsafen.promtservicelib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.util.Patterns;

/**
 * Network state checks and opening of web links.
 */
public class PMTNetUtils {

	/**
	 * When true every link opens in the device browser. When false, links not forced outside
	 * open in the app's own WebViewActivity.
	 */
	public static boolean OPEN_URL_DEFAULT_BROWSER = true;

	/**
	 * Set to make isRoaming answer true, to try the roaming behaviour on a device at home.
	 */
	private static boolean debugRoaming = false;

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return null;
		return cm.getActiveNetworkInfo();
	}

	public static boolean isNetworkConnected(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected();
	}

	/**
	 * The active connection goes through the mobile network.
	 */
	public static boolean isConnectedToMobile(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	public static boolean isRoaming(Context context) {
		if (debugRoaming)
			return true;
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected() && info.isRoaming();
	}

	public static void setDebugRoaming(boolean enable) {
		debugRoaming = enable;
	}

	/**
	 * The whole text, trimmed, is one web address, such as "http://example.com/a" or
	 * "www.example.com".
	 */
	public static boolean isURL(String text) {
		if (text == null)
			return false;
		return Patterns.WEB_URL.matcher(text.trim()).matches();
	}

	/**
	 * Opens url in the app's WebViewActivity (with its "open in browser" button when
	 * showBrowserButton) while OPEN_URL_DEFAULT_BROWSER is false. A userAgent is what that button
	 * hands on: such a call, or any call while OPEN_URL_DEFAULT_BROWSER is true, goes to the device
	 * browser, asked to send userAgent (when not empty) as the User-Agent header.
	 */
	public static void openURL(Context context, String url, boolean showBrowserButton, String userAgent) {
		if (!OPEN_URL_DEFAULT_BROWSER && (userAgent == null || userAgent.length() == 0)) {
			Intent intent = new Intent(context, WebViewActivity.class);
			intent.setData(Uri.parse(url));
			intent.putExtra(WebViewActivity.WVA_SHOW_BROWSER_BUTTON, showBrowserButton);
			if (!(context instanceof Activity))
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			return;
		}

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
		if (userAgent != null && userAgent.length() > 0) {
			Bundle headers = new Bundle();
			headers.putString("User-Agent", userAgent);
			intent.putExtra(Browser.EXTRA_HEADERS, headers);
		}
		PMTUtils.startOutActivity(context, intent);
	}
}
