// Stand-in for the Google Mobile Ads SDK (not served): the request a mediation adapter is given.
package com.google.android.gms.ads.mediation;

public interface MediationAdRequest {
}
