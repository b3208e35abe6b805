/*
 * Hosts the language-pack content screen: a purchase list in frame_main and a details pane in
 * frame_details. Static start overloads build the launch intent with a position, a normal-start
 * flag and an account activity id. The activity opens for result when the caller is an Activity. A
 * receiver registered for the activity's whole life turns installer and locale broadcasts into
 * progress updates or full refreshes of both fragments. drawDetailsFragment sets the two frames'
 * layout weights from the device type, the orientation and isDetailsFragmentFull, and animates the
 * change on phones. A second receiver handles push messages and close requests, and it is active
 * only between onResume and onPause.
 */
package com.talsafen.content;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.talsafen.content.engine.FileSystemInfo;
import com.talsafen.content.engine.InAppBilling;
import com.talsafen.content.engine.InAppBillingException;
import com.talsafen.content.engine.LanguagePackHelper;
import com.talsafen.content.engine.LanguagePackInfo;
import com.talsafen.content.engine.OfflineDirectionsController;
import com.talsafen.content.services.ContentInstallerService;
import com.talsafen.promtservicelib.ActivityLifeCounter;
import com.talsafen.promtservicelib.Dialogs;
import com.talsafen.promtservicelib.GAActivity;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.push.PromtParseReceiver;
import com.talsafen.push.PromtPush;

import java.util.List;

public class ContentActivity extends GAActivity {
    /**
     * Request code whose result makes the details pane reload its data in onActivityResult.
     */
    public static final int             UPDATE_LOGIN_REQ
                                                = 1282;
    /**
     * Used by start() when the caller is an Activity, so that caller gets a result when this
     * screen closes.
     */
    public static final int             PURCHASE_REQUEST_CODE
                                                = 2457;
    private static final String         EXTRA_START
                                                = "EXTRA_START";
    private static final String         EXTRA_ACC_ACTIVITY
                                                = "EXTRA_ACC_ACTIVITY";

    public enum EFragments {
        PURCHASES,
        DETAILS
    }

    /**
     * Becomes true only when the launch intent carries EXTRA_START, which every start() overload
     * sets; while false, leaving by back opens the app's launcher activity.
     */
    private boolean                     isStartNormal
                                                = false;
    private boolean                     isTablet;
    /**
     * True when the details pane fills the whole screen instead of the list; this happens only on
     * phones or in tablet portrait.
     */
    private boolean                     isDetailsFragmentFull
                                                = false;

    private PurchaseFragment            purchaseFragment
                                                = null;
    private DetailsFragment             detailsFragment
                                                = null;
    private Toolbar                     mToolbar;
    private TextView                    labelFreeSpace;
    /**
     * Free storage in bytes, cached by calcFreeSpace and read by getFreeSpaceMb and
     * updateMemoryInfo.
     */
    private long                        freeSpace;

    /**
     * The default is replaced whenever the launch intent holds EXTRA_ACC_ACTIVITY, and start()
     * always puts that extra.
     */
    private String                      accActivityId
                                                = "com.talsafen.offlinelib.account.AccountActivity";

