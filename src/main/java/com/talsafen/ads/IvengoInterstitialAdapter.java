/*
 * Adapts an Ivengo full-screen interstitial to a mediation custom-event interface.
 * requestInterstitialAd starts the Ivengo SDK when needed, builds a request and loads an
 * interstitial whose callbacks come back to this same object. Each Ivengo callback is logged, and
 * most are forwarded to the stored mediation listener, with Ivengo errors folded into the
 * mediation error codes. showInterstitial reuses the context stored at request time, so it can
 * display the ad only when that context was an Activity.
 */
package com.talsafen.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.ivengo.ads.AdManager;
import com.ivengo.ads.AdType;
import com.ivengo.ads.Interstitial;
import com.ivengo.ads.InterstitialListener;
import com.ivengo.ads.Request;

import java.net.URL;

/**
 * One instance holds one ad at a time: a second requestInterstitialAd replaces both the
 * interstitial and the listener, so later callbacks from the earlier ad reach the new listener.
 */
public class IvengoInterstitialAdapter implements CustomEventInterstitial,
        InterstitialListener {

    private Interstitial interstitialAd;
    private CustomEventInterstitialListener listener;
    private static final String TAG = IvengoInterstitialAdapter.class.getSimpleName();
    private String accessToken;
    private Context context;
    private Activity mActivity;

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
    }

    @Override
    public void onInterstitialDidFinishAd(Interstitial adView) {
        Log.i(TAG, "onInterstitialDidFinishAd");
        // Finishing the ad is reported to mediation as a close.
        listener.onAdClosed();
    }

    @Override
    public void onInterstitialFailWithError(Interstitial adView,
                                            com.ivengo.ads.Error error) {
        Log.i(TAG, String.format("onInterstitialFailWithError: %s",
                error.toString()));

        int errorCode;
        // Any Ivengo error not listed below takes the default branch and becomes an internal
        // error; for example TIMEOUT becomes a network error, while NO_FILL maps one to one.
        switch (error) {
            default:
                errorCode = AdRequest.ERROR_CODE_INTERNAL_ERROR;
                break;
            case INVALID_REQUEST:
            case INVALID_AD_SIZE:
                errorCode = AdRequest.ERROR_CODE_INVALID_REQUEST;
                break;
            case NETWORK_ERROR:
            case TIMEOUT:
                errorCode = AdRequest.ERROR_CODE_NETWORK_ERROR;
                break;
            case NO_FILL:
                errorCode = AdRequest.ERROR_CODE_NO_FILL;
                break;
        }

        listener.onAdFailedToLoad(errorCode);
    }

    @Override
    public void onInterstitialReceiveAd(Interstitial adView) {
        Log.i(TAG, "onInterstitialReceiveAd");
        listener.onAdLoaded();
    }

    @Override
    public void onInterstitialShowAd(Interstitial adView) {
        Log.i(TAG, "onInterstitialShowAd");
        listener.onAdOpened();
    }

    @Override
    public void onInterstitialSkipAd(Interstitial adView) {
        Log.i(TAG, "onInterstitialSkipAd");
    }

    @Override
    public void onInterstitialWillLeaveApplicationWithUrl(Interstitial adView,
                                                          URL url) {
        Log.i(TAG, "onInterstitialWillLeaveApplicationWithUrl");
        listener.onAdLeftApplication();
    }

    @Override
    public void onInterstitialWillReturnToApplication(Interstitial adView) {
        Log.i(TAG, "onInterstitialWillReturnToApplication");
        // Coming back from the URL opened by a click is also reported as a close.
        listener.onAdClosed();
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause");
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume");
    }

    @Override
    public void requestInterstitialAd(Context context,
                                      CustomEventInterstitialListener customEventInterstitialListener,
                                      String serverParameter, MediationAdRequest mediationAdRequest,
                                      Bundle customEventExtra) {
        Log.d(TAG, "requestInterstitialAd");

        // The shared manager is set up once per process, and it gets the application context
        // rather than the caller's, so it holds a context that outlives any one screen.
        if (!AdManager.getInstance().isInitialized()) {
            AdManager.getInstance().initialize(context.getApplicationContext());
        }

        final Request ivengoRequest = new Request();

        ivengoRequest
                .setAppId("YOUR_APP_ID");

        // Personal-data access is denied on the shared manager before every load, so the rule is
        // in force for this request.
        AdManager.getInstance().setAccessToPersonalData(AdManager.AccessRule.NO_ACCESS);

        interstitialAd = new Interstitial(AdType.BANNER_FULLSCREEN);
        this.context = context;
        // Both listeners are stored before loadRequest because every callback forwards to
        // listener, which would still be null if a callback fired first.
        interstitialAd.setInterstitialListener(this);
        this.listener = customEventInterstitialListener;
        interstitialAd.loadRequest(ivengoRequest);


    }

    @Override
    public void showInterstitial() {
        Log.d(TAG, "showInterstitial");

        // When the request came with a non-Activity context, nothing is shown and the mediation
        // listener gets no callback.
        if (context instanceof Activity) {
            interstitialAd.showFromActivity((Activity) context);
        }
    }
}
