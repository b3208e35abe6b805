/*
 * Shows the translation of text handed over by a PROCESS_TEXT intent in an activity with two web
 * views: a header naming the translation direction and a frame holding the result. onCreate sets
 * up the views and calls translateText. That method reads the saved languages and template on a
 * worker thread, tries the offline dictionary first and falls back to the ClipboardTranslator,
 * then posts the HTML back to the UI thread. The header's language links call showLangMenu through
 * the JavaScript bridge; picking a language saves it to shared preferences and runs translateText
 * again. Subclasses supply the translator, control of the clipboard service, and the way to open
 * the full application.
 */
package com.talsafen.offlinelib;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.PopupMenu;

import com.talsafen.analytics.Tracker;
import com.talsafen.content.engine.OfflineDictionaryController;
import com.talsafen.promtservicelib.GAActivity;
import com.talsafen.promtservicelib.IForvoConnector;
import com.talsafen.promtservicelib.IOfflineDictionary;
import com.talsafen.promtservicelib.IOfflineDictionaryInstallation;
import com.talsafen.promtservicelib.IPromtActivityHelperCallback;
import com.talsafen.promtservicelib.IPromtConnector;
import com.talsafen.promtservicelib.PMTActivityHelper;
import com.talsafen.promtservicelib.PMTNetUtils;
import com.talsafen.promtservicelib.Pair;
import com.talsafen.promtservicelib.PromtJavaScript;
import com.talsafen.promtservicelib.Slid;
import com.talsafen.promtservicelib.SpinnerData;
import com.talsafen.promtservicelib.TranslationCache;
import com.talsafen.promtservicelib.WordTranlationResultParser;
import com.talsafen.promtservicelib.passport.PromtPassportUtils;
import com.talsafen.promtservicelib.sourcelogs.SourceLogs;
import com.talsafen.promtservicelib.sourcelogs.SourceLogsHandler;
import com.talsafen.services.ClipboardTranslateResult;
import com.talsafen.services.ClipboardTranslator;
import com.talsafen.tts.PromtTTS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The layout must contain toolbarMain, resWebView, textResHeader, srcText and progress, which are
 * used without null checks; btnRun, btnClose, btnCopy and layoutResHeader are optional and are
 * checked before use.
 */
public abstract class TextActivityBase extends GAActivity {
    /**
     * Assigned on the worker thread of each translateText call from the subclass's translator,
     * then read on the UI thread for the header and language menus; it stays null until the first
     * translation starts.
     */
    IPromtConnector _connector;
    PMTActivityHelper _helper;
    protected WebView webViewFrame;
    protected WebView webViewHeader;
    //*********************************DIRECTION*******************************************************
    HashMap<Integer, String> _mapDirs = null;
    /**
     * Language id to a two-slot array: the name used for the source side of the header, and an
     * alternative target name used only under German locales, or null; filled by loadNames.
     */
    HashMap<Integer, String[]> mTranslateName = null;
    /**
     * Language id to the name shown for the target language; filled together with mTranslateName.
     */
    private Map<Integer, String> mDirName = null;

