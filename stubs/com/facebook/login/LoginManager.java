// Stand-in for the Facebook SDK (not served): there is no Facebook login screen here. Logging in answers the
// activity later on the main thread with RESULT_CANCELED and no data under the SDK's request code, as if the user
// had backed out, and the callback registered through the CallbackManager then gets onCancel().
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;

import java.util.Collection;

import standin.ActivityResults;

public class LoginManager {

    private static LoginManager instance;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null)
            instance = new LoginManager();
        return instance;
    }

    /** The login screen's answer comes back under request code offset + 0. */
    private static int getLoginRequestCode() {
        return FacebookSdk.getCallbackRequestCodeOffset();
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        if (!(callbackManager instanceof CallbackManagerImpl))
            throw new FacebookException("Unexpected CallbackManager, please use the provided Factory.");
        ((CallbackManagerImpl) callbackManager).registerCallback(getLoginRequestCode(),
                new CallbackManagerImpl.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        if (resultCode == Activity.RESULT_CANCELED)
                            callback.onCancel();
                        else
                            callback.onError(new FacebookException("Unexpected call to LoginManager.onActivityResult"));
                        return true;
                    }
                });
    }

    public void logInWithReadPermissions(final Activity activity, Collection<String> permissions) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ActivityResults.deliverResult(activity, getLoginRequestCode(), Activity.RESULT_CANCELED, null);
            }
        });
    }

    public void logOut() {
    }
}
