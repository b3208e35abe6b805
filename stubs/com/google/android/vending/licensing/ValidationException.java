// Stand-in for the Google Play Licensing library (LVL, not served): obfuscated data that does not decode with this key.
package com.google.android.vending.licensing;

public class ValidationException extends Exception {

    public ValidationException(String message) {
        super(message);
    }
}
