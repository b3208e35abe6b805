// Stand-in for the iVengo ads SDK (not served): there is no ad inventory here, so every interstitial load reports
// NO_FILL, later on the main thread, and there is never anything to show.
package com.ivengo.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Interstitial {

    private final AdType adType;
    private InterstitialListener listener;

    public Interstitial(AdType adType) {
        this.adType = adType;
    }

    public void setInterstitialListener(InterstitialListener listener) {
        this.listener = listener;
    }

    public void loadRequest(Request request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onInterstitialFailWithError(Interstitial.this, Error.NO_FILL);
            }
        });
    }

    /** Nothing was loaded, so nothing is shown. */
    public void showFromActivity(Activity activity) {
    }
}
