// Stand-in for the Google Mobile Ads SDK (not served): an ad request with its network extras.
package com.google.android.gms.ads;

import android.os.Bundle;

import com.google.android.gms.ads.mediation.NetworkExtras;
import com.google.android.gms.ads.mediation.customevent.CustomEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AdRequest {

    // Compile-time constants: callers use them as case labels.
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private final List<NetworkExtras> networkExtras;
    private final Map<Class<? extends CustomEvent>, Bundle> customEventExtras;

    private AdRequest(Builder builder) {
        networkExtras = new ArrayList<>(builder.networkExtras);
        customEventExtras = new HashMap<>(builder.customEventExtras);
    }

    public static final class Builder {

        private final List<NetworkExtras> networkExtras = new ArrayList<>();
        private final Map<Class<? extends CustomEvent>, Bundle> customEventExtras = new HashMap<>();

        public Builder() {
        }

        public Builder addNetworkExtras(NetworkExtras extras) {
            networkExtras.add(extras);
            return this;
        }

        public Builder addCustomEventExtrasBundle(Class<? extends CustomEvent> adapterClass, Bundle extras) {
            customEventExtras.put(adapterClass, extras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
