// Stand-in for the InMobi SDK (not served): internal record of a downloaded ad asset, only so the SDK pieces in
// src/main/java/com/inmobi/ads compile.
package com.inmobi.ads;

final class CachedAsset {

    private final String location;

    CachedAsset(String location) {
        this.location = location;
    }

    String getLocation() {
        return location;
    }
}
