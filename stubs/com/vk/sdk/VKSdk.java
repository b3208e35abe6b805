// Stand-in for the VK SDK (not served): there is no VK login screen here. Logging in answers the activity later on
// the main thread with RESULT_CANCELED and no data under the SDK's authorization request code (10485), as if the user
// had backed out; onActivityResult then reports VKError.VK_CANCELED to the callback.
package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.api.VKError;

import standin.ActivityResults;

public class VKSdk {

    /** The request code the VK authorization screen answers with. */
    private static final int AUTHORIZATION_REQUEST_CODE = 10485;

    private static int appId;
    private static String apiVersion;

    private VKSdk() {
    }

    public static void customInitialize(Context context, int appId, String apiVersion) {
        VKSdk.appId = appId;
        VKSdk.apiVersion = apiVersion;
    }

    public static void login(final Activity activity, String... scope) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ActivityResults.deliverResult(activity, AUTHORIZATION_REQUEST_CODE, Activity.RESULT_CANCELED, null);
            }
        });
    }

    public static void logout() {
    }

    /**
     * Takes the authorization screen's answer: returns false for any other request code. Without a token in the
     * answer the login counts as cancelled.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKCallback<VKAccessToken> callback) {
        if (requestCode != AUTHORIZATION_REQUEST_CODE)
            return false;
        callback.onError(new VKError(VKError.VK_CANCELED));
        return true;
    }
}
