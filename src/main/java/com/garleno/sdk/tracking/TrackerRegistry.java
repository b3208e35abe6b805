package com.garleno.sdk.tracking;

import android.content.Context;
import android.util.Log;

import com.garleno.sdk.viewability.StubViewabilityTracker;

import java.util.ArrayList;
import java.util.List;

public class TrackerRegistry {

    private List<ViewabilityTracker> trackers;
    private static final TrackerRegistry instance = new TrackerRegistry();
    private static String TAG = TrackerRegistry.class.getSimpleName();

    private TrackerRegistry() {
    }

    public static TrackerRegistry getInstance() {
        return instance;
    }

    /**
     * trackers is null until init() runs, so init() must be called first.
     */
    public void updateAll() {
        for (ViewabilityTracker tracker : trackers) {
            tracker.update();
        }
    }

    public void init(Context context) {
        // Each init() replaces the list and drops trackers from any earlier call.
        trackers = new ArrayList<>();
        // Always false here, so the list stays empty.
        if (StubViewabilityTracker.isSupported()) {
            StubViewabilityTracker moatTracker = new StubViewabilityTracker(context);
            trackers.add(moatTracker);
            Log.i(TAG, "MoatViewabilityTracker Added");
        }
    }
}
