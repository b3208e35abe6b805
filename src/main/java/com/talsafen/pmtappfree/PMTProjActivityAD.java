/*
 * Abstract activity base that manages an advertising area in two forms. The online form is an
 * AdMob banner held by AdMobLoader in adOnlineParent. The local fallback is a WebView showing a
 * localized ad.gif asset inside adOfflineParent, which opens ContentActivity when touched. Network
 * callbacks switch between them: on connect the online ad is created, and on disconnect it is
 * destroyed and the local banner is animated in. Pause and resume are forwarded to the loader,
 * onDestroy releases both ads, and hideAd/showAd toggle the ad containers and record the flag that
 * createAd consults.
 */
package com.talsafen.pmtappfree;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;

import com.talsafen.ads.AdMobLoader;
import com.talsafen.content.ContentActivity;
import com.talsafen.hwcn.R;
import com.talsafen.offlinelib.PMTProjActivityBase;
import com.talsafen.promtservicelib.PMTNetUtils;

public abstract class PMTProjActivityAD extends PMTProjActivityBase {

	@Override
	public void alertEconomyTrafficDialogTwo(Context context, int messageId, final Runnable runnable) {
		// диалог "экономный режим трафика"
		try {
			AlertDialog.Builder adb = new AlertDialog.Builder(context);
			adb.setMessage(messageId);
			adb.setTitle(context.getApplicationInfo().labelRes);
			adb.setIcon(context.getApplicationInfo().icon);
			adb.setCancelable(false);
			adb.setNeutralButton(R.string.pref_dialog_title,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							
							onStartPreferences();
						}
					});
			adb.setNegativeButton(R.string.no, null);