    /**
     * Callback handed to PMTActivityHelper and to the frame's PromtJavaScript bridge; most members
     * do nothing or return null, and only the offline dictionary, connector, context, resources
     * and speech members carry behavior.
     */
    IPromtActivityHelperCallback mHelper = new IPromtActivityHelperCallback() {


        @Override
        public void showPhraseBookItem(int direction, String source, String translation) {
        }

        @Override
        public void onTranslateResult(String translation, String source,
                                      boolean isWord, boolean isTrWord, boolean isTrArticle) {

        }

        @Override
        public SharedPreferences getPerferences() {
            return null;
        }

        @Override
        public IOfflineDictionary getOfflineDictionary() {
            return PMTApplication.getOfflineDictionary();
        }

        @Override
        public Object getOfflineDictionarySync() {
            return PMTApplication.getOfflineDictionarySync();
        }

        @Override
        public Pair<String, String> getAuthData() {
            return null;
        }

        @Override
        public Spinner getTplCtrl() {
            return null;
        }

        @Override
        public Spinner getInDirCtrl() {
            return null;
        }

        @Override
        public Spinner getOutDirCtrl() {
            return null;
        }

        @Override
        public String getSource() {
            return null;
        }

        @Override
        public String getTplCode() {
            return null;
        }

        @Override
        public void setVisibleLinkEDToResult(boolean visible) {
        }

        @Override
        public void onInitApp() {
        }

        @Override
        public void onAppConnected() {
        }

        @Override
        public void showServerConnectionDialog(String message) {
        }

        @Override
        public void showLoginAndPasswordDialog(String message) {
        }

        @Override
        public void showAlert(String msg) {
        }

        @Override
        public void onChangeAuthData(String login, String pass) {
        }

        @Override
        public void onUpdateSourceText(String text) {
        }

        @Override
        public IForvoConnector getForvoConnector() {
            return null;
        }

        @Override
        public IPromtConnector getConnector() {
            return _connector;
        }

        @Override
        public void alertEconomyTrafficDialogTwo(Context ctx, int trafficMsg, Runnable onAction) {
        }

        @Override
        public Activity getActivity() {
            return TextActivityBase.this;
        }

        @Override
        public Context getContext() {
            return TextActivityBase.this;
        }

        @Override
        public Resources getResources() {
            return TextActivityBase.this.getResources();
        }

        @Override
        public PromtTTS getTTS(Activity activity, TextToSpeech.OnInitListener onInit) {
            // Casts the given activity, so this throws ClassCastException unless the caller passes
            // a PMTProjActivityBase.
            return ((PMTProjActivityBase) activity).getTTs(onInit);
        }

        @Override
        public boolean isOfflineDictionaryEnabled() {
            // Offline lookup needs an active subscription, whatever the stored preference says.
            if (!PromtPassportUtils.isSubscribed(getContext())) {
                return false;
            }

            SharedPreferences preferences = getContext().getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);
            // A missing preference counts as "1". With "1", offline is used only when there is no
            // network; any other stored value selects offline even while connected, so "0" with
            // Wi-Fi returns true.
            String serv_par = preferences.getString("PREF_OFFLINE_TRANS", "1");

            // online translation is preferred while the network is available
            if (serv_par.equalsIgnoreCase("1") && PMTNetUtils.isNetworkConnected(getContext())) {
                return false;
            }

            return true;
        }

        @Override
        public boolean isOfflineDictionaryExists(int in_dir, int out_dir) {
            return OfflineDictionaryController.checkDictByDir(getContext(), in_dir, out_dir);
        }

        @Override
        public boolean isOfflineDictionaryAllowed() {
            // Always permits offline use; the actual gating happens in isOfflineDictionaryEnabled.
            return true;
        }

