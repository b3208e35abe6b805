// Stand-in for the InMobi SDK (not served): internal base of a rendered ad, only so the SDK pieces in
// src/main/java/com/inmobi/ads compile.
package com.inmobi.ads;

class AdContainer {

    static final class RenderingProperties {

        enum PlacementType {
            PLACEMENT_TYPE_INLINE
        }

        private final PlacementType placementType;

        RenderingProperties(PlacementType placementType) {
            this.placementType = placementType;
        }
    }
}
