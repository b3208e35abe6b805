// Stand-in for the garleno ad SDK (not served): the base of the views that show an AdView2.
package com.garleno.sdk.ad.view;

public abstract class BaseAdView {

    private AdView2 adView;

    protected BaseAdView() {
    }

    public abstract void show(AdView2 view);

    public abstract BaseAdView getView();

    /** Makes view the one this view shows. */
    protected void attachAdView(AdView2 view) {
        adView = view;
    }
}
