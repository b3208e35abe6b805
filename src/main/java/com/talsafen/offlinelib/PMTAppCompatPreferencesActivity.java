/*
 * Serves as a base preferences screen that puts a toolbar above the preference list and uses it as
 * the support action bar with up navigation. Between onResume and onPause it listens for two
 * broadcasts: "close_childs" finishes the activity, and a push-message broadcast shows the push
 * dialog. onStart and onStop are reported to ActivityLifeCounter.
 */
package com.talsafen.offlinelib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.talsafen.promtservicelib.ActivityLifeCounter;
import com.talsafen.push.PromtParseReceiver;
import com.talsafen.push.PromtPush;

public class PMTAppCompatPreferencesActivity extends AppCompatPreferenceActivity {

    private Toolbar mToolbar;

    /**
     * This receiver is registered only while the activity is resumed.
     */
    BroadcastReceiver broadcastPushReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Finishes this screen when the app broadcasts "close_childs".
            if (intent.getAction().compareTo("close_childs") == 0)
            {
                PMTAppCompatPreferencesActivity.this.finish();
                return;
            }

            if (intent.getAction().compareTo(PromtParseReceiver.BROADCAST_PUSH_MSG) == 0)
            {
                // Push broadcasts without extras, or without a "Promt.PushData" string, are
                // ignored.
                if (intent.getExtras() == null)
                    return;

                Bundle bundle = intent.getExtras();
                if (bundle.get("Promt.PushData") != null)
                {
                    String push_data = (String) bundle.get("Promt.PushData");
                    PromtPush.showPushMessageDlg(context, intent, push_data);
                }
            }
        }
    };

    private void registerPushReceiver()
    {
        // One filter covers both actions, so a single register and unregister pair is enough.
        IntentFilter filter = new IntentFilter(PromtParseReceiver.BROADCAST_PUSH_MSG);
        filter.addAction("close_childs");
        registerReceiver(broadcastPushReceiver, filter);
    }

    private void unregisterPushReceiver()
    {
        unregisterReceiver(broadcastPushReceiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
    }

    private void setupActionBar() {
        // On newer platforms, walks three parents up from the list to its container and inserts
        // the toolbar at index 0 so it sits above the list.
        if (Build.VERSION.SDK_INT >= 14) {
            ViewGroup content = (ViewGroup)findViewById(android.R.id.list).getParent().getParent().getParent();
            mToolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, content, false);
            content.addView(mToolbar, 0); // insert at top
        } else {
            // On older platforms, the content view is rebuilt instead: the list is taken out,
            // padded down by the action bar height, and added back before the toolbar, so the
            // toolbar is drawn over the padded area.
            ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content);
            ListView content = (ListView)rootView.getChildAt(0);
            rootView.removeAllViews();
            // On older versions create the toolbar and insert it manually
            // into the content view hierarchy
            mToolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, rootView, false);

            // Pad the list by the action bar height
            TypedValue typedValue = new TypedValue();
            if(getTheme().resolveAttribute(R.attr.actionBarSize, typedValue, true)) {
                int actionbarSize = TypedValue.complexToDimensionPixelSize(
                        typedValue.data, getResources().getDisplayMetrics());
                content.setPadding(0, actionbarSize, 0, 0);
            } else {
                // Fall back to the toolbar's own height
                int actionbarHeight = mToolbar.getHeight();
                content.setPadding(0, actionbarHeight, 0, 0);
            }

            rootView.addView(content);
            rootView.addView(mToolbar);
        }
        // The up arrow only appears after the toolbar has been installed as the support action
        // bar.
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Paired with the registration in onResume, so the receiver is never registered twice.
        unregisterPushReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();

        registerPushReceiver();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Reports this activity's start to the shared activity counter, paired with onStop.
        ActivityLifeCounter.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        ActivityLifeCounter.onStop();
    }
}
