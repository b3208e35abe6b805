// Stand-in for the InMobi SDK (not served): internal rendered native ad, only so the SDK pieces in
// src/main/java/com/inmobi/ads compile.
package com.inmobi.ads;

import android.content.Context;

import java.util.Map;

final class NativeAdContainer extends AdContainer {

    static final class Factory {

        private Factory() {
        }

        /** Returns null for a model that does not validate. */
        static NativeAdContainer create(Context context, RenderingProperties renderingProperties,
                                        NativeV2DataModel dataModel, String requestId, String impressionId,
                                        boolean trackingEnabled, Map<String, Object> trackingSettings,
                                        Map<String, String> trackingParams) {
            if (dataModel == null || !dataModel.isValid())
                return null;
            return new NativeAdContainer(dataModel);
        }
    }

    private final NativeV2DataModel dataModel;

    private NativeAdContainer(NativeV2DataModel dataModel) {
        this.dataModel = dataModel;
    }
}
