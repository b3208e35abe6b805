// Stand-in for the OneSignal push SDK 3.x (not served), internal class kept under its obfuscated name "u" as
// com/onesignal/l1.java uses it: location support. Its h_2 is a location point; no location is taken here.
package com.onesignal;

class u {

    static class h_2 {
    }
}
