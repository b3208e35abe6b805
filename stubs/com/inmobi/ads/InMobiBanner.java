// Stand-in for the InMobi SDK (not served): a banner that shows nothing and reports every load as done, later on
// the main thread.
package com.inmobi.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import java.util.Map;

public class InMobiBanner extends RelativeLayout {

    public enum AnimationType {
        ROTATE_HORIZONTAL_AXIS
    }

    public interface BannerAdListener {

        void onAdLoadSucceeded(InMobiBanner banner);

        void onAdLoadFailed(InMobiBanner banner, InMobiAdRequestStatus status);

        void onAdDisplayed(InMobiBanner banner);

        void onAdDismissed(InMobiBanner banner);

        void onAdInteraction(InMobiBanner banner, Map<Object, Object> params);

        void onUserLeftApplication(InMobiBanner banner);

        void onAdRewardActionCompleted(InMobiBanner banner, Map<Object, Object> rewards);
    }

    private final long placementId;
    /**
     * Stored only: the SDK animates between refreshed ads, and none come here.
     */
    private AnimationType animationType = AnimationType.ROTATE_HORIZONTAL_AXIS;
    /**
     * Kept but never acted on: unlike the SDK, which reloads auto-refreshing banners, nothing
     * reloads here.
     */
    private boolean autoRefresh = true;
    private BannerAdListener listener;

    public InMobiBanner(Activity activity, long placementId) {
        super(activity);
        this.placementId = placementId;
    }

    public void setAnimationType(AnimationType animationType) {
        this.animationType = animationType;
    }

    public void setEnableAutoRefresh(boolean enabled) {
        autoRefresh = enabled;
    }

    public void setListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onAdLoadSucceeded(InMobiBanner.this);
            }
        });
    }
}
