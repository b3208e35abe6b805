// Stand-in for the InMobi SDK (not served): internal in-feed ("strand") ad unit, only so the SDK pieces in
// src/main/java/com/inmobi/ads compile. There is no ad server here: every fetch reports "no fill" on the main thread.
package com.inmobi.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.UUID;

class StrandAdUnit extends AdUnit {

    /** Viewability tracking settings of the unit; the stand-in tracks nothing. */
    static final class TrackingConfig {

        boolean isEnabled() {
            return false;
        }

        Map<String, Object> getSettings() {
            return null;
        }

        Map<String, String> getParams(String trackingData) {
            return null;
        }
    }

    private final WeakReference<Activity> activityRef;
    private final long placementId;
    private final Integer[] fixedContentIndices;
    private final AdUnitListener listener;
    private final String requestId = UUID.randomUUID().toString();
    private final String impressionId = UUID.randomUUID().toString();
    private String keywords;
    private Map<String, String> extras;
    private NativeAdContainer adContainer;
    private boolean destroyed;

    StrandAdUnit(Activity activity, long placementId, Integer[] fixedContentIndices, AdUnitListener listener) {
        this.activityRef = new WeakReference<>(activity);
        this.placementId = placementId;
        this.fixedContentIndices = fixedContentIndices;
        this.listener = listener;
    }

    @Override
    String getAdType() {
        return "inlban";
    }

    void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    String getKeywords() {
        return keywords;
    }

    void setExtras(Map<String, String> extras) {
        this.extras = extras;
    }

    long getPlacementId() {
        return placementId;
    }

    String getRequestId() {
        return requestId;
    }

    String getImpressionId() {
        return impressionId;
    }

    Context getContext() {
        return activityRef.get();
    }

    TrackingConfig getTrackingConfig() {
        return null;
    }

    void setAdContainer(NativeAdContainer adContainer) {
        this.adContainer = adContainer;
    }

    void fetchAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && listener != null)
                    listener.onAdLoadFailed(StrandAdUnit.this, new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.NO_FILL));
            }
        });
    }

    void reportEvent(String eventType) {
    }

    void reportTelemetryEvent(String component, String eventType, Map<String, Object> params) {
    }

    void destroy() {
        destroyed = true;
        adContainer = null;
    }

    boolean isDestroyed() {
        return destroyed;
    }
}
