// Stand-in for the Yandex Mobile Ads SDK (not served): a loaded native ad. The stand-in loader never loads one.
package com.yandex.mobile.ads.nativeads;

public interface NativeAd {

    NativeAdAssets getAdAssets();

    void bindNativeAd(NativeAdViewBinder binder) throws NativeAdException;
}
