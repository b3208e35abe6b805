// Stand-in for the Facebook SDK (not served): app event logging that accepts the calls and records nothing.
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static void activateApp(Application application, String applicationId) {
    }
}
