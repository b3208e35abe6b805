// Stand-in for the InMobi SDK (not served): internal native ad model, only so the SDK pieces in
// src/main/java/com/inmobi/ads compile. It keeps the raw JSON and does not parse an asset tree.
package com.inmobi.ads;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class NativeV2DataModel {

    private final JSONObject rawJson;

    NativeV2DataModel(JSONObject rawJson, AdConfig.MediaConfig mediaConfig, NativeV2DataModel parent) {
        this.rawJson = rawJson;
    }

    boolean isValid() {
        return rawJson != null && rawJson.length() > 0;
    }

    JSONObject getRawJson() {
        return rawJson;
    }

    Object getTrackingData() {
        JSONObject trackingData = rawJson.optJSONObject("trackingData");
        return trackingData != null ? trackingData : new JSONObject();
    }

    List<NativeV2Asset> getAssetsOfType(NativeV2Asset.AssetType type) {
        return new ArrayList<>();
    }
}
