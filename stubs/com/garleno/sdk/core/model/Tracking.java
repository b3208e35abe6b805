// Stand-in for the garleno ad SDK (not served): the tracking URLs of an ad.
package com.garleno.sdk.core.model;

import java.util.ArrayList;
import java.util.List;

public class Tracking {

    private final List<String> interactionUrls = new ArrayList<>();

    /** URLs to call when the user interacts with the ad. */
    public List<String> getInteractionUrls() {
        return interactionUrls;
    }
}
