// Stand-in for the OneSignal push SDK 3.x (not served), internal class kept under its obfuscated name "a2" as
// com/onesignal/l1.java uses it: the push user state synchroniser (see b2: nothing is synchronised here).
package com.onesignal;

import org.json.JSONObject;

class a2 extends b2 {

    void e(JSONObject sessionData) {
    }

    void d(boolean sessionFlag) {
    }

    boolean n() {
        return false;
    }

    /** The user's tags as known locally: none. */
    f_2 c(boolean fromServer) {
        return new f_2(false, new JSONObject());
    }
}
