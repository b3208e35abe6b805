package com.garleno.sdk.ad.model;

import com.garleno.sdk.core.model.AdData;

import java.util.ArrayList;
import java.util.List;

public class NestedAdItem extends AdItemBase<AdData> {

    private ArrayList<String> trackingUrls;

    @Override
    public List<String> getTrackingUrls() {
        // Depends on getItem() and its tracking data being set. An empty list is treated as not
        // yet built.
        if (trackingUrls == null || trackingUrls.isEmpty()) {
            trackingUrls = new ArrayList<>();
            getItem().getTracking().getInteractionUrls();
            throw null;
        }
        return trackingUrls;
    }
}
