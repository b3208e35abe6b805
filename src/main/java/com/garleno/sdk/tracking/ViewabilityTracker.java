package com.garleno.sdk.tracking;

/**
 * TrackerRegistry.updateAll() calls update() on each registered implementation.
 */
public interface ViewabilityTracker {

    void update();
}