    private BroadcastReceiver           contentReceiver
                                                = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String          s = intent.getAction();
            // A locale change refreshes the pack descriptions and then falls through to the full
            // refresh of both fragments below.
            if (s.equals(Intent.ACTION_LOCALE_CHANGED)) {
                OfflineDirectionsController.updateLangPackDescr(context, LanguagePackHelper.getLangPacksList());
            } else if (s.equals(ContentInstallerService.ACTION_PROGRESS)) {
                // Progress messages update only the details pane, with position -1 and 0 percent
                // as defaults, and return early to skip the full refresh.
                if (detailsFragment != null) {
                    int             pos = intent.getIntExtra("EXTRA_POS", -1);
                    int             percent = intent.getIntExtra("EXTRA_PERCENT", 0);
                    String          status = intent.getStringExtra("EXTRA_TEXT");
                    detailsFragment.updateProgress(pos, percent, status);
                }
                return;
            }
            if (detailsFragment != null) {
                detailsFragment.updateData();
            }
            if (purchaseFragment != null) {
                purchaseFragment.updateData();
            }
        }
    };

    BroadcastReceiver broadcastPushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // "close_childs" finishes this activity; a push message opens a dialog only when its
            // extras carry a "Promt.PushData" string.
            if(intent.getAction().compareTo("close_childs") == 0)
            {
                ContentActivity.this.finish();
            }
            else if (intent.getAction().compareTo(PromtParseReceiver.BROADCAST_PUSH_MSG) == 0) {
                if ((intent.getExtras() != null) && (intent.getExtras().get("Promt.PushData") != null)){
                    String strData = (String)intent.getExtras().get("Promt.PushData");
                    PromtPush.showPushMessageDlg(context, intent, strData);
                }
            }
        }
    };

    private void registerPushReceiver() {
        IntentFilter filter = new IntentFilter(PromtParseReceiver.BROADCAST_PUSH_MSG);
        filter.addAction("close_childs");
        registerReceiver(broadcastPushReceiver, filter);
    }
    private void unregisterPushReceiver() {
        unregisterReceiver(broadcastPushReceiver);
    }


    /**
     * Asks whether to open the content screen for the named item; Yes opens it with no preselected
     * pack (position -1), and No only closes the dialog.
     */
    public static void showInstallDialog(final Context context, String infoName) {
        DialogInterface.OnClickListener     listener
                = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        try {
                            ContentActivity.start(context);
                        } catch (Exception e) {
                        }
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };
        String              title = context.getString(R.string.app_name);
        String              message = String.format(context.getString(R.string.dialog_install_label), infoName);
        String[]            btns = new String[] {
                context.getString(R.string.yes),
                context.getString(R.string.no)
        };
        Dialogs.show(context, listener, title, message, btns);
    }

    public static void start(Context context) {
        start(context, -1);
    }

    /**
     * Each fragment is created and added only once, so later calls for the same type commit an
     * empty transaction. Only the purchase list receives the launch extras, including EXTRA_POS;
     * the details fragment gets no arguments.
     */
    private void startFragment(EFragments type, Bundle bundle) {
        FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
        switch (type) {
            case PURCHASES:
                if (purchaseFragment == null) {
                    purchaseFragment = new PurchaseFragment();
                    purchaseFragment.setArguments(bundle);
                    fm.replace(R.id.frame_main, purchaseFragment);
                }
                break;
            case DETAILS:
                if (detailsFragment == null) {
                    detailsFragment = new DetailsFragment();
                    detailsFragment.setArguments(bundle);
                    fm.replace(R.id.frame_details, detailsFragment);
                }
                break;
        }
        fm.commit();
    }

    public void calcFreeSpace() {
        freeSpace = FileSystemInfo.getFreeMemoryByte(this);
    }

    /**
     * Weights are computed in order: list 100 / details 0, then 0 / 100 if details is full, then
     * 35 / 65 on a tablet in landscape, which overrides both. For example, a phone with details
     * full ends at 0 / 100. The title resets to the purchase title and is replaced by the details
     * title only when details is full.
     */
    public void drawDetailsFragment(boolean isAnimate) {
        boolean isPhone = !isTablet || PMTUtils.isPortrait(this);
        View details = findViewById(R.id.frame_details);
        LinearLayout.LayoutParams frameDetailsParam = (LinearLayout.LayoutParams) details.getLayoutParams();
        View mainList = findViewById(R.id.frame_main);
        LinearLayout.LayoutParams frameMainParam = (LinearLayout.LayoutParams) mainList.getLayoutParams();
        frameMainParam.weight = 100;
        frameDetailsParam.weight = 0;
        setTitle(R.string.purchase_title);
        if (isDetailsFragmentFull) {
            frameMainParam.weight = 0;
            frameDetailsParam.weight = 100;
            if (detailsFragment != null) {
                detailsFragment.drawTitle();
            }
        }
        if (!isPhone) {
            frameMainParam.weight = 35;
            frameDetailsParam.weight = 65;
        }
        mainList.setLayoutParams(frameMainParam);
        details.setLayoutParams(frameDetailsParam);
        // Only phone layouts animate, over 200 ms. Opening details slides that pane in from one
        // full width to the right; closing it slides the list in from one width to the left.
        if (isAnimate &&  isPhone) {
            if (isDetailsFragmentFull) {
                Animation a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
                a.setDuration(200);
                a.setFillAfter(false);
                details.startAnimation(a);
            } else {
                Animation a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
                a.setDuration(200);
                a.setFillAfter(false);
                mainList.startAnimation(a);
            }
        }
    }

    public String getAccActivityId() {
        return accActivityId;
    }

    /**
     * Bytes divided by 1048576; for example, 524288000 bytes gives 500.0.
     */
    public float getFreeSpaceMb() {
        return freeSpace / (1024 * 1024.f);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Billing results are checked first, and any request InAppBilling claims never reaches
        // super; a successful purchase only shows a toast here.
        if (InAppBilling.resultPurchase(requestCode, resultCode, data)) {
            if (resultCode == RESULT_OK) {
                Toast.makeText(this, R.string.details_purchasing_done, Toast.LENGTH_SHORT).show();
            }
        } else if (UPDATE_LOGIN_REQ == requestCode) {
            if (detailsFragment != null) {
                detailsFragment.updateData();
            }
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // On a phone with details full, back returns to the list with an animation and refreshes
        // it, without leaving the activity.
        if (isDetailsFragmentFull) {
            isDetailsFragmentFull = false;
            drawDetailsFragment(true);
            purchaseFragment.updateData();
            return;
        }
        try {
            // Launched without start() (isStartNormal false), so the launcher activity is opened
            // in a new task before this one finishes.
            if (!isStartNormal) {
                // Opens this app's launcher activity
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setPackage(getPackageName());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Tablets drop the full-screen details state on rotation, so landscape always shows the
        // split view; phones keep their current pane.
        if (isTablet) {
            isDetailsFragmentFull = false;
        }
        drawDetailsFragment(false);
    }

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PopupNotification.close(false);
        // The layout must be set before the toolbar and label lookups. isTablet must be known
        // before the first drawDetailsFragment call below.
        setContentView(R.layout.content_main);
        mToolbar = (Toolbar) findViewById(R.id.toolbarMain);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        labelFreeSpace = (TextView) findViewById(R.id.label_info);
        calcFreeSpace();
        isTablet = PMTUtils.isTablet(this);
        if (LanguagePackHelper.isNeedAppBiling(this)) {
            try {
                InAppBilling.init(this);
            } catch (InAppBillingException e) {
                e.printStackTrace();
            }
        }
        // Registered once here and removed in onDestroy, so installer events are received for the
        // whole life of the activity, even while paused.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ContentInstallerService.ACTION_INSTALLED);
        filter.addAction(ContentInstallerService.ACTION_UNINSTALLED);
        filter.addAction(ContentInstallerService.ACTION_UPDATED);
        filter.addAction(ContentInstallerService.ACTION_PROGRESS);
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        registerReceiver(contentReceiver, filter);
        drawDetailsFragment(false);
        Intent start = getIntent();
        Bundle bundle = null;
        if (start != null) {
            bundle = start.getExtras();
            if (start.hasExtra(EXTRA_START)) {
                isStartNormal = start.getBooleanExtra(EXTRA_START, isStartNormal);
            }
            if (start.hasExtra("EXTRA_URL")) {
                LanguagePackHelper.setContentUrl(start.getStringExtra("EXTRA_URL"));
            }
        }
        if (start.hasExtra(EXTRA_ACC_ACTIVITY)) {
            accActivityId = start.getStringExtra(EXTRA_ACC_ACTIVITY);
        }

        // setup fragments
        startFragment(EFragments.PURCHASES, bundle);
        startFragment(EFragments.DETAILS, null);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(contentReceiver);
        InAppBilling.close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                // The toolbar's home arrow acts exactly like the back button, including closing
                // the full-screen details pane.
                case android.R.id.home:
                    onBackPressed();
                    return true;
            }
        } catch (Exception e) {
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onPause(){
        super.onPause();
        // The push receiver is registered only while the activity is in the foreground; onResume
        // and onPause keep it paired.
        unregisterPushReceiver();
    }
    @Override
    protected void onResume() {
        super.onResume();
        registerPushReceiver();
    }
    @Override
    protected void onStart() {
        super.onStart();
        ActivityLifeCounter.onStart();
    }
    @Override
    protected void onStop() {
        super.onStop();
        ActivityLifeCounter.onStop();
    }

    /**
     * Loads the pack at posExtra into the details pane. When animating, details goes full screen
     * on a phone or in tablet portrait. In tablet landscape the list stays visible beside it, so
     * the list is refreshed instead. For example, a landscape tablet gives full = false, list
     * refresh, and a 35 / 65 layout.
     */
    public void updateDetailsFragment(int posExtra, boolean needAnim) {
        detailsFragment.updateData(posExtra);
        if (needAnim) {
            isDetailsFragmentFull = !isTablet || PMTUtils.isPortrait(this);
            if (!isDetailsFragmentFull) {
                purchaseFragment.updateData();
            }
        }
        drawDetailsFragment(needAnim);
    }

    public void updateMemoryInfo() {
        // Uses the cached byte count, so calcFreeSpace must run first for a fresh value. The text
        // is the label, the size with two decimals, and the unit name that calcValueAuto picked.
        FileSystemInfo.SizeAuto         size = FileSystemInfo.calcValueAuto(freeSpace);

        labelFreeSpace.setText(String.format("%s %.2f %s", getString(R.string.fs_free), size.value, FileSystemInfo.getSizeName(this, size.type)));
    }

    public void updatePurchaseData(boolean isPurchased, boolean needUpdate) {
        purchaseFragment.updateData(isPurchased, needUpdate);
    }

    /**
     * Opens with an empty account activity id, which then replaces the default in onCreate.
     */
    public static void start(Context context, int pos) {
        start(context, pos, "");
    }
    public static void start(Context context, int pos, String accActId) {
        Intent              start = new Intent(context, ContentActivity.class);
        start.putExtra("EXTRA_POS", pos);
        start.putExtra(EXTRA_START, true);
        start.putExtra(EXTRA_ACC_ACTIVITY, accActId);
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(start, PURCHASE_REQUEST_CODE);
        } else {
            context.startActivity(start);
        }
    }
    /**
     * Opens at the index of the first pack matching the language pair. When no pack matches or the
     * list is null, it opens with position -1.
     */
    public static void start(Context context, int idLangFrom, int idLangTo) {
        boolean             sucessful = false;
        List<LanguagePackInfo>
                                list = LanguagePackHelper.getLangPacksList();
        if (list != null) {
            for (LanguagePackInfo item : list) {
                if (item.isThis(idLangFrom, idLangTo)) {
                    start(context, list.indexOf(item));
                    sucessful = true;
                    break;
                }
            }
        }
        if (!sucessful) {
            start(context);
        }
    }
}
