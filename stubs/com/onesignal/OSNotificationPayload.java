// Stand-in for the OneSignal push SDK 3.x (not served): the content of a push notification.
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {

    /** The custom key/value data the push was sent with. */
    public JSONObject additionalData;
}
