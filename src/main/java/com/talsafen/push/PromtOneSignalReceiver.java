/*
 * Intercepts OneSignal push notifications, shows them with the app's own status-bar icon, and
 * passes the payload's additional data to PromtPush.parseMessage.
 */
package com.talsafen.push;

import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationReceivedResult;
import com.talsafen.promtservicelib.R;

public class PromtOneSignalReceiver extends NotificationExtenderService {

    public static final String KEY_PUSH_DATA = "PushData";
    public static final String PROMT_KEY_PUSH_DATA = "Promt." + KEY_PUSH_DATA;
    /**
     * Built from PromtParseReceiver's class name, so it equals
     * PromtParseReceiver.BROADCAST_PUSH_MSG.
     */
    public static final String BROADCAST_PUSH_MSG = PromtParseReceiver.class.getName() + "_push_msg";

    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult notificationReceivedResult) {

        try {

            OverrideSettings overrideSettings = new OverrideSettings();
            // The extender only swaps the small icon and returns the builder otherwise unchanged.
            overrideSettings.extender = new NotificationCompat.Extender() {
                @Override
                public NotificationCompat.Builder extend(NotificationCompat.Builder builder) {
                    builder.setSmallIcon(R.drawable.statusbaricon);
                    return builder;
                }
            };
            // The notification is displayed before the payload is parsed, so it is already shown
            // if parsing then throws.
            displayNotification(overrideSettings);

            PromtPush.parseMessage(this, notificationReceivedResult.payload.additionalData);

            // True tells OneSignal this service handled display, so OneSignal does not show its
            // own copy.
            return true;
        } catch (Exception ex) {
            Log.d("PromtParseReceiver", ex.toString());
            return false;
        }
    }

}
