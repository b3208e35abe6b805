/*
 * Runs a multi-step first-launch tutorial. onCreate asks for external storage write access, then
 * initActivity builds the step fragments, restores the last saved step and wires Next, Prev and
 * Close. Every move goes through setStep, which swaps the fragment into one of two containers,
 * saves the index to preferences and updates the buttons and progress text. The saved index lives
 * in a private preferences file under the key from getAppVersion, and the value TUTORIAL_SHOWN_VAL
 * marks the tutorial as finished, which isNeedTutorial reads from outside the activity. A denied
 * permission ends the activity with TUTORIAL_CHECK_PERMISSION_FAILED as its result.
 */
package com.talsafen.offlinelib.tutorial;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.onesignal.OneSignal;
import com.talsafen.offlinelib.PMTProjActivityBase;
import com.talsafen.offlinelib.R;
import com.talsafen.promtservicelib.Dialogs;
import com.talsafen.promtservicelib.GAActivity;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.push.PromtPush;

public class TutorialActivity extends GAActivity
{
    /**
     * Name of the private preferences file that holds tutorial progress; the entry inside it is
     * keyed by getAppVersion.
     */
    private static String TUTORIAL_SHOWN = TutorialActivity.class.getCanonicalName() + "TUTORIAL_SHOWN";
    public static int TUTORIAL_CHECK_PERMISSION = 9199;
    public static int TUTORIAL_CHECK_PERMISSION_FAILED = 9198;
    public static int TUTORIAL_CHECK_PERMISSION_RESULT = 1;
    /**
     * Stored in place of a step index once the tutorial is finished or closed; any other stored
     * value means the tutorial still has to be shown.
     */
    private static int TUTORIAL_SHOWN_VAL = 1000;
    /**
     * Intent action that registerReicever subscribes the close receiver to.
     */
    public static String ACTION_CLOSE = TutorialActivity.class.getName() + ".ACTION_CLOSE";
    Button btnClose;
    Button btnNext;
    Button btnPrev;
    TextView txtStep;

    /**
     * Step fragments in display order, filled by initFragments; the step index is a position in
     * this array.
     */
    protected TutorialBaseStep _arrFragments[] = null;

    /**
     * Index of the step on screen; setStep also writes it to preferences so a restart resumes
     * here.
     */
    int _iStep = 0;

