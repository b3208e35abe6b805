// Stand-in for the InMobi SDK (not served): internal asset of a native ad model, only so the SDK pieces in
// src/main/java/com/inmobi/ads compile.
package com.inmobi.ads;

class NativeV2Asset {

    enum AssetType {
        ASSET_TYPE_VIDEO
    }
}
