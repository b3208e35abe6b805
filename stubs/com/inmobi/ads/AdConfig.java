// Stand-in for the InMobi SDK (not served): internal ad configuration with the SDK's defaults, only so the SDK
// pieces in src/main/java/com/inmobi/ads compile.
package com.inmobi.ads;

final class AdConfig {

    static final class StrandsConfig {
    }

    static final class CacheConfig {

        int getMaxCacheSize() {
            return 1;
        }

        long getTimeToLive() {
            return 3300L;
        }
    }

    static final class MediaConfig {
    }

    private final StrandsConfig strandsConfig = new StrandsConfig();
    private final CacheConfig cacheConfig = new CacheConfig();
    private final MediaConfig mediaConfig = new MediaConfig();

    StrandsConfig getStrandsConfig() {
        return strandsConfig;
    }

    CacheConfig getCacheConfig(String adType) {
        return cacheConfig;
    }

    MediaConfig getMediaConfig() {
        return mediaConfig;
    }
}
