package com.garleno.sdk.ad.model;

public class ClickTracker {

    public String getUrl() {
        throw null;
    }

    public void setUrl(String url) {
        throw null;
    }
}
