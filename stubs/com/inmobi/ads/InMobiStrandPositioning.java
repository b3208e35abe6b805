// Stand-in for the InMobi SDK (not served): where in-feed ads go in a list, only so the SDK pieces in
// src/main/java/com/inmobi/ads compile.
package com.inmobi.ads;

import java.util.ArrayList;
import java.util.List;

public final class InMobiStrandPositioning {

    private InMobiStrandPositioning() {
    }

    public static final class InMobiClientPositioning {

        private final List<Integer> fixedPositions = new ArrayList<>();

        public List<Integer> getFixedPositions() {
            return fixedPositions;
        }
    }
}
