// Stand-in for the InMobi SDK (not served): SDK set-up; there is no ad network here, so it only keeps the settings.
package com.inmobi.sdk;

import android.content.Context;

public final class InMobiSdk {

    public enum LogLevel {
        NONE,
        DEBUG
    }

    private static LogLevel logLevel = LogLevel.NONE;
    private static String accountId;

    private InMobiSdk() {
    }

    public static void setLogLevel(LogLevel level) {
        logLevel = level;
    }

    public static void init(Context context, String accountId) {
        InMobiSdk.accountId = accountId;
    }
}
