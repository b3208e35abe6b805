/*
 * Supplies banner ads from the iVengo SDK through the BaseCustomEventBanner hooks. init sets up
 * the SDK's AdManager with access to personal data denied. getBannerView builds an AdView with
 * this adapter as its listener and starts a load with the stored app id. The listener callbacks
 * then report the outcome through setAdLoad. pause, resume and dismiss forward lifecycle events to
 * the current view, which dismiss destroys and drops.
 */
package com.talsafen.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.ivengo.ads.AdManager;
import com.ivengo.ads.AdType;
import com.ivengo.ads.AdView;
import com.ivengo.ads.AdViewListener;
import com.ivengo.ads.Request;

import java.net.URL;

public class AdMobIVengoAdapter extends BaseCustomEventBanner implements AdViewListener {

    private String mAppID;
    private AdView mAWView;

    public AdMobIVengoAdapter(String appId) {
        this.mAppID = appId;
    }

    /**
     * Leaves mAppID null, so getBannerView passes null to the request's setAppId.
     */
    @Deprecated
    public AdMobIVengoAdapter() {
    }

    @Override
    protected void dismiss() {
        super.dismiss();
        if (mAWView != null) {
            mAWView.onDestroy();
        }
        // Clearing the reference turns later pause and resume calls into no-ops until
        // getBannerView builds a new view.
        mAWView = null;
    }

    @Override
    protected View getBannerView() {
        super.getBannerView();
        // Any exception while building or loading is logged and null is returned instead of a
        // view. mAWView keeps whatever view was assigned before the failure.
        try {
            mAWView = new AdView(getContext());
            mAWView.setAdType(AdType.BANNER_STANDART);
            // AdView attributes
            mAWView.setLayoutParams(
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
            if (mAWView != null) {
                // Add request
                Request request = new Request();
                request.setAppId(mAppID);
                mAWView.setAdViewListener(this);
                mAWView.loadRequest(request);
            }

        } catch (Exception e) {
            log("getView()", e.getMessage());
            return null;
        }
        return mAWView;

    }

    @Override
    public void init(Context context, AdResultListener l, boolean isTestMode) {
        super.init(context, l, isTestMode);
        //IVengo
        AdManager.getInstance().initialize(context);
        AdManager.getInstance().setAccessToPersonalData(AdManager.AccessRule.NO_ACCESS);
    }

    @Override
    public void onAdViewShowAd(AdView adView) {
    }

    @Override
    public void onAdViewReceiveAd(AdView adView) {
        // If this method gets called, everything worked out as expected here.
        setAdLoad(true);
    }

    /**
     * Signals that we are leaving your application
     */
    @Override
    public void onAdViewWillLeaveApplicationWithUrl(AdView adView, URL url) {
    }

    /**
     * Signals that we are returning to your application
     */
    @Override
    public void onAdViewWillReturnToApplication(AdView adView) {
    }

    /**
     * Finishing, failing or skipping the ad all clear the load flag, so in this class only
     * onAdViewReceiveAd sets it to true.
     */
    @Override
    public void onAdViewDidFinishAd(AdView adView) {
        setAdLoad(false);
    }

    @Override
    public void onAdViewFailWithError(AdView adView, com.ivengo.ads.Error error) {
        setAdLoad(false);
    }

    /**
     * Skip ad.
     */
    @Override
    public void onAdViewSkipAd(AdView adView) {
        setAdLoad(false);
    }

    @Override
    protected void pause() {
        super.pause();
        if (mAWView != null) {
            mAWView.onPause();
        }
    }

    @Override
    protected void resume() {
        super.resume();
        if (mAWView != null) {
            mAWView.onResume();
        }
    }

}
