// Stand-in for the Google Play Licensing library (LVL, not served): the data a licence server answer carries.
package com.google.android.vending.licensing;

import android.text.TextUtils;

public class ResponseData {

    public int responseCode;
    public int nonce;
    public String packageName;
    public String versionCode;
    public String userId;
    public long timestamp;
    /** Server settings such as validity times, "name=value" pairs joined by '&'. */
    public String extra;

    /** The answer as the server signs it: the fields joined by '|'. */
    @Override
    public String toString() {
        return TextUtils.join("|", new Object[] {responseCode, nonce, packageName, versionCode, userId, timestamp});
    }
}
