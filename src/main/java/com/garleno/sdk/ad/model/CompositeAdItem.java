package com.garleno.sdk.ad.model;

import com.garleno.sdk.core.model.AdData;

import java.util.ArrayList;
import java.util.List;

public class CompositeAdItem extends AdItemBase<AdData> {

    private ArrayList<String> trackingUrls;
    private NestedAdItem nestedAd;
    private WebAdItem webAd;

    @Override
    public List<String> getTrackingUrls() {
        // The list is cached after the first non-empty build. nestedAd must be non-null. webAd is
        // optional, and its URLs follow the nested ones.
        if (trackingUrls == null || trackingUrls.isEmpty()) {
            trackingUrls = new ArrayList<>();
            trackingUrls.addAll(nestedAd.getTrackingUrls());
            if (webAd != null) {
                trackingUrls.addAll(webAd.getTrackingUrls());
            }
        }

        return trackingUrls;
    }

    public WebAdItem getWebAd() {
        return webAd;
    }

    public NestedAdItem getNestedAd() {
        return nestedAd;
    }
}
