// Stand-in for the InMobi SDK (not served): internal base of an ad unit, only so the SDK pieces in
// src/main/java/com/inmobi/ads compile; nothing reaches it.
package com.inmobi.ads;

import java.util.Map;

abstract class AdUnit {

    interface AdUnitListener {

        void onAdLoadSucceeded(AdUnit adUnit);

        void onAdLoadFailed(AdUnit adUnit, InMobiAdRequestStatus status);

        void onAdInteraction(Map<Object, Object> params);

        void onAdDisplayed();

        void onAdDismissed();

        void onAdWillDisplay();

        void onUserWillLeaveApplication();

        void onAdDisplayFailed();

        void onAdClicked();

        void onAdImpressed();

        void onAdFetchCompleted(AdUnit adUnit, boolean didSucceed);

        void onAdRewardActionCompleted(Map<Object, Object> rewards);
    }

    private final AdConfig adConfig = new AdConfig();
    private String responseMarkup;

    abstract String getAdType();

    String getResponseMarkup() {
        return responseMarkup;
    }

    AdConfig getAdConfig() {
        return adConfig;
    }
}
