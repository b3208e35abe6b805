// Stand-in for the iVengo ads SDK (not served): why an ad did not load.
package com.ivengo.ads;

public enum Error {
    INVALID_REQUEST,
    INVALID_AD_SIZE,
    NETWORK_ERROR,
    TIMEOUT,
    NO_FILL
}
