package com.talsafen.offlinelib;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ResponseData;
import com.google.android.vending.licensing.ValidationException;

/**
 * The licence policy of BaseLicenseActivity: it keeps the licence server's last answer, hidden by
 * the obfuscator, in its own preferences, so a later start can allow access without a new check.
 * Access is allowed only while the kept answer is LICENSED and its validity time has not passed.
 * Any other answer (NOT_LICENSED, RETRY) replaces the kept one, so access then needs a new check.
 */
public class PMTLicensePolicy implements Policy {
    private static final String TAG = "PMTLicensePolicy";

    private static final String PREFS_FILE = "com.talsafen.offlinelib.PMTLicensePolicy";
    private static final String PREF_LAST_RESPONSE = "lastResponse";
    private static final String PREF_VALIDITY_TIMESTAMP = "validityTimestamp";

    /** The server's validity time in its extras, as in the LVL answers: "VT=<ms since 1970>". */
    private static final String EXTRA_VALIDITY_TIMESTAMP = "VT";
    /** How long a LICENSED answer holds when the server gives no validity time. */
    private static final long DEFAULT_VALIDITY_MILLIS = 24L * 60 * 60 * 1000;

    private final SharedPreferences mPrefs;
    private final AESObfuscator mObfuscator;
    private int mLastResponse;
    private long mValidityTimestamp;

    public PMTLicensePolicy(Context context, AESObfuscator obfuscator) {
        mPrefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        mObfuscator = obfuscator;
        mLastResponse = (int) Long.parseLong(getValue(PREF_LAST_RESPONSE, String.valueOf(RETRY)));
        mValidityTimestamp = Long.parseLong(getValue(PREF_VALIDITY_TIMESTAMP, "0"));
    }

    /**
     * Keeps the answer; a LICENSED one holds until the server's validity time, or a day when the
     * server gives none.
     */
    public void processServerResponse(int response, ResponseData rawData) {
        long validity = 0;
        if (response == LICENSED) {
            long now = System.currentTimeMillis();
            validity = now + DEFAULT_VALIDITY_MILLIS;
            String vt = rawData == null ? null : getExtra(rawData.extra, EXTRA_VALIDITY_TIMESTAMP);
            if (vt != null) {
                try {
                    validity = Long.parseLong(vt);
                } catch (NumberFormatException e) {
                    Log.w(TAG, "Invalid validity time: " + vt);
                }
            }
        }
        mLastResponse = response;
        mValidityTimestamp = validity;
        mPrefs.edit()
                .putString(PREF_LAST_RESPONSE, mObfuscator.obfuscate(String.valueOf(response), PREF_LAST_RESPONSE))
                .putString(PREF_VALIDITY_TIMESTAMP, mObfuscator.obfuscate(String.valueOf(validity), PREF_VALIDITY_TIMESTAMP))
                .commit();
    }

    public boolean allowAccess() {
        return mLastResponse == LICENSED && System.currentTimeMillis() <= mValidityTimestamp;
    }

    /**
     * A kept value that does not decode (another device, changed data) or is not a number gives
     * the default, so access is not allowed from it.
     */
    private String getValue(String key, String def) {
        String value = mPrefs.getString(key, null);
        if (value == null)
            return def;
        try {
            value = mObfuscator.unobfuscate(value, key);
            Long.parseLong(value);
            return value;
        } catch (ValidationException | NumberFormatException e) {
            Log.w(TAG, "Invalid kept value of " + key);
            return def;
        }
    }

    /** The value of name in extras of the form "name=value&name2=value2", or null. */
    private static String getExtra(String extras, String name) {
        if (extras == null)
            return null;
        for (String pair : extras.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name))
                return pair.substring(eq + 1);
        }
        return null;
    }
}
