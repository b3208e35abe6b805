// Stand-in for the garleno ad SDK (not served): an ad as the ad server describes it.
package com.garleno.sdk.core.model;

public class AdData implements AdSource {

    private final Tracking tracking = new Tracking();

    public Tracking getTracking() {
        return tracking;
    }
}
