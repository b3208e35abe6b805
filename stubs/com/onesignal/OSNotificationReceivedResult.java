// Stand-in for the OneSignal push SDK 3.x (not served): a push notification as it arrives.
package com.onesignal;

public class OSNotificationReceivedResult {

    public OSNotificationPayload payload;
}
