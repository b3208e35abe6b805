package com.garleno.sdk.viewability;

import android.content.Context;

import com.garleno.sdk.tracking.ViewabilityTracker;

/**
 * A no-op tracker. isSupported() returns false, so the registry never adds it.
 */
public class StubViewabilityTracker implements ViewabilityTracker {

    public static boolean isSupported() {
        return false;
    }

    public StubViewabilityTracker(Context context) {
    }

    @Override
    public void update() {
    }
}
