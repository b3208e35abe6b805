/*
 * Shows one help page in a WebView, loading the URL from the launching intent's data. The toolbar
 * title is first set from help_view_title, may be replaced by the "title" extra, and is refreshed
 * from HelpData.getPageTitle whenever a page starts loading. Links stay inside the WebView, and
 * the back key walks its history before leaving. While the activity is resumed, a receiver
 * finishes it on "close_childs" and shows push messages through PromtPush; onStart and onStop
 * report to ActivityLifeCounter.
 */
package com.talsafen.offlinelib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import com.talsafen.promtservicelib.ActivityLifeCounter;
import com.talsafen.promtservicelib.GAActivity;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.push.PromtParseReceiver;
import com.talsafen.push.PromtPush;

public class HelpViewActivity extends GAActivity {

    Toolbar mToolbar;
    WebView mWebView;

    /**
     * Intent extra key read in setupActionBar; a non-null, non-empty value replaces the default
     * title.
     */
    public static final String TITLE_DATA = "title";

    /**
     * compareTo returning 0 means an exact string match on the action. A push dialog is shown only
     * when the extras carry a Promt.PushData value, which is cast to String.
     */
    BroadcastReceiver broadcastPushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().compareTo("close_childs") == 0)
                finish();
            else if (intent.getAction().compareTo(PromtParseReceiver.BROADCAST_PUSH_MSG) == 0) {
                if(intent.getExtras()!=null && intent.getExtras().get("Promt.PushData")!=null) {
                    PromtPush.showPushMessageDlg(context, intent, (String)intent.getExtras().get("Promt.PushData"));
                }
            }
        }
    };

    /**
     * Called from onResume and paired with unregisterPushReceiver in onPause, so both broadcasts
     * are handled only while the activity is in the foreground.
     */
    private void registerPushReceiver() {
        IntentFilter filter = new IntentFilter(PromtParseReceiver.BROADCAST_PUSH_MSG);
        filter.addAction("close_childs");
        registerReceiver(broadcastPushReceiver, filter);
    }

    private void unregisterPushReceiver() {
        unregisterReceiver(broadcastPushReceiver);
    }

    /**
     * The toolbar's navigation click goes to onBackPressed, which closes the activity directly
     * instead of going back through web history.
     */
    private void setupActionBar() {
        mToolbar = (Toolbar) findViewById(R.id.help_toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportActionBar().setTitle(R.string.help_view_title);
        Intent in = getIntent();
        if(in!=null) {
            String title = in.getStringExtra(TITLE_DATA);
            if(title!=null&&!title.isEmpty())
                getSupportActionBar().setTitle(title);
        }
    }

    /**
     * Keeps the current title when HelpData returns an empty string for this URL.
     */
    private void updateTitle(String data) {
        String title = HelpData.getPageTitle(this,data);
        if(!title.isEmpty()) getSupportActionBar().setTitle(title);
    }

    /**
     * Finishes without consulting WebView history; the hardware back key reaches history first
     * through onKeyDown.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.main_helpview);
            setupActionBar();
            final ProgressBar pbar = (ProgressBar)findViewById(R.id.progressBar);

            mWebView = (WebView) findViewById(R.id.webview_browser);
            if(mWebView!=null) {
                mWebView.setWebViewClient(new WebViewClient() {

                    // Loading every URL in the same view and returning true keeps link navigation
                    // inside this activity.
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        view.loadUrl(url);
                        return true;
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        // Updating the title on every page start makes it follow in-page
                        // navigation, not just the first URL.
                        updateTitle(url);
                    }
                });

                mWebView.getSettings().setJavaScriptEnabled(true);
                mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
                // Zoom controls are hidden only when PMTUtils.isAPI11plus returns true.
                if(PMTUtils.isAPI11plus()) {
                    mWebView.getSettings().setDisplayZoomControls(false);
                }
                mWebView.getSettings().setLoadWithOverviewMode(true);

                mWebView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onProgressChanged(WebView view, int progress) {
                        // Values between 0 and 100 leave the bar as it is; bringToFront keeps it
                        // drawn above the WebView.
                        if (progress == 100)
                            pbar.setVisibility(View.GONE);
                        else if(progress==0) {
                            pbar.setVisibility(View.VISIBLE);
                            pbar.bringToFront();
                        }
                    }
                });
            }
            Intent in = getIntent();
            if(in!=null) {
                String surl = in.getData().toString();
                if(mWebView!=null) {
                    // The title is set from the starting URL before loading, and onPageStarted
                    // sets it again once loading begins.
                    updateTitle(surl);
                    mWebView.loadUrl(surl);
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key steps back through WebView history while canGoBack is true; only on the
        // first page does it fall through to the default key handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && mWebView!=null && (mWebView.canGoBack())) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode,event);
    }

    @Override
    protected void onPause() {
        super.onPause();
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
        // Paired with ActivityLifeCounter.onStop in onStop, so every start is matched by a stop.
        ActivityLifeCounter.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityLifeCounter.onStop();
    }

}
