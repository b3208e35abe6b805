// Stand-in for the Google Mobile Ads SDK (not served): marker for extras handed to a mediation network.
package com.google.android.gms.ads.mediation;

public interface NetworkExtras {
}
