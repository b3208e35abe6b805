// Stand-in for the legacy Google AdMob mediation API (not served): a banner custom event. Only the real SDK's
// server-side waterfall calls requestBannerAd; this stand-in never does.
package com.google.ads.mediation.customevent;

import android.app.Activity;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;

public interface CustomEventBanner extends CustomEvent {

    void requestBannerAd(CustomEventBannerListener listener, Activity activity, String label, String serverParameter,
                         AdSize adSize, MediationAdRequest mediationAdRequest, Object customEventExtra);
}
