package com.garleno.sdk.ad.model;

import com.garleno.sdk.core.model.AdSource;

import java.util.ArrayList;
import java.util.List;

public class WebAdItem extends AdItemBase<AdSource> {

    private ArrayList<String> trackingUrls;
    private ClickTracker clickTracker;
    private String url;

    @Override
    public List<String> getTrackingUrls() {
        // The list is built lazily. An empty list counts as not yet built, so each call retries
        // until the list holds entries.
        if (trackingUrls == null || trackingUrls.isEmpty()) {
            trackingUrls = new ArrayList<>();
            getClickTracker().getUrl();
            throw null;
        }
        return trackingUrls;
    }

    public String getUrl() {
        return url;
    }

    public ClickTracker getClickTracker() {
        return clickTracker;
    }

}
