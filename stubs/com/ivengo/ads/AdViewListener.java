// Stand-in for the iVengo ads SDK (not served): banner callbacks.
package com.ivengo.ads;

import java.net.URL;

public interface AdViewListener {

    void onAdViewShowAd(AdView adView);

    void onAdViewReceiveAd(AdView adView);

    void onAdViewWillLeaveApplicationWithUrl(AdView adView, URL url);

    void onAdViewWillReturnToApplication(AdView adView);

    void onAdViewDidFinishAd(AdView adView);

    void onAdViewFailWithError(AdView adView, Error error);

    void onAdViewSkipAd(AdView adView);
}
