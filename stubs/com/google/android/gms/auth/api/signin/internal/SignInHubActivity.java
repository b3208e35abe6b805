// Stand-in for Google Sign-In (not served): the sign-in screen the client's intent opens. There is no Google account
// to choose here, so it closes at once with RESULT_CANCELED and no data. Needs its <activity> entry in the manifest.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.os.Bundle;

public class SignInHubActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
