// Stand-in for the iVengo ads SDK (not served): interstitial callbacks.
package com.ivengo.ads;

import java.net.URL;

public interface InterstitialListener {

    void onInterstitialReceiveAd(Interstitial interstitial);

    void onInterstitialShowAd(Interstitial interstitial);

    void onInterstitialSkipAd(Interstitial interstitial);

    void onInterstitialDidFinishAd(Interstitial interstitial);

    void onInterstitialWillReturnToApplication(Interstitial interstitial);

    void onInterstitialFailWithError(Interstitial interstitial, Error error);

    void onInterstitialWillLeaveApplicationWithUrl(Interstitial interstitial, URL url);
}
