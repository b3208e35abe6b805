// Stand-in for the Google Play Licensing library (LVL, not served), with this app's customised callback names:
// the result of a licence check.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

    /** The app may run; reason is the server's answer (a Policy constant). */
    void licenseValid(int reason);

    /** The app may not run; reason is the server's answer (a Policy constant), license its signed answer data. */
    void licenseInvalid(int reason, String license);

    /** The check could not be made, e.g. 3 when the app is not managed by the store. */
    void applicationError(int errorCode);
}
