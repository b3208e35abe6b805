// Stand-in for the InMobi SDK (not served): internal ad response kept for later, only so the SDK pieces in
// src/main/java/com/inmobi/ads compile.
package com.inmobi.ads;

import org.json.JSONObject;

final class CachedAd {

    static final class Factory {

        private Factory() {
        }

        static CachedAd create(JSONObject adResponse, long placementId, String adType, String keywords,
                               String requestId, String impressionId) {
            return new CachedAd(adResponse.toString(), placementId, adType, keywords, System.currentTimeMillis());
        }
    }

    private final String adContent;
    final long placementId;
    final String adType;
    final String keywords;
    final long insertedAt;

    private CachedAd(String adContent, long placementId, String adType, String keywords, long insertedAt) {
        this.adContent = adContent;
        this.placementId = placementId;
        this.adType = adType;
        this.keywords = keywords;
        this.insertedAt = insertedAt;
    }

    String getAdContent() {
        return adContent;
    }
}
