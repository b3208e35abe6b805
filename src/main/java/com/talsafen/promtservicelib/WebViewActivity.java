/*
 * Loads the URL from the launching intent's data into a WebView and adds back, forward, refresh,
 * open-in-browser and close buttons. Boolean extras hide single buttons, and the refresh icon
 * spins while a page loads. While the activity is resumed, a receiver finishes it on
 * "close_childs" and shows a dialog for push messages. onStart and onStop report to
 * ActivityLifeCounter.
 */
package com.talsafen.promtservicelib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.talsafen.push.PromtParseReceiver;
import com.talsafen.push.PromtPush;

public class WebViewActivity extends GAActivity {
	private class MyWebViewClient extends WebViewClient {

		/**
		 * Set when a page finishes. The listener then clears the spin at the next repeat or end,
		 * so the icon stops after a full turn rather than partway.
		 */
		boolean animEnd = false;
		/**
		 * One full turn around the button's centre; the constructor makes it last one second, run
		 * at constant speed and repeat without end.
		 */
		Animation anim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, 0.5f);

		public MyWebViewClient() {
			anim.setDuration(1000);
			anim.setInterpolator(new LinearInterpolator());
			anim.setRepeatCount(Animation.INFINITE);
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation arg0) {
					if (animEnd)
						mImgBtnRefresh.clearAnimation();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					if (animEnd)
						mImgBtnRefresh.clearAnimation();
				}

				@Override
				public void onAnimationStart(Animation arg0) {
				}
			});
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			try {
				// Forward is enabled according to the history each time a page finishes, and any
				// exception here is caught and ignored.
				mImgBtnForward.setEnabled(mWebView.canGoForward());
				animEnd = true;
				mImgBtnRefresh.setEnabled(true);
			} catch (Exception e) {
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			animEnd = false;
			// Refresh stays disabled while loading and is re-enabled in onPageFinished.
			mImgBtnRefresh.setEnabled(false);
			mImgBtnRefresh.startAnimation(anim);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every link loads inside this WebView; returning true marks the load as handled here.
			view.loadUrl(url);
			return true;
		}
	}

	BroadcastReceiver broadcastPushReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().compareTo("close_childs")==0) {
				finish();
				return;
			}
			if (intent.getAction().compareTo(PromtParseReceiver.BROADCAST_PUSH_MSG)==0) {
				if (intent.getExtras()==null)
					return;
				// Push data is expected to be a String under this key; a missing Bundle or value
				// is ignored.
				Object dataRaw = intent.getExtras().get("Promt.PushData");
				if (dataRaw == null)
					return;
				PromtPush.showPushMessageDlg(context, intent, (String)dataRaw);
			}
		}
	};

	/**
	 * These are intent extra keys. Each defaults to true, and false makes the button INVISIBLE,
	 * which keeps its space in the layout.
	 */
	public static final String WVA_SHOW_BROWSER_BUTTON = "WVA_SHOW_BROWSER_BUTTON";
	public static final String WVA_SHOW_FORWARD_BUTTON = "WVA_SHOW_FORWARD_BUTTON";
	public static final String WVA_SHOW_REFRESH_BUTTON = "WVA_SHOW_REFRESH_BUTTON";

	ImageButton mImgBrowser;
	ImageButton mImgBtnBack;
	ImageButton mImgBtnForward;

	ImageButton mImgBtnRefresh;

	WebView mWebView;

	/**
	 * Paired with unregisterPushReceiver in onResume and onPause; unregistering a receiver that is
	 * not registered throws IllegalArgumentException.
	 */
	private void registerPushReceiver() {
		IntentFilter wFilter;
		wFilter = new IntentFilter(PromtParseReceiver.BROADCAST_PUSH_MSG);
		wFilter.addAction("close_childs");
		registerReceiver(broadcastPushReceiver, wFilter);
	}

	private void unregisterPushReceiver() {
		unregisterReceiver(broadcastPushReceiver);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Any exception during setup is caught and ignored. An intent with no data URI ends here,
		// leaving the page empty.
		try {
			setContentView(R.layout.main_webview);

			final boolean showBrowserBtn = getIntent().getBooleanExtra(WVA_SHOW_BROWSER_BUTTON, true);
			final boolean showForwardBtn = getIntent().getBooleanExtra(WVA_SHOW_FORWARD_BUTTON, true);
			final boolean showRefreshBtn = getIntent().getBooleanExtra(WVA_SHOW_REFRESH_BUTTON, true);

			mWebView = (WebView) findViewById(R.id.webview_browser);
			if (mWebView != null) {
				mWebView.setWebViewClient(new MyWebViewClient());
				mWebView.getSettings().setBuiltInZoomControls(true);
				mWebView.getSettings().setJavaScriptEnabled(true);
				if (PMTUtils.isAPI11plus())
					mWebView.getSettings().setDisplayZoomControls(false);
				mWebView.getSettings().setUseWideViewPort(true);
				// A 1 percent initial scale together with the wide viewport opens the page zoomed
				// out.
				mWebView.setInitialScale(1);
			}

			mImgBtnBack = (ImageButton) findViewById(R.id.btn_back);
			mImgBrowser = (ImageButton) findViewById(R.id.btn_browser);
			mImgBrowser.setVisibility(showBrowserBtn ? View.VISIBLE : View.INVISIBLE);
			mImgBtnForward = (ImageButton) findViewById(R.id.btn_forward);
			mImgBtnForward.setVisibility(showForwardBtn ? View.VISIBLE : View.INVISIBLE);
			mImgBtnRefresh = (ImageButton) findViewById(R.id.btn_refresh);
			mImgBtnRefresh.setVisibility(showRefreshBtn ? View.VISIBLE : View.INVISIBLE);

			Intent iData = getIntent();
			if (iData == null)
				return;
			String uri = iData.getData().toString();
			if (mWebView != null)
				mWebView.loadUrl(uri);
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key walks the page history first and only reaches the default handling
		// once none is left.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onNaviBack(View v) {
		if (mWebView == null)
			return;
		if (mWebView.canGoBack())
			mWebView.goBack();
		else
			finish();
	}

	/**
	 * Stops loading, then passes the current URL and the user agent (null if it could not be read)
	 * to PMTNetUtils.openURL before closing this screen.
	 */
	public void onNaviBrowser(View v) {
		if (mWebView == null)
			return;
		mWebView.stopLoading();
		String uas = null;
		try {
			uas = mWebView.getSettings().getUserAgentString();
		} catch (Exception e) {
		}
		PMTNetUtils.openURL(this, mWebView.getUrl(), true, uas);
		finish();
	}

	public void onNaviClose(View v) {
		finish();
	}

	public void onNaviForward(View v) {
		if (mWebView == null)
			return;
		if (mWebView.canGoForward())
			mWebView.goForward();
	}

	public void onNaviRefresh(View v) {
		if (mWebView == null)
			return;
		mWebView.reload();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterPushReceiver();
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerPushReceiver();
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityLifeCounter.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		ActivityLifeCounter.onStop();
	}
}
