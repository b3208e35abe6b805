package com.garleno.sdk.ad.view;

public class AdViewWrapper extends BaseAdView {

    /**
     * Showing attaches the given view inside this wrapper.
     */
    @Override
    public void show(AdView2 view) {
        attachAdView(view);
    }

    @Override
    public AdViewWrapper getView() {
        return this;
    }
}
