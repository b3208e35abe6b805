// Stand-in for the Google Play Licensing library (LVL, not served): decides from the licence server's answers
// whether the app may run. The app's PMTLicensePolicy implements it.
package com.google.android.vending.licensing;

public interface Policy {

    /** The server's answers. */
    int LICENSED = 0x0100;
    int NOT_LICENSED = 0x0231;
    int RETRY = 0x0123;

    /** Takes the server's answer (response is one of the three above) with the data that came with it. */
    void processServerResponse(int response, ResponseData rawData);

    boolean allowAccess();
}
