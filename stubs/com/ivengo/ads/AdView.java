// Stand-in for the iVengo ads SDK (not served): a banner that shows nothing and reports every load as received,
// later on the main thread.
package com.ivengo.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdType adType;
    private AdViewListener listener;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdType(AdType adType) {
        this.adType = adType;
    }

    public void setAdViewListener(AdViewListener listener) {
        this.listener = listener;
    }

    public void loadRequest(Request request) {
        if (destroyed)
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && listener != null)
                    listener.onAdViewReceiveAd(AdView.this);
            }
        });
    }

    public void onPause() {
    }

    public void onResume() {
    }

    /** Drops any callback still pending. */
    public void onDestroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
    }
}