        @Override
        public boolean isOfflineDictionaryInstalled() {
            try {
                IOfflineDictionaryInstallation installation = PMTApplication.getOfflineDictionaryInstallation();
                // A null installation counts as installed; otherwise it must not be empty. Any
                // exception from the lookup yields false.
                return installation == null || !installation.isEmpty();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        public void showOfflineDictionarySettings() {
        }
    };

    /**
     * Finds all occurrences of the pattern
     * \"javascript:shareText\(('(.*?)'\))\"
     * and concatenates them, turning the closing ') and escaped \n sequences into line breaks.
     *
     * @param text full html page
     * @return text to copy or share
     */
    private String getCopyAndShareText(String text) {
        String result = "";
        String substr = text;
        // Group 1 runs from the opening quote to the closing parenthesis, so it starts with ' and
        // ends with '). For the link "javascript:shareText('Hi\nYou')"> group 1 is 'Hi\nYou'),
        // which is trimmed to Hi\nYou plus a line break; the literal backslash-n then becomes a
        // real line break, giving two lines.
        String JS_PATTERN = "\"javascript:shareText\\(('(.*?)'\\))\">";
        Pattern pattern = Pattern.compile(JS_PATTERN);
        Matcher matcher = pattern.matcher(substr);
        while (matcher.find()) {
            String out = matcher.group(1);
            if (out.endsWith("')")) out = out.substring(0, out.length() - 2) + "\n";   // replace ')  with a line break
            if (out.startsWith("'")) out = out.substring(1);        // remove leading '
            out = out.replace("\\n", "\n");                         // replace escaped \n with a line break
            // Pieces from several links are joined in page order, each ending with its own line
            // break; a page without such links yields an empty string.
            result += out;
        }
        return result;
    }

    private HashMap<Integer, String> getDirs() {
        // Built on the first call from whichever connector is current at that moment, then reused
        // for the rest of the activity's life; maps each direction id to its prefix string.
        if (_mapDirs != null) return _mapDirs;

        _mapDirs = new HashMap<Integer, String>();

        final ArrayList<Integer> dirs = _connector.getDirections();
        for (int i = 0; i < dirs.size(); ++i) {
            final int dir = dirs.get(i);
            _mapDirs.put(dir, Slid.PrefixFromDirId(dir));
        }
        return _mapDirs;
    }

    private ArrayList<Integer> getInputLangsList(int forOutputLang) {
        // Collects the distinct source language ids over all of the connector's directions, in
        // first-seen order. Each direction is looked up in the getDirs cache, so a direction
        // absent from that cache is skipped.
        ArrayList<Integer> collection = new ArrayList<>();
        final ArrayList<Integer> dirs = _connector.getDirections();
        for (int i = 0; i < dirs.size(); ++i) {
            final int dir = dirs.get(i);
            if (getDirs().containsKey(dir)) {
                final String srcdir = getDirs().get(dir);
                if (!collection.contains(Slid.GetSource(srcdir).Id())) collection.add(Slid.GetSource(srcdir).Id());
            }
        }
        return collection;
    }

    private void translateText(final String str) {
        final View progress = findViewById(R.id.progress);
        // runOnUiThread runs this at once when already on the UI thread, which is the case when a
        // popup click calls translateText.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress.setVisibility(View.VISIBLE);
            }
        });

        // Translation runs on a plain worker thread; every view change goes back through
        // runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String dir = null;
                String tpl = "General";

                // Defaults are template General, in_lang -1 and out_lang 0. These leave dir null,
                // so the translator gets no direction; a direction is built only when in_lang is
                // at least 0 and out_lang is above 0.
                int in_lang = 0, out_lang = 0;
                try {
                    SharedPreferences prefs = getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);
                    tpl = prefs.getString("PREF_TPL_2", "General");
                    in_lang = prefs.getInt("PREF_IN_LANG", -1);
                    out_lang = prefs.getInt("PREF_OUT_LANG", 0);
                    if (in_lang >= 0 && out_lang > 0)
                        dir = Slid.PrefixFromDirId(Slid.MakeDirId(Slid.FromId(in_lang), Slid.FromId(out_lang)));

                } catch (Exception e) {
                }

                // The connector is fetched again on every call, so the header and later language
                // menus use the connector of the latest translation.
                ClipboardTranslator clipboardTranslator = getClipboardTranslator();
                _connector = clipboardTranslator.getConnector(TextActivityBase.this);
                TranslationCache.clear();
                try {
                    // Tags the request as coming from the context menu before any translation is
                    // done.
                    SourceLogsHandler.setSourceLog(SourceLogs.CONTEXT_MENU);
                    ClipboardTranslateResult ctr = null;
                    String html = "";

                    try {
                        // The offline path is tried first when enabled. A null result or any
                        // exception leaves ctr null, so the online path below runs. An offline
                        // result is used as the page HTML unchanged.
                        if (mHelper.isOfflineDictionaryEnabled()) {
                            String res = _helper.doTranslateOffline(str, in_lang, out_lang);
                            if (res != null) {
                                ctr = new ClipboardTranslateResult(res, dir, true, _helper.getShortTranslation());
                                html = res;
                            }
                        }
                    } catch (Exception e) {
                    }

                    if (ctr == null) {
                        try {
                            // If the online translator throws, the result falls back to the source
                            // text itself with isWord false, so the page shows the original text
                            // instead of nothing.
                            ctr = clipboardTranslator.translate(TextActivityBase.this, dir, str, tpl);
                        } catch (Exception ex) {
                            ctr = new ClipboardTranslateResult(str, dir, false, str);
                        }
                        // Only online or fallback results are turned into HTML here, from the raw
                        // translation and the word flag.
                        html = PMTActivityHelper.getHtml4Translation(
                                TextActivityBase.this, _connector,
                                new WordTranlationResultParser(getResources(), R.array.PartsSpeech), str, ctr.raw_translation, "",
                                ctr.isWord, false);
                    }

                    // This is a static field, so the setting applies to every page
                    // PMTActivityHelper builds afterwards in this process.
                    PMTActivityHelper.LINK_ED_VISIBLE = false;
                    // Copied into finals so the UI runnable can capture them.
                    final ClipboardTranslateResult fctr = ctr;
                    final String ffhtml = html;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.setVisibility(View.GONE);
                            if (fctr != null) {
                                webViewFrame.loadDataWithBaseURL("file:///android_asset/images/", ffhtml, "text/html", "utf-8", null);

                                boolean bnt_srvr_data = false;
                                // A page containing the headerText class already carries its own
                                // direction header; bnt_srvr_data is true only when it does not.
                                if (ffhtml.indexOf("class=\"headerText\"") == -1) bnt_srvr_data = true;

                                View layoutResHeader = findViewById(R.id.layoutResHeader);
                                if (layoutResHeader != null) {
                                    // the separate header is only shown when the result has none of its own
                                    layoutResHeader.setVisibility((bnt_srvr_data) ? View.VISIBLE : View.GONE);

                                    // A supported provider that is unknown or has id promt keeps
                                    // promt_logo.png, bing gives msft_logo.png, and any other
                                    // provider, or a connector without provider support, shows no
                                    // icon. Icon names resolve against the images asset folder
                                    // passed as the base URL.
                                    String icon = "promt_logo.png";
                                    if (_connector.isTranslationProviderSupported()) {
                                        ProviderInfo providerInfo = ProviderInfo.fromId(_connector.getTrProvider());
                                        if (providerInfo != null && !providerInfo.getId().equalsIgnoreCase("promt")) {
                                            if (providerInfo.getId().equalsIgnoreCase("bing")) {
                                                icon = "msft_logo.png";
                                            } else {
                                                icon = "";
                                            }
                                        }
                                    } else {
                                        icon = "";
                                    }

                                    // The title string is translate_title1 when providers are
                                    // supported and translate_title otherwise; both are formatted
                                    // with the two language fragments.
                                    String content = getTransDirectionText(
                                            _connector.getActiveDirection().left,
                                            _connector.getActiveDirection().right,
                                            (_connector.isTranslationProviderSupported()) ? R.string.translate_title1 : R.string.translate_title,
                                            icon);
                                    webViewHeader.loadDataWithBaseURL("file:///android_asset/images/", content, "text/html", "utf-8", null);
                                }

                                //*********************COPY BUTTON************************************
                                ImageButton btnCopy = (ImageButton) findViewById(R.id.btnCopy);
                                // The listener is set again on every translation, so it copies the
                                // text of the latest page.
                                if (btnCopy != null)
                                    btnCopy.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Below API 14 the copy is skipped and only the toast
                                            // is shown.
                                            if (Build.VERSION.SDK_INT >= 14) {
                                                // The clipboard service is stopped before the write
                                                // and started again after it, so the activity's own
                                                // copy is placed while that service is not running.
                                                stopClipboardService();
                                                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                                // Copies only the share text pulled from the page's
                                                // shareText links, not the visible HTML.
                                                ClipData clip = ClipData.newPlainText("label", getCopyAndShareText(ffhtml));
                                                clipboardManager.setPrimaryClip(clip);
                                                startClipboardService();
                                            }
                                            Toast.makeText(TextActivityBase.this, getString(R.string.text_activity_copied), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                            }
                        }
                    });
                } catch (Exception ex) {
                    // Any failure outside the two inner try blocks, such as one while building the
                    // HTML, hides the progress indicator and clears the source text field.
                    Log.d(getClass().getCanonicalName(), ex.toString());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.setVisibility(View.GONE);
                            TextView srcText = (TextView) findViewById(R.id.srcText);
                            srcText.setText("");
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Called from the run button with the original text; the subclass decides how the full
     * application is opened.
     */
    abstract protected void runApplication(String str);

    /**
     * Supplies both the connector stored in _connector and the online translate call used by
     * translateText.
     */
    abstract protected ClipboardTranslator getClipboardTranslator();

    /**
     * Paired with startClipboardService around the clipboard write in the copy button handler.
     */
    abstract protected void stopClipboardService();

    abstract protected void startClipboardService();

    protected String getTransDirectionText(int dirFrom, int dirTo, int strResID, String icon) {
        // Names load on first use; loadNames fills both maps at once.
        if (mTranslateName == null) {
            loadNames();
        }

        // These lists only decide whether each name becomes a link: a side with more than one
        // alternative language gets a javascript:showLangMenu link, otherwise plain span text.
        ArrayList<Integer> tmp_inLang = _connector.getInputLangs(dirTo);
        ArrayList<Integer> tmp_outLang = _connector.getOutputLangs(dirFrom);

        String direction_name = mDirName.get(dirTo);
        // Under a German default locale, either de or de_DE, the target name comes from the
        // optional fourth entry of the language array when that entry is present.
        if (Locale.getDefault().equals(Locale.GERMANY) || Locale.getDefault().equals(Locale.GERMAN)) //locale exceptional case
        {
            if (mTranslateName.get(dirTo)[1] != null) direction_name = mTranslateName.get(dirTo)[1];
        }

        // Drops the alpha byte of an opaque ARGB color: 0xFF336699 becomes ff336699, then 336699,
        // giving the CSS color #336699.
        String headerText = "#" + Integer.toHexString(getResources().getColor(R.color.mainHeadColor)).substring(2);
        String translationText = "#" + Integer.toHexString(getResources().getColor(R.color.translation_fragment_edittext_color)).substring(2);

        final String helpText = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
                + "<html>"
                + "<head>"
                + "<title>Translate</title>"
                + "<style type=\"text/css\">"
                + ".headerText{color: " + headerText + ";font-size: 75%}"
                + ".translationText{color: " + translationText + ";}"
                + "</style>"
                + "</head>"
                + "<body style=\"word-wrap: break-word;\">"
                + "<table width=\"100%\" border=\"0\" cellspacing=\"0\">";

        // The source link passes both RFC prefixes and true for the source side; the target link
        // below passes false. Tapping either one calls the showLangMenu function embedded in the
        // script at the end of the page.
        String lang_in = tmp_inLang.size() > 1 ? String.format("<a \" href=\"" + String.format("javascript:showLangMenu('%s', '%s', true);", Slid.FromId(dirFrom).RFCPrefix(), Slid.FromId(dirTo).RFCPrefix()) + "\">%s</a>", mTranslateName.get(Integer.valueOf(dirFrom))[0]) : String.format("<span>%s</span>", mTranslateName.get(Integer.valueOf(dirFrom))[0]);
        String lang_out = tmp_outLang.size() > 1 ? String.format("<a \" href=\"" + String.format("javascript:showLangMenu('%s', '%s', false);", Slid.FromId(dirFrom).RFCPrefix(), Slid.FromId(dirTo).RFCPrefix()) + "\">%s</a>", direction_name) : String.format("<span>%s</span>", direction_name);

        // strResID must be a format string that takes the source fragment first and the target
        // fragment second.
        String str1 = helpText + "<tr><td colspan=\"4\"><span class=\"headerText\">" + String.format(getString(strResID), lang_in, lang_out) + "</span>";
        // An empty icon name leaves the image out; otherwise the logo is drawn at 72 by 24 pixels
        // after the title.
        if (!icon.isEmpty()) {
            str1 += "<img style=\"vertical-align:middle;\" src=\"" + icon + "\" width=\"72\" height=\"24\"/>";
        }

        str1 += "</td></tr>";

        str1 += "</table>";

        str1 += "<script type=\"text/javascript\" charset=\"utf-8\">";
        // Embeds the JavaScript function that the language links call.
        str1 += PromtJavaScript.getHTMLFunction("showLangMenu(src, trg, isSource)");
        str1 += "</script>";

        str1 += "</body></html>";
        return str1;
    }

    protected void initTracker() {
        // Initializes analytics with the value 3 before onResume reports the screen; subclasses
        // may override this.
        Tracker.init(3, this);
    }

    protected void loadNames() {
        // The check is on mTranslateName, which is assigned first, so both maps are created
        // together and only once.
        if (mTranslateName == null) {
            mTranslateName = new HashMap<Integer, String[]>();
            mDirName = new HashMap<Integer, String>();

            // Langs is a typed array of resource ids. Each id names a string array laid out as
            // numeric id, direction name, translation name, and an optional alternative name.
            TypedArray ta = getResources().obtainTypedArray(com.talsafen.promtservicelib.R.array.Langs);

            for (int i = 0; i < ta.length(); i++) {
                String[] langData;
                int id = ta.getResourceId(i, 0);
                // Entries whose resource id cannot be read come back as 0 and are skipped.
                if (id > 0) {
                    langData = getResources().getStringArray(id);
                    // A later entry with the same numeric id overwrites an earlier one in both
                    // maps.
                    mDirName.put(Integer.parseInt(langData[0]), langData[1]);
                    mTranslateName.put(Integer.parseInt(langData[0]), new String[]{langData[2], langData.length > 3 ? langData[3] : null});
                }
            }
            // The TypedArray has to be recycled once reading is done.
            ta.recycle();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These static switches turn share text on and its icon off for pages built in this
        // process; they have to be set before translateText builds HTML.
        PMTActivityHelper.SHARETEXT_ENABLE = true;
        PMTActivityHelper.SHARETEXT_NOICON = true;

        setContentView(R.layout.text_activity);

        //-initialize Tracker Data
        initTracker();

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarMain);

        // The toolbar becomes the action bar, so getSupportActionBar below returns it.
        setSupportActionBar(toolbar);
        //set color for content in toolbar
        toolbar.setTitleTextColor(getResources().getColor(R.color.tb_title_color));

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowTitleEnabled(true);

        webViewFrame = (WebView) findViewById(R.id.resWebView);
        webViewFrame.getSettings().setJavaScriptEnabled(true);
        // The result frame's bridge is a PromtJavaScript bound to mHelper, while the header below
        // exposes this activity itself, which is how header links reach showLangMenu.
        webViewFrame.addJavascriptInterface(new PromtJavaScript(null, this, mHelper), "jsObj");
        webViewFrame.getSettings().setSupportZoom(false);
        webViewFrame.getSettings().setBuiltInZoomControls(false);
        webViewFrame.setScrollContainer(false);
        webViewFrame.setFocusable(false);
        webViewFrame.setFocusableInTouchMode(false);

        // Created after mHelper exists; translateText uses it for offline lookups.
        _helper = new PMTActivityHelper(mHelper);

        //**********************SETUP HEADER*************************************************
        webViewHeader = (WebView) findViewById(R.id.textResHeader);
        webViewHeader.getSettings().setJavaScriptEnabled(true);
        webViewHeader.addJavascriptInterface(this, "jsObj");
        webViewHeader.getSettings().setSupportZoom(false);
        webViewHeader.getSettings().setBuiltInZoomControls(false);
        webViewHeader.setScrollContainer(false);
        webViewHeader.setFocusable(false);
        webViewHeader.setFocusableInTouchMode(false);

        TextView tv = (TextView) findViewById(R.id.srcText);
        float textSize = tv.getTextSize();
        float metr = getResources().getDisplayMetrics().scaledDensity;
        // Converts the source field's pixel size to scaled units so the result text matches it; 48
        // px at a scaled density of 3.0 gives 16.
        textSize = tv.getTextSize() / metr;

        webViewFrame.getSettings().setDefaultFontSize(Math.round(textSize));

        // disable the context menu for the Web view
        webViewFrame.setLongClickable(false);
        // Consuming the long press here stops the WebView from starting its own long-press
        // handling.
        webViewFrame.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                return true;
            }
        });

        // text passed in by the PROCESS_TEXT intent
        if (getIntent().getAction().equalsIgnoreCase("android.intent.action.PROCESS_TEXT")) {
            // The selected text arrives in EXTRA_PROCESS_TEXT, and translation starts right away.
            final String str = getIntent().getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT).toString();
            translateText(str);
            Button btnRun = (Button) findViewById(R.id.btnRun);
            if (btnRun != null) {
                btnRun.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(TextActivityBase.this, TextActivityBase.class);
                        intent.setAction("android.intent.action.SEND");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, str)
                                .setType("text/plain")
                                .putExtra("com.talsafen.offline.extra.TRANSLATE", 1);
                        // Hands the text to the subclass so it can open the full application.
                        runApplication(str);
                    }
                });
            }
            ImageButton btnClose = (ImageButton) findViewById(R.id.btnClose);
            if (btnClose != null) {
                btnClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the ContextAction screen on every resume, not only when the activity is created.
        Tracker.eventShowScreen(this, Tracker.Screen.ContextAction.name());
    }

    /**
     * Invoked from the header page's JavaScript on a WebView thread, so the work is posted to the
     * UI thread.
     */
    @JavascriptInterface
    public void showLangMenu(final String src, final String trg, final boolean isSource) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // For the source side it lists the input languages that can translate into the
                // current target; for the target side it lists the output languages reachable from
                // the current source. Both prefixes come from the header link that was tapped.
                final ArrayList<Integer> inLangIds = isSource ? _connector.getInputLangs(Slid.FromRFCPrefix(trg).Id()) : _connector.getOutputLangs(Slid.FromRFCPrefix(src).Id());
                final ToolbarSpinnerAdapter adapter = new ToolbarSpinnerAdapter(TextActivityBase.this, R.layout.dir_spinner);

                // Fills the adapter with the language entries; the menu below follows the
                // adapter's order.
                _helper.fillDirectionList(inLangIds, null, -1, adapter);

                WebView v = (isSource) ? webViewHeader : webViewHeader;

                // The popup is anchored to the header view for both sides.
                PopupMenu popup = new PopupMenu(TextActivityBase.this, v);
                Menu menu = popup.getMenu();

                for (int i = 0; i < adapter.getCount(); i++) {
                    SpinnerData data = adapter.getItem(i);
                    // Item ids are adapter positions, which is how the click handler maps a choice
                    // back to its SpinnerData entry.
                    menu.add(Menu.NONE, i, i, data.spinnerText);
                }

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int id = item.getItemId();
                        SpinnerData data = adapter.getItem(id);
                        SharedPreferences prefs = getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);
                        // commit writes synchronously, so the translateText call below already
                        // reads the new language from preferences.
                        prefs.edit().putInt(isSource ? "PREF_IN_LANG" : "PREF_OUT_LANG", Integer.valueOf(data.value)).commit();

                        // Only a PROCESS_TEXT launch has text to translate again.
                        if (getIntent().getAction().equalsIgnoreCase("android.intent.action.PROCESS_TEXT")) {
                            final String str = getIntent().getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT).toString();
                            translateText(str);
                        }

                        return false;
                    }
                });
                popup.show();
            }
        });
    }
}
