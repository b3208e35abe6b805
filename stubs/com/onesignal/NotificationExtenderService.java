// Stand-in for the OneSignal push SDK 3.x (not served): the service an app extends to handle arriving pushes itself.
// No push server delivers notifications here, so the SDK never hands one over and displayNotification has nothing
// to show.
package com.onesignal;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public abstract class NotificationExtenderService extends Service {

    /** Changes to the notification the SDK would build, e.g. its small icon through extender. */
    public static class OverrideSettings {
        public NotificationCompat.Extender extender;

        public OverrideSettings() {
        }
    }

    /** Returns true when the app has handled the notification, so the SDK shows no default one. */
    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult);

    protected final void displayNotification(OverrideSettings overrideSettings) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