			adb.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							
							runOnUiThread(runnable);
						}
					});
			adb.show();
		} catch (Exception e) {
		}

	}

	/**
	 * True between onResume and onPause. createAd resumes the banner only then.
	 */
	private boolean isActivityVisible = false;
	private LinearLayout adOfflineView;
	private AdMobLoader adMobLoader;
	
	private static final String AD_OFFLINE_TAG = "offlineAd";

	public void createAd() {
        // Nothing is created or resumed when isMWMode() is true.
        if (isMWMode())
            return;

		try {
			if (adMobLoader == null) {

                View adLayout = findViewById(R.id.adLayout);
                if (adLayout!=null)
    				adLayout.setVisibility(!isDialogVisible() && isAdVisible() ? View.VISIBLE : View.GONE);
				
				// The local banner must exist before the loader, because the loader receives
				// adOfflineView when it is constructed.
				createOfflineAd();
				
				adMobLoader = new AdMobLoader(this, R.id.adOnlineParent, adOfflineView);
			}
			// Also runs when the loader already exists, so a repeated connect resumes it again.
			if (isActivityVisible && adMobLoader != null) {
				adMobLoader.resumeAd();
			}
		} catch (Exception e) {
		}
	}

	public boolean createOfflineAd() {
		try {
			// Returns false both when the banner already exists and when the layout has no
			// container for it.
			if (adOfflineView != null)
				return false;

			adOfflineView = (LinearLayout) findViewById(R.id.adOfflineParent);
			if (adOfflineView == null)
				return false;

			ViewGroup.LayoutParams lp = adOfflineView.getLayoutParams();
			final float scale = getResources().getDisplayMetrics().density;
			// The container is sized from AdMobLoader's size constants times screen density, with
			// the cast truncating. For example, 320 at density 2.0 gives 640 px.
			lp.width = (int) (AdMobLoader.AD_SIZE_WIDTH * scale);
			lp.height = (int) (AdMobLoader.AD_SIZE_HEIGHT * scale);
			adOfflineView.setLayoutParams(lp);

			WebView webView = new WebView(this);
			webView.setTag(AD_OFFLINE_TAG);
            final String data = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><html><body bgproperties=\"fixed\" background=\"ad.gif\"></body></html>";
			webView.loadDataWithBaseURL(
					String.format("file:///android_asset/images/%s/", getResources().getString(R.string.id_loc)),
					data, "text/html", "utf-8", null);
			// Software layering is applied only on API levels 16 to 18.
			if (Build.VERSION_CODES.JELLY_BEAN == Build.VERSION.SDK_INT || Build.VERSION_CODES.JELLY_BEAN_MR1 == Build.VERSION.SDK_INT
					|| Build.VERSION_CODES.JELLY_BEAN_MR2 == Build.VERSION.SDK_INT) {
				View v = webView;
				ViewCompat.setLayerType(v, View.LAYER_TYPE_SOFTWARE, null);
			}
			adOfflineView.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			webView.setOnTouchListener(bannerClick);

			// The banner starts hidden, and visibleOfflineAd() later shows it with an animation.
			adOfflineView.setVisibility(View.GONE);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean isActivityVisible() {
		return isActivityVisible;
	}

	public boolean isAdVisible() {
		return _isAdVisible;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			if (!checkDataLocation() && !isMinimizeTrafficMode(this)) {
				PMTNetUtils.isNetworkConnected(this);
			}
		} catch (Exception e) {}
	}

	@Override
	protected void onDestroy() {
        destroyAd();
		destroyOfflineAd();
		
		super.onDestroy();
	}

	@Override
	protected void onNetworkConnect() {
		super.onNetworkConnect();

		// показать рекламу
		createAd();
	}

	@Override
	protected void onNetworkDisconnect() {
		super.onNetworkDisconnect();

		// сделать баннер локальным, удалить онлайновый
		destroyAd();
		visibleOfflineAd(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		isActivityVisible = false;
		if (adMobLoader != null) {
			adMobLoader.pauseAd();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		isActivityVisible = true;
		if (adMobLoader != null) {
			adMobLoader.resumeAd();
		}
	}

	View.OnTouchListener bannerClick = new View.OnTouchListener() {
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only the finger-up event opens ContentActivity, so a tap launches it once. Other
			// events are not consumed.
			if (event.getAction() != MotionEvent.ACTION_UP)
				return false;

			ContentActivity.start(PMTProjActivityAD.this);
			return true;
		}
	};

	/**
	 * Starts as true. createAd reads it to decide whether adLayout is shown.
	 */
	boolean _isAdVisible = true;

    public void destroyAd() {
        try {
            ViewGroup onlineParent = (ViewGroup) findViewById(R.id.adOnlineParent);
            if (onlineParent==null)
                return;

            // The loader is paused, then destroyed, before the reference is dropped, so the next
            // createAd builds a new loader.
            if (adMobLoader != null) {
                adMobLoader.pauseAd();
                adMobLoader.destroyAd();
                onlineParent.removeAllViews();
                adMobLoader = null;
            }
        } catch (Exception e) {
        }
    }

	public void destroyOfflineAd() {
		if (adOfflineView == null) {
			return;			
		}

		try {
			// The WebView is found by tag before the container is emptied, then stopped and
			// destroyed. adOfflineView is cleared even if this throws, so the next
			// visibleOfflineAd recreates it.
			WebView webView = (WebView) adOfflineView.findViewWithTag(AD_OFFLINE_TAG);
			adOfflineView.removeAllViews();
			if (webView != null) {
				webView.stopLoading();
				webView.removeAllViews();
				webView.destroy();
			}
		} catch (Exception e) {
		}
		adOfflineView = null;
	}

	@Override
	public void hideAd() {
		ViewGroup onlineParent = (ViewGroup) findViewById(R.id.adLayout);
		if (onlineParent != null)
			onlineParent.setVisibility(View.GONE);
		// рекламная заглушка
		ViewGroup nativeView = (ViewGroup) findViewById(R.id.native_template);
		if (nativeView != null)
			nativeView.setVisibility(View.GONE);

		_isAdVisible = false;
	}

	@Override
	public void showAd() {
		ViewGroup onlineParent = (ViewGroup) findViewById(R.id.adLayout);
		if (onlineParent != null)
			onlineParent.setVisibility(View.VISIBLE);
		// рекламная заглушка
		ViewGroup nativeView = (ViewGroup) findViewById(R.id.native_template);
		if (nativeView != null)
			nativeView.setVisibility(View.VISIBLE);

		_isAdVisible = true;
	}

	public void visibleOfflineAd(boolean visible) {
		if (adOfflineView == null) {
			if (!createOfflineAd())
				return;
		}

		// Returns early when the banner is already in the requested state, so the animation is not
		// replayed.
		if (adOfflineView.getVisibility() == (visible ? View.VISIBLE : View.GONE)) {
			return;
		}

		AdMobLoader.startAnimation(adOfflineView, visible);

		if (visible)
			adOfflineView.invalidate();

		adOfflineView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
