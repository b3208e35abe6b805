// Stand-in for the legacy Google AdMob mediation API (not served): a custom event the SDK can destroy.
package com.google.ads.mediation.customevent;

public interface CustomEvent {

    void destroy();
}
