package com.talsafen.offlinelib;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.talsafen.promtservicelib.Dialogs;
import com.talsafen.promtservicelib.PMTUtils;

import java.io.File;
import java.io.FileOutputStream;

public class BaseLicenseActivity extends PMTProjActivity implements LicenseCheckerCallback {
    /**
     * Created in initLicense and passed to every new LicenseChecker.
     */
    protected PMTLicensePolicy mPMTPolicy;
    private ProgressDialog mDlgLicense = null;
    /**
     * At most one checker is live: startCheckLicense destroys any previous one first, and
     * licenseAllow destroys it once access is granted.
     */
    private LicenseChecker mLicenseChecker = null;
    /**
     * Set from licenseInvalid; when it is non-empty, showErrorDialog writes it to a log file.
     * Nothing in this class clears it, so later dialogs write the same text again.
     */
    protected String mLicError = "";

    public BaseLicenseActivity() {
    }

    /**
     * Error code 3 gets the not-found message with a Buy button; any other code gets the generic
     * failure message with OK only.
     */
    public void applicationError(int errorCode) {
        if (errorCode == 3) {
            this.showErrorDialog(com.talsafen.offlinelib.R.string.license_not_found, EButtonType.OK_BUY);
        } else {
            this.showErrorDialog(com.talsafen.offlinelib.R.string.license_check_failed);
        }

    }

    public void destroyLicenseChecker() {
        try {
            if (this.mLicenseChecker != null) {
                this.mLicenseChecker.onDestroy();
                this.mLicenseChecker = null;
            }
        } catch (Exception e) {
        }

    }

    protected void initLicense(Bundle savedInstanceState) {
        this.mPMTPolicy = new PMTLicensePolicy(this, new AESObfuscator(PMTUtils.SALT, this.getPackageName(), PMTUtils.getAndroidIdHash(this)));
        if (!this.mPMTPolicy.allowAccess()) {
            this.startCheckLicense();
        } else {
            this.licenseAllow(savedInstanceState);
        }

    }

    /**
     * Closes the progress dialog and releases the checker before handing over. The parent's
     * licenseAllow is posted to the UI thread, so it runs there whichever thread delivered the
     * result. If the activity is finishing, nothing further happens.
     */
    public void licenseAllow(Bundle savedInstanceState) {
        Dialogs.closeProgress(this.mDlgLicense);
        if (this.isFinishing()) {
            return;
        }

        this.destroyLicenseChecker();
        this.runOnUiThread(new Runnable() {
            public void run() {
                BaseLicenseActivity.super.licenseAllow(savedInstanceState);
            }
        });
    }

    public void licenseInvalid(int reason, final String license) {
        this.mLicError = license;
        // Reason 561 shows the not-found message with Buy, 291 shows the inaccessible message with
        // Retry, and any other reason shows the generic failure.
        if (reason == 561) {
            this.showErrorDialog(com.talsafen.offlinelib.R.string.license_not_found, EButtonType.OK_BUY);
        } else if (reason == 291) {
            this.showErrorDialog(com.talsafen.offlinelib.R.string.license_check_inaccessible, EButtonType.OK_RETRY);
        } else {
            this.showErrorDialog(com.talsafen.offlinelib.R.string.license_check_failed);
        }

    }

    /**
     * A valid result with reason 291 is still handled as inaccessible and offers a retry. Any
     * other reason grants access with a null bundle, so on this path the parent receives no saved
     * state.
     */
    public void licenseValid(int reason) {
        if (reason == 291) {
            this.showErrorDialog(com.talsafen.offlinelib.R.string.license_check_inaccessible, EButtonType.OK_RETRY);
        } else {
            this.licenseAllow(null);
        }

    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.initLicense(savedInstanceState);
    }

    protected void showErrorDialog(int resText) {
        this.showErrorDialog(this.getString(resText), EButtonType.OK);
    }

    /**
     * The progress dialog opens before the checker is created, and licenseAllow or showErrorDialog
     * closes it. The public key comes from the google_play_key string resource.
     */
    public void startCheckLicense() {
        this.mDlgLicense = Dialogs.showProgress(this, com.talsafen.offlinelib.R.string.app_name, com.talsafen.offlinelib.R.string.license_wait);
        this.destroyLicenseChecker();
        this.mLicenseChecker = new LicenseChecker(this, this.mPMTPolicy, this.getString(com.talsafen.offlinelib.R.string.google_play_key));
        this.mLicenseChecker.checkAccess(this);
    }

    protected void showErrorDialog(int resText, EButtonType btnType) {
        this.showErrorDialog(this.getString(resText), btnType);
    }

    /**
     * Closes the progress dialog first so it never stays beneath the error dialog; if the activity
     * is already finishing, no dialog is shown.
     */
    protected void showErrorDialog(final String text, final EButtonType btnType) {
        Dialogs.closeProgress(this.mDlgLicense);
        if (this.isFinishing()) {
            return;
        }

        // Overwrites promt.log in the app's external files directory with the license text. Write
        // failures are ignored so the dialog is still shown.
        if (this.mLicError != null && !this.mLicError.isEmpty()) {
            try {
                String state = Environment.getExternalStorageState();
                File dirFiles = new File(PMTUtils.getExternalFilesDir(this));
                File filesDir = this.getFilesDir();
                File file = new File(PMTUtils.getExternalFilesDir(this), "promt.log");
                FileOutputStream os = new FileOutputStream(file, false);
                os.write(this.mLicError.getBytes());
                os.flush();
                os.close();
            } catch (Exception e) {
            }
        }

        this.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(BaseLicenseActivity.this);
                builder.setTitle(R.string.app_name);
                builder.setMessage(text);
                builder.setIcon(R.drawable.main_icon);
                // Not cancelable, so Back cannot dismiss it and the user has to pick a button.
                builder.setCancelable(false);
                // OK finishes the activity.
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        BaseLicenseActivity.this.finish();
                    }
                });
                if (btnType == EButtonType.OK_BUY) {
                    builder.setNegativeButton(R.string.buy, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Opens the store page for this package; the finally block
                                // finishes the activity even when no app can handle the market
                                // URI.
                                String marketUrl = "market://details?id=" + BaseLicenseActivity.this.getPackageName();
                                Intent i = new Intent("android.intent.action.VIEW", Uri.parse(marketUrl));
                                BaseLicenseActivity.this.startActivity(i);
                            } catch (RuntimeException e) {
                            } finally {
                                BaseLicenseActivity.this.finish();
                            }

                        }
                    });
                } else if (btnType == EButtonType.OK_RETRY) {
                    builder.setNegativeButton(R.string.retry, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Dismisses the dialog and starts a fresh check, which reopens the
                            // progress dialog and replaces the checker.
                            dialog.dismiss();
                            BaseLicenseActivity.this.startCheckLicense();
                        }
                    });
                }

                builder.show();
            }
        });
    }

    /**
     * Chooses the button shown beside OK: none, Buy or Retry.
     */
    enum EButtonType {
        OK,
        OK_BUY,
        OK_RETRY;

        private EButtonType() {
        }
    }
}
