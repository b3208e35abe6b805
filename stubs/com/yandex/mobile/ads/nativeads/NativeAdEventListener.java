// Stand-in for the Yandex Mobile Ads SDK (not served): events of a shown native ad.
package com.yandex.mobile.ads.nativeads;

public interface NativeAdEventListener {

    void onLeftApplication();

    void onReturnedToApplication();
}
