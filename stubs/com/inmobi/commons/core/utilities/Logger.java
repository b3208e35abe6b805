// Stand-in for the InMobi SDK (not served): the SDK's log; internal messages are dropped, debug ones go to logcat.
package com.inmobi.commons.core.utilities;

import android.util.Log;

public final class Logger {

    public enum InternalLogLevel {
        INTERNAL,
        DEBUG
    }

    private Logger() {
    }

    public static void log(InternalLogLevel level, String tag, String message) {
        if (level == InternalLogLevel.DEBUG)
            Log.d(tag, String.valueOf(message));
    }
}
