// Stand-in for the legacy Google AdMob mediation API (not served): what a banner custom event reports back.
package com.google.ads.mediation.customevent;

import android.view.View;

public interface CustomEventBannerListener {

    void onReceivedAd(View view);

    void onFailedToReceiveAd();

    void onLeaveApplication();

    void onClick();
}
