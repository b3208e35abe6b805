// Stand-in for the Google Mobile Ads SDK (not served): per-label extras for custom-event mediation adapters.
package com.google.android.gms.ads.mediation.customevent;

import com.google.android.gms.ads.mediation.NetworkExtras;

import java.util.HashMap;

public final class CustomEventExtras implements NetworkExtras {

    private final HashMap<String, Object> extras = new HashMap<>();

    public CustomEventExtras() {
    }

    public void setExtra(String label, Object value) {
        extras.put(label, value);
    }
}
