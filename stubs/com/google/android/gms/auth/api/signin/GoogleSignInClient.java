// Stand-in for Google Sign-In (not served): the sign-in client; its intent opens the stand-in sign-in screen, which
// answers at once with RESULT_CANCELED.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {

    private final Activity activity;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.activity = activity;
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(activity, SignInHubActivity.class);
    }

    /** Nobody is signed in, so there is nothing to sign out. */
    public Task<Void> signOut() {
        return Task.forResult(null);
    }
}
