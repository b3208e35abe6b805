// Stand-in for the Google Play Licensing library (LVL, not served): there is no licence server here, so every check
// is refused. Later on the main thread the policy is given a NOT_LICENSED answer for this package and the callback's
// licenseInvalid(NOT_LICENSED, answer) is called; a cached licence is not consulted.
package com.google.android.vending.licensing;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;

public class LicenseChecker {

    private final Context context;
    private final Policy policy;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        this.context = context;
        this.policy = policy;
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ResponseData data = notLicensedAnswer();
                policy.processServerResponse(Policy.NOT_LICENSED, data);
                callback.licenseInvalid(Policy.NOT_LICENSED, data.toString());
            }
        });
    }

    /** Drops a check still pending; its callback is not called. */
    public synchronized void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }

    private ResponseData notLicensedAnswer() {
        ResponseData data = new ResponseData();
        data.responseCode = Policy.NOT_LICENSED;
        data.nonce = new SecureRandom().nextInt();
        data.packageName = context.getPackageName();
        try {
            data.versionCode = String.valueOf(context.getPackageManager().getPackageInfo(data.packageName, 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            data.versionCode = "";
        }
        data.userId = "";
        data.timestamp = System.currentTimeMillis();
        data.extra = "";
        return data;
    }
}
