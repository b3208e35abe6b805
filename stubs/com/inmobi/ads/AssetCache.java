// Stand-in for the InMobi SDK (not served): internal cache of downloaded ad assets, only so the SDK pieces in
// src/main/java/com/inmobi/ads compile. Nothing is downloaded here, so it never holds an asset.
package com.inmobi.ads;

final class AssetCache {

    private static final AssetCache instance = new AssetCache();

    private AssetCache() {
    }

    static AssetCache getInstance() {
        return instance;
    }

    CachedAsset getAsset(String url) {
        return null;
    }
}
