/*
 * Supplies banner ads from the InMobi SDK through the BaseCustomEventBanner hooks. getBannerView
 * builds one InMobiBanner sized to AdMob's standard banner dimensions. It attaches a listener that
 * reports load success or failure through setAdLoad and forwards leave-application events, then
 * starts a single load.
 */
package com.talsafen.ads;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdSize;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;

import java.util.Map;

public class AdMobInMobiAdapter extends BaseCustomEventBanner {
	InMobiBanner mAdView = null;
	private static final long ADMOB_BANNER_AD_UNIT_ID = 0L;


	@Override
	protected View getBannerView() {
		super.getBannerView();
		try {
			// The cast needs an Activity context. Any other context throws ClassCastException,
			// which the catch below turns into a log entry and a null return.
			mAdView = new InMobiBanner((Activity)getContext(), ADMOB_BANNER_AD_UNIT_ID); // context should be an Activity instance.
			mAdView.setAnimationType(InMobiBanner.AnimationType.ROTATE_HORIZONTAL_AXIS);
			// With auto refresh off, this view loads only through the load() call below.
			mAdView.setEnableAutoRefresh(false);
			mAdView.setLayoutParams(new LinearLayout.LayoutParams(AdSize.BANNER.getWidth(), AdSize.BANNER.getHeight()));
			// The base listener is captured before the banner listener is attached.
			// onUserLeftApplication therefore calls whatever getAdListener returned at this point.
			_listener = this.getAdListener();
			mAdView.setListener(new InMobiBanner.BannerAdListener() {
				@Override
				public void onAdLoadSucceeded(InMobiBanner banner) {
					AdMobInMobiAdapter.this.setAdLoad(true);
				}
				@Override
				public void onAdLoadFailed(InMobiBanner banner, InMobiAdRequestStatus status) {
					Log.d("InMobiAdapter", String.format("%s: %s", status.getMessage(), status.getStatusCode().toString()));
					AdMobInMobiAdapter.this.setAdLoad(false);
				}
				@Override
				public void onUserLeftApplication(InMobiBanner banner) {
					AdMobInMobiAdapter.this._listener.onLeaveApplication();
				}
				@Override
				public void onAdRewardActionCompleted(InMobiBanner inMobiBanner, Map<Object, Object> map) {
					Log.d("InMobiBannerCustomEvent", "InMobi Banner onRewardActionCompleted.");
					for (Object o : map.keySet()) {
						String key = o.toString();
						Log.d("Rewards: ", key + ":" + map.get(key).toString());
					}

				}
				@Override
				public void onAdDisplayed(InMobiBanner inMobiBanner) {

				}
				@Override
				public void onAdDismissed(InMobiBanner inMobiBanner) {
				}
				@Override
				public void onAdInteraction(InMobiBanner inMobiBanner, Map<Object, Object> map) {

				}
			});
			mAdView.load();
		} catch (Exception e) {
			log("getBannerView()", e.getMessage());
			return null;
		}
		return mAdView;
	}
}
