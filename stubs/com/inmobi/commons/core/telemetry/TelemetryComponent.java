// Stand-in for the InMobi SDK (not served): telemetry that accepts events and records nothing.
package com.inmobi.commons.core.telemetry;

import java.util.Map;

public final class TelemetryComponent {

    private static final TelemetryComponent instance = new TelemetryComponent();

    private TelemetryComponent() {
    }

    public static TelemetryComponent getInstance() {
        return instance;
    }

    public void submitEvent(String component, String eventType, Map<String, String> params) {
    }
}
