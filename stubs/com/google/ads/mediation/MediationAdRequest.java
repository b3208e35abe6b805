// Stand-in for the legacy Google AdMob mediation API (not served): the request handed to a custom event.
package com.google.ads.mediation;

public class MediationAdRequest {
}
