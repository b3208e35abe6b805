// Stand-in for the OneSignal push SDK 3.x (not served), internal class kept under its obfuscated name "y1" as
// com/onesignal/l1.java uses it: the email user state synchroniser (see b2: nothing is synchronised here).
package com.onesignal;

class y1 extends b2 {
}
