// Stand-in for the Yandex Mobile Ads SDK (not served): SDK-wide switches.
package com.yandex.mobile.ads.common;

public final class MobileAds {

    private MobileAds() {
    }

    public static void enableLogging(boolean enabled) {
    }
}
