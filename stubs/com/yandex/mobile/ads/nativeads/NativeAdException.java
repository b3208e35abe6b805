// Stand-in for the Yandex Mobile Ads SDK (not served): binding a native ad to its views failed.
package com.yandex.mobile.ads.nativeads;

public class NativeAdException extends Exception {

    public NativeAdException(String message) {
        super(message);
    }
}
