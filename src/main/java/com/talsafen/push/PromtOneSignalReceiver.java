package com.talsafen.push;

import android.util.Log;

import androidx.core.app.i_2;

import com.onesignal.NotificationExtenderService;
import com.onesignal.p0;
import com.talsafen.promtservicelib.R;

public class PromtOneSignalReceiver extends NotificationExtenderService {

    public static final String KEY_PUSH_DATA = "PushData";
    public static final String PROMT_KEY_PUSH_DATA = "Promt." + KEY_PUSH_DATA;
    /**
     * Equal to PromtParseReceiver.BROADCAST_PUSH_MSG, because both are built from that class name.
     */
    public static final String BROADCAST_PUSH_MSG = PromtParseReceiver.class.getName() + "_push_msg";

    @Override
    protected boolean onNotificationProcessing(p0 notificationReceivedResult) {

        try {

            a_2 overrideSettings = new a_2();
            overrideSettings.a = new i_2.f_2() {
                @Override
                public i_2.e_2 extend(i_2.e_2 builder) {
                    // Replaces the status-bar small icon with the app's own drawable.
                    builder.f(R.drawable.statusbaricon);
                    return builder;
                }
            };
            displayNotification(overrideSettings);

            // Runs after display, so a parse failure still leaves the notification shown but
            // returns false.
            PromtPush.parseMessage(this, notificationReceivedResult.a.h);

            // True tells OneSignal this notification was handled here; any exception returns false
            // instead.
            return true;
        } catch (Exception ex) {
            Log.d("PromtParseReceiver", ex.toString());
            return false;
        }
    }

}
