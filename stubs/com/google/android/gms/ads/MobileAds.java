// Stand-in for the Google Mobile Ads SDK (not served): no ad network here, so starting the SDK does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context) {
    }
}
