// Stand-in for the Google Play Licensing library (LVL, not served): hides the cached licence answer from the user.
package com.google.android.vending.licensing;

public interface Obfuscator {

    /** key names the value, so that a value cannot be moved to another key. */
    String obfuscate(String original, String key);

    String unobfuscate(String obfuscated, String key) throws ValidationException;
}
