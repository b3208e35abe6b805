// Stand-in for the InMobi SDK (not served): there is no InMobi ad server to reach here, so the SDK never sees a network.
package com.inmobi.commons.core.utilities;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    public static boolean isNetworkAvailable() {
        return false;
    }
}
