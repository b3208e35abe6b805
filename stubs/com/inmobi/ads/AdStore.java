// Stand-in for the InMobi SDK (not served): internal store of ad responses kept for later (in memory here), only so
// the SDK pieces in src/main/java/com/inmobi/ads compile.
package com.inmobi.ads;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class AdStore {

    private static final AdStore instance = new AdStore();

    private final List<CachedAd> ads = new ArrayList<>();

    private AdStore() {
    }

    static AdStore getInstance() {
        return instance;
    }

    /** Adds the ads and then drops the oldest of that ad type beyond maxSize. */
    synchronized void saveAds(List<CachedAd> newAds, int maxSize, String adType) {
        ads.addAll(newAds);
        int count = 0;
        for (CachedAd ad : ads)
            if (adType.equals(ad.adType))
                count++;
        Iterator<CachedAd> it = ads.iterator();
        while (count > maxSize && it.hasNext()) {
            if (adType.equals(it.next().adType)) {
                it.remove();
                count--;
            }
        }
    }

    /** ttl is in seconds. Returns how many ads were dropped. */
    synchronized int removeExpiredAds(String adType, long ttl) {
        long oldest = System.currentTimeMillis() - ttl * 1000L;
        int removed = 0;
        Iterator<CachedAd> it = ads.iterator();
        while (it.hasNext()) {
            CachedAd ad = it.next();
            if (adType.equals(ad.adType) && ad.insertedAt < oldest) {
                it.remove();
                removed++;
            }
        }
        return removed;
    }

    /** Takes the ads out of the store. */
    synchronized List<CachedAd> getAds(long placementId, String keywords) {
        List<CachedAd> result = new ArrayList<>();
        Iterator<CachedAd> it = ads.iterator();
        while (it.hasNext()) {
            CachedAd ad = it.next();
            if (ad.placementId == placementId
                    && (keywords == null ? ad.keywords == null : keywords.equals(ad.keywords))) {
                result.add(ad);
                it.remove();
            }
        }
        return result;
    }
}
