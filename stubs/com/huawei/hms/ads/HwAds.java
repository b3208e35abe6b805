// Stand-in for the Huawei Ads SDK (not served): SDK set-up; there is no ad network here, so it only keeps the options.
package com.huawei.hms.ads;

import android.content.Context;

public final class HwAds {

    private static RequestOptions requestOptions = new RequestOptions();

    private HwAds() {
    }

    public static void init(Context context) {
    }

    public static RequestOptions getRequestOptions() {
        return requestOptions;
    }

    public static void setRequestOptions(RequestOptions options) {
        requestOptions = options;
    }
}
