// Stand-in for the OneSignal push SDK 3.x (not served), internal class kept under its obfuscated name "b2" as
// com/onesignal/l1.java uses it: the base of the user state synchronisers (a2 push, y1 email). There is no OneSignal
// server here, so no state is ever synchronised: there is no user id, nothing is pending, nothing is sent.
package com.onesignal;

import org.json.JSONObject;

abstract class b2 {

    /** Result of reading the user's tags: whether they came from the server, and the tags. */
    static class f_2 {
        final boolean a;
        final JSONObject b;

        f_2(boolean fromServer, JSONObject tags) {
            a = fromServer;
            b = tags;
        }
    }

    /** The user's id on the server; none without a server. */
    String d() {
        return null;
    }

    void a(boolean notifyPending) {
    }

    void b(boolean allowSync) {
    }

    void d(JSONObject newSessionData) {
    }

    void a(u.h_2 location) {
    }

    /** Tag changes ({"tags": {...}}) are not sent anywhere, so the handler hears nothing. */
    void a(JSONObject tags, OneSignal.ChangeTagsUpdateHandler handler) {
    }

    boolean e() {
        return false;
    }

    boolean i() {
        return false;
    }

    boolean m() {
        return false;
    }

    void h() {
    }

    void j() {
    }

    void a() {
    }

    void l() {
    }
}
