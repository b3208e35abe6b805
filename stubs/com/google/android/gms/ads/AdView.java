// Stand-in for the Google Mobile Ads SDK (not served): a banner that shows nothing and reports every load as done,
// always later on the main thread, never from inside loadAd.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        if (destroyed)
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && adListener != null)
                    adListener.onAdLoaded();
            }
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    /** Drops any callback still pending; a destroyed view loads nothing more. */
    public void destroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
    }
}