    private BroadcastReceiver _closeReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    };

    /**
     * The returned string is the key under which progress is stored, so a different string makes
     * every install read the default 0 and see the tutorial again.
     */
    private static String getAppVersion(Context context)
    {
        return "2.1.30";
    }

    protected static void checkDynamicPermissions(final Activity activity)
    {
        int permission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // When the permission is missing, the same request with code 10001 is made in both
        // branches; the answer arrives asynchronously in onRequestPermissionsResult.
        if (permission != PackageManager.PERMISSION_GRANTED)
        {
            // No explanation needed, we can request the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 10001);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10001);
            }
        }
    }

    /**
     * Returns the saved step index, 0 when nothing is stored, or TUTORIAL_SHOWN_VAL once the
     * tutorial is done.
     */
    public static int getTutorialStep(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(TUTORIAL_SHOWN, Context.MODE_PRIVATE);
        return prefs.getInt(getAppVersion(context), 0);
    }

    public static boolean isNeedTutorial(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(TUTORIAL_SHOWN, Context.MODE_PRIVATE);
        // Any stored value other than 1000, including the default 0 or a saved step such as 3,
        // means the tutorial is unfinished.
        if (prefs.getInt(getAppVersion(context), 0) != TUTORIAL_SHOWN_VAL)
            return true;
        if (prefs.getInt(getAppVersion(context), 0) == TUTORIAL_SHOWN_VAL)
        {
            Context mainContext = context;
            SharedPreferences prefsUserFree = mainContext.getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", MODE_PRIVATE);
            // A finished tutorial is shown again when the license flag in the shared free
            // preferences is not true. Progress is reset to 0 and OneSignal is told to wait for
            // consent, which onNext grants once the license box is checked.
            if (prefsUserFree.getBoolean("PREF_LICENSE", false) == false)
            {
                OneSignal.setRequiresUserPrivacyConsent(true);
                prefs.edit().putInt(getAppVersion(context), 0).commit();
                return true;
            }
        }
        return false;
    }

    private void registerReicever()
    {
        // регистрация BROADCAST
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_CLOSE);

        // Must be balanced by unregisterReicever, because unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        registerReceiver(_closeReceiver, filter);
    }

    public static void setTutorialShown(Context context)
    {
        setTutorialStep(context, TUTORIAL_SHOWN_VAL);
    }

    public static void setTutorialStep(Context context, int step)
    {
        SharedPreferences prefs = context.getSharedPreferences(TUTORIAL_SHOWN, Context.MODE_PRIVATE);
        // commit writes synchronously, so the value is stored before finish or a restart reads it.
        prefs.edit().putInt(getAppVersion(context), step).commit();
    }

    private void unregisterReicever()
    {
        unregisterReceiver(_closeReceiver);
    }

    public String getPrivacyUrl()
    {
        return getString(R.string.pref_accept_license_content);
    }

    protected void initActivity()
    {
        // Phones are locked to portrait; tablets keep the default orientation.
        if (!PMTUtils.isTablet(this))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_tutorial);
        setFinishOnTouchOutside(false);

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        ScrollView scroll = (ScrollView) findViewById(R.id.content_frame_scroll);
        scroll.setScrollbarFadingEnabled(false);


        // The fragments must exist before setStep runs at the end of this method, since setStep
        // indexes _arrFragments.
        initFragments();

        // Resumes from the saved index; setStep expects a value from 0 to _arrFragments.length -
        // 1.
        _iStep = getTutorialStep(this);

        btnNext = (Button) findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                TutorialActivity.this.onNext();
            }
        });
        btnPrev = (Button) findViewById(R.id.btnPrev);
        btnPrev.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                TutorialActivity.this.onPrev();
            }
        });
        btnClose = (Button) findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Close is visible only on the last step. It marks the tutorial finished, so
                // isNeedTutorial returns false next time unless the license flag is unset.
                setTutorialShown(TutorialActivity.this);
                finish();
            }
        });

        txtStep = (TextView) findViewById(R.id.txtStep);

        setStep(_iStep);
    }

    protected void initFragments()
    {
        // The order fixes the steps: index 0 is the license step that onNext checks, and the last
        // entry gets the Close button. With seven entries, the progress text runs from 1 of 7 to 7
        // of 7.
        _arrFragments = new TutorialBaseStep[] {TutorialStep_license.newInstance(), TutorialStep_InstallOffline.newInstance(),
                TutorialStep_1.newInstance(), TutorialStep_2.newInstance(), TutorialStep_3.newInstance(),
                TutorialStep_6.newInstance(), TutorialStep_7.newInstance()};
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // 10007 is the request code given to showNoPermissionDialog, so this runs when the user
        // returns from it; the permission is checked again instead of relying on resultCode.
        if (10007 == requestCode)
        {
            int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permission != PackageManager.PERMISSION_GRANTED)
            {
                setResult(TUTORIAL_CHECK_PERMISSION_FAILED);
                finish();
            }
            else
            {
                onPermissionGranted();
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // Because super is not called, Back does nothing on the first step. On later steps it asks
        // for confirmation, and only the positive button marks the tutorial shown and finishes.
        if (_iStep != 0)
        {
            Dialogs.show(this, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface di, int which)
                {
                    if (which == DialogInterface.BUTTON_POSITIVE)
                    {
                        setTutorialShown(TutorialActivity.this);
                        finish();
                    }
                }
            }, R.string.tutorial_title, R.string.tutorial_cancel, new int[]{R.string.yes, R.string.cancel});
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The permission request is asynchronous, so the UI is built right away and the answer is
        // handled later in onRequestPermissionsResult.
        checkDynamicPermissions(this);

        initActivity();
    }

    protected void onNext()
    {
        // Next is hidden on the last step; this guard also keeps the index from running past the
        // array.
        if (_iStep >= _arrFragments.length - 1)
            return;
        if (_iStep == 0)
        {
            // The checkbox is found through the activity's view tree, where the license step's
            // fragment view is attached while step 0 is shown.
            CheckBox cb = (CheckBox) findViewById(R.id.cbAcceptLicense);
            if (cb.isChecked() == false)
            {
                Toast.makeText(this, getString(R.string.pref_accept_license_refused), Toast.LENGTH_SHORT).show();
                return;
            }
            else
            {
                // Consent is granted before push initialization, which meets the requirement set
                // in isNeedTutorial; location sharing is turned off afterwards.
                OneSignal.provideUserConsent(true);
                PromtPush.initialize(getApplicationContext());
                OneSignal.setLocationShared(false);
                setStep(++_iStep);
            }
        }
        else
        {
            setStep(++_iStep);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    protected void onPermissionGranted()
    {

    }

    protected void onPrev()
    {
        // At step 0 Prev is hidden, and a call does nothing.
        if (_iStep <= 0)
            return;
        _iStep--;
        setStep(_iStep);
    }

    @Override public void onRequestPermissionsResult(int requestCode,
                                                     String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 10001:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    onPermissionGranted();
                    // Lets the step on screen react to the grant; the range check keeps an
                    // out-of-range index from throwing.
                    if ((_iStep >= 0) && (_iStep < _arrFragments.length))
                        _arrFragments[_iStep].onChangePermission();

                }
                else
                {
                    // Empty arrays mean the request was cancelled, and then nothing happens.
                    if (permissions.length > 0)
                    {
                        // If the system reports that no rationale should be shown after the
                        // denial, a dialog is opened that reports back through code 10007 in
                        // onActivityResult, and its negative button ends the activity with the
                        // failure result. If a rationale would be shown, the activity ends with
                        // that result at once.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]))
                            PMTProjActivityBase.showNoPermissionDialog(this, getString(R.string.no_permission_memory), 10007, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                if (which == DialogInterface.BUTTON_NEGATIVE)
                                {
                                    setResult(TUTORIAL_CHECK_PERMISSION_FAILED);
                                    finish();
                                }
                            }
                        });
                        else
                        {
                            setResult(TUTORIAL_CHECK_PERMISSION_FAILED);
                            finish();
                        }
                    }
                }
                return;
            }

        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    protected void setStep(int iStep)
    {
        FragmentManager fm = getSupportFragmentManager();
        if (fm == null)
            return;
        FragmentTransaction ft = fm.beginTransaction();
        // parentScroll picks the container: true puts the fragment in content_frame and false puts
        // it in content_frame_ns, and the other container is hidden so only one is visible.
        if (_arrFragments[iStep].parentScroll())
        {
            ft.replace(R.id.content_frame, _arrFragments[iStep]);
            findViewById(R.id.content_frame_ns).setVisibility(View.GONE);
            findViewById(R.id.content_frame).setVisibility(View.VISIBLE);
        }
        else
        {
            ft.replace(R.id.content_frame_ns, _arrFragments[iStep]);
            findViewById(R.id.content_frame).setVisibility(View.GONE);
            findViewById(R.id.content_frame_ns).setVisibility(View.VISIBLE);

        }
        // commit is asynchronous, so the fragment view may not exist yet when the lines below run.
        ft.commit();

        _iStep = iStep;
        // Saving each step lets getTutorialStep resume here after a restart.
        setTutorialStep(this, _iStep);

        // For example, with seven fragments, index 6 hides Next and shows Close, and any lower
        // index does the reverse.
        if (_iStep == _arrFragments.length - 1)
        {
            btnNext.setVisibility(View.GONE);
            btnClose.setVisibility(View.VISIBLE);
        }
        else
        {
            btnNext.setVisibility(View.VISIBLE);
            btnClose.setVisibility(View.GONE);
        }

        if (_iStep == 0)
        {
            btnPrev.setVisibility(View.GONE);
        }
        else
        {
            btnPrev.setVisibility(View.VISIBLE);
        }

        // Progress is one-based: index 0 of seven fragments is formatted with 1 and 7.
        txtStep.setText(String.format(getResources().getString(R.string.tutorial_progress_format), _iStep + 1, _arrFragments.length));
    }

}
