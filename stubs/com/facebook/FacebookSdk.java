// Stand-in for the Facebook SDK (not served): SDK set-up; keeps the app id and the request code offset the login
// screen answers with.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static String applicationId;
    private static int callbackRequestCodeOffset = 0xface;

    private FacebookSdk() {
    }

    public static void setApplicationId(String id) {
        applicationId = id;
    }

    public static void sdkInitialize(Context context, int requestCodeOffset) {
        callbackRequestCodeOffset = requestCodeOffset;
    }

    public static int getCallbackRequestCodeOffset() {
        return callbackRequestCodeOffset;
    }
}
