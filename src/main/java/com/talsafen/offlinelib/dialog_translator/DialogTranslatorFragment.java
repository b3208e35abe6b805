/*
 * Runs a two-person conversation translator: each side has a language, speaks or types a phrase,
 * and the phrase is translated from that side's language into the other's. Setup waits for
 * initConnector, which builds the connector off the UI thread and then runs the wiring of views
 * and listeners on the UI thread. The current pair lives in the tags of _tvSrc and _tvTrg, written
 * by setActiveDirection and read by getFirstLangID and getSecondLangID. runTranslationTask
 * translates in the background, then adds the result to the stored dialog cache and the history
 * and may speak it. Languages, topic and input modes are kept in one preference file, and two
 * auto-translate flags are set to false during direction and topic changes and restored
 * afterwards.
 */
package com.talsafen.offlinelib.dialog_translator;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.talsafen.analytics.Tracker;
import com.talsafen.offlinelib.BaseFragment;
import com.talsafen.offlinelib.PMTProjActivityBase;
import com.talsafen.offlinelib.R;
import com.talsafen.offlinelib.SpeechDialog;
import com.talsafen.offlinelib.ToolbarSpinnerAdapter;
import com.talsafen.promtservicelib.History;
import com.talsafen.promtservicelib.HistoryElement;
import com.talsafen.promtservicelib.IForvoConnector;
import com.talsafen.promtservicelib.IOfflineDictionary;
import com.talsafen.promtservicelib.IPromtActivityHelperCallback;
import com.talsafen.promtservicelib.IPromtConnector;
import com.talsafen.promtservicelib.IPromtServiceListener;
import com.talsafen.promtservicelib.PMTActivityHelper;
import com.talsafen.promtservicelib.PMTNetUtils;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.Pair;
import com.talsafen.promtservicelib.PromtServiceException;
import com.talsafen.promtservicelib.Slid;
import com.talsafen.promtservicelib.SpinnerData;
import com.talsafen.promtservicelib.WordInfo;
import com.talsafen.promtservicelib.WordTranlationResultParser;
import com.talsafen.promtservicelib.sourcelogs.SourceLogs;
import com.talsafen.promtservicelib.sourcelogs.SourceLogsHandler;
import com.talsafen.tts.PromtTTS;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fragment holding the conversation list, both language pickers, the shared text input pane and
 * the topic spinner shown in the action bar.
 */
public class DialogTranslatorFragment extends BaseFragment {

    /**
     * Topic spinner inside the custom action bar view; it is created by updateActionBar and handed
     * to the helper through getTplCtrl.
     */
    private Spinner mTopicSpinner;

    /**
     * Holds the topic entries shown in mTopicSpinner; fillTopics clears and refills it for the
     * current language pair.
     */
    private ToolbarSpinnerAdapter mLangSpinnerAdapter;

    /**
     * Request codes matched in onActivityResult: the first two select the speaking side for
     * recognizer results, and the third is the target code given to SpeechDialog.
     */
    protected int VOICE_RECOGNITION_REQUEST_CODE_SRC = 991;
    protected int VOICE_RECOGNITION_REQUEST_CODE_TRG = 992;
    protected int SPEECH_DLG_RESULT = 993;

    /**
     * Lazily built map from direction id to its prefix, filled by getDirs; updateDirs sets it to
     * null so it is rebuilt.
     */
    HashMap<Integer, String> _mapDirs;

    /**
     * Persisted conversation; loaded in onViewCreated, and its array backs _adapter, so every add
     * or clear must be followed by notifyDataSetChanged.
     */
    DialogTranslatorCache _cache;

    /**
     * Language labels whose tags hold the first and second language ids as Integer;
     * setActiveDirection must set the tags before any getFirstLangID or getSecondLangID call.
     */
    protected TextView _tvSrc;
    protected TextView _tvTrg;

    DTAdapter _adapter;

    ListView _lvContent;

    /**
     * Microphone buttons; setActiveDirection hides each one when its language has no speech
     * recognition.
     */
    View _viewMicSrc;
    View _viewMicTrg;

    SpeechRecognizer _speechRecognizer;

    /**
     * Lists of languages the two sides may choose, filled by _helper.fillDirectionList and read by
     * the language menus and by getLangName(int, adapter).
     */
    ToolbarSpinnerAdapter adapterSrc;
    ToolbarSpinnerAdapter adapterTrg;

    /**
     * Created on first use under connectorLock by _helperCB.getConnector.
     */
    IPromtConnector _connector = null;
    protected PMTActivityHelper _helper;

    private boolean isSmallScreen = false;

    ArrayList<HashMap<String, Object>> _content;
    private View _viewRoot;

    /**
     * Callback through which PMTActivityHelper reaches this fragment's spinners, context,
     * resources and connector; many of its other methods do nothing or return null or false.
     */
    protected IPromtActivityHelperCallback _helperCB = new IPromtActivityHelperCallback() {

        // Reads the saved input language, falling back to defLang when the key is absent.
        private int loadInLangToPref(int defLang) {
            return getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE).getInt("PREF_IN_LANG", defLang);
        }

        private int loadOutLangToPref(int defLang) {
            return getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE).getInt("PREF_OUT_LANG", defLang);
        }

        // commit writes synchronously, unlike the apply used for the input-mode keys.
        private void saveInLangToPref(int lang) {
            getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE).edit().putInt("PREF_IN_LANG", lang).commit();
        }

        private void saveOutLangToPref(int lang) {
            getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE).edit().putInt("PREF_OUT_LANG", lang).commit();
        }

        @Override
        public Spinner getInDirCtrl() {
            return spinnerInDir;
        }

        @Override
        public Spinner getOutDirCtrl() {
            return spinnerOutDir;
        }

        @Override
        public Spinner getTplCtrl() {
            return mTopicSpinner;
        }

        @Override
        public Context getContext() {
            return getActivity();
        }

        @Override
        public Resources getResources() { return getActivity().getResources(); }

        @Override
        public void onInitApp() {

        }

        @Override
        public void onAppConnected() {

        }

        // Creates the connector at most once even when the background thread from initConnector
        // and the UI thread both call in; if creation throws, null is returned and nothing is
        // stored, so the next call tries again.
        @Override
        public IPromtConnector getConnector() {
            synchronized (connectorLock) {
                if (_connector == null) {
                    try {
                        _connector = createConnector();
                        // The listener is attached right after creation, so every connector this
                        // fragment uses carries _psListener.
                        _connector.setListner(_psListener);
                    } catch (Exception e) {
                        return null;
                    }
                }
                return _connector;
            }
        }

        @Override
        public PromtTTS getTTS(Activity activity, TextToSpeech.OnInitListener listener) {
            return getActivityTTs(activity, listener);
        }

        @Override
        public String getSource() {
            return null;
        }

        @Override
        public void setVisibleLinkEDToResult(boolean visible) {

        }

        @Override
        public void onTranslateResult(String srcText, String trgText, boolean flag0, boolean flag1, boolean flag2) {

        }

        @Override
        public void alertEconomyTrafficDialogTwo(Context context, int id, Runnable action) {

        }

        @Override
        public void showOfflineDictionarySettings() {

        }

        @Override
        public boolean isOfflineDictionaryEnabled() {
            return false;
        }

        @Override
        public String getTplCode() { return null; }

        @Override
        public void onUpdateSourceText(String text) {

        }

        @Override
        public void showPhraseBookItem(int id, String source, String target) {

        }

        @Override
        public boolean isOfflineDictionaryInstalled() {
            return false;
        }

        @Override
        public IForvoConnector getForvoConnector() {
            return null;
        }

        @Override
        public void showLoginAndPasswordDialog(String message) {

        }

        @Override
        public Object getOfflineDictionarySync() {
            return null;
        }

        @Override
        public IOfflineDictionary getOfflineDictionary() {
            return null;
        }

        @Override
        public SharedPreferences getPerferences() {
            return null;
        }

        @Override
        public Pair<String, String> getAuthData() {
            return null;
        }

        @Override
        public void showServerConnectionDialog(String message) {

        }

        @Override
        public void onChangeAuthData(String login, String password) {

        }

        @Override
        public boolean isOfflineDictionaryExists(int srcLang, int trgLang) {
            return false;
        }

        @Override
        public boolean isOfflineDictionaryAllowed() {
            return false;
        }

        @Override
        public void showAlert(String message) {

        }

        // Returns the fragment's own activity, which can be null while the fragment is detached.
        @Override
        public Activity getActivity() {
            return DialogTranslatorFragment.this.getActivity();
        }

    };

    /**
     * Service listener attached to the connector; each of its callbacks is a no-op or returns
     * null.
     */
    IPromtServiceListener _psListener = new IPromtServiceListener() {
        @Override
        public PMTActivityHelper getHelper() {
            return null;
        }

        @Override
        public void setRTLGravity(boolean b) {

        }

        @Override
        public void onChangedServiceData() {

        }

        @Override
        public void onChangeDirection() {

        }
    };

    /**
     * Mode chooser popup from popupWindowsort; a new call dismisses the old popup and replaces it.
     */
    PopupWindow popupWindow;

    /**
     * Factory method creating a new instance of this fragment.
     * @param context Activity.
     * @return A new instance of fragment DialogTranslatorFragment.
     */
    public static DialogTranslatorFragment newInstance(Context context) {
        DialogTranslatorFragment fragment = new DialogTranslatorFragment();
        return fragment;
    }

    /**
     * Only inflates; views are wired later in onViewCreated, after the connector exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.dialog_translator, container, false);
    }

    /**
     * The host activity must be a PMTProjActivityBase, or this cast throws ClassCastException; the
     * same holds for the other activity casts below.
     */
    protected void hideAd() {
        ((PMTProjActivityBase)getActivity()).hideAd();
    }

    protected void showAd() {
        ((PMTProjActivityBase)getActivity()).showAd();
    }

    /**
     * Brings the ad back, which onViewCreated and onResume hid while this screen was showing.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        showAd();
    }

    ToolbarSpinnerAdapter createTopicsSpinnerAdapter() {
        return new ToolbarSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item);
    }

    /**
     * Delegates to the host activity; a PromtServiceException thrown here is caught in
     * _helperCB.getConnector.
     */
    protected IPromtConnector createConnector() throws PromtServiceException {
        return ((PMTProjActivityBase) getActivity()).createConnector();
    }

    /**
     * Guards the lazy creation of _connector against the worker thread started in initConnector
     * and UI-thread callers.
     */
    Object connectorLock = new Object();

    /**
     * Wires the screen only after the connector is ready: the runnable passed to initConnector
     * runs on the UI thread once getConn has returned, so before that every field it sets is still
     * null.
     */
    @Override
    @SuppressLint("NewApi")
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initConnector(new Runnable() {
            public void run() {
                // Resize mode makes the window shrink when the soft keyboard opens, so the input
                // pane stays visible above it.
                getActivity().getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                isSmallScreen = getResources().getBoolean(R.bool.smallScreen);

                final View rootView = view;

                setHasOptionsMenu(true);

                mLangSpinnerAdapter = createTopicsSpinnerAdapter();

                _viewMicSrc = view.findViewById(R.id.micSrc);
                _viewMicTrg = view.findViewById(R.id.micTrg);

                // The helper must exist before fillDirs and fillTopics, which both call it.
                _helper = new PMTActivityHelper(_helperCB);
                _viewRoot = view;

                // Action bar, language pickers and topics are set up only when the fragment is
                // visible. updateActionBar creates mTopicSpinner, fillDirs sets the language tags
                // and uses the mic views found above, and fillTopics needs those tags, so this
                // order matters.
                if (getUserVisibleHint()) {
                    updateActionBar(true);
                    fillDirs(view);
                    fillTopics();
                }

                // The cache must be loaded before the adapter and updateHelp read it.
                _cache = DialogTranslatorCache.load(getContext());

                _lvContent = (ListView)view.findViewById(R.id.listContent);
                // The adapter gets the cache's own array, so changes to _cache appear once
                // notifyDataSetChanged is called.
                _adapter = new DTAdapter(getActivity(), getContext(), getConn(), _cache.getArray());
                _lvContent.setAdapter(_adapter);

                // The help view is visible only while the conversation is empty.
                helpView = view.findViewById(R.id.helpView);
                updateHelp();

                setColors(view);

                // Set listeners
                _viewMicSrc .setOnClickListener(new View.OnClickListener() {
                    // Checks run in order: language data version for the first→second direction,
                    // network when the connector translates online, closing the input pane, then
                    // microphone permission. Any failure stops before the speech dialog opens.
                    public void onClick(final View v) {

                        if (!checkDirVersion( getFirstLangID(), getSecondLangID() ))
                            return;

                        // Offline translation needs no network; online translation without a
                        // connection only shows a message.
                        if (!getConn().isTranslateOffline() && !PMTNetUtils.isNetworkConnected(getContext())) {
                            showNoNetworkMsg();
                            return;
                        }
                        hideInputPane(view);

                        // When this returns false the dialog is not opened here;
                        // onRequestPermissionsResult with MY_PERMISSIONS_MIC_0 records the request
                        // so that onResume can open it.
                        if (!SpeechDialog.checkDynamicPermissions(DialogTranslatorFragment.this, MY_PERMISSIONS_MIC_0))
                            return;

                        showSpeechDlg(getFirstLangID(), R.color.dialog_translator_0);
                    }
                } );
                _viewMicTrg .setOnClickListener(new View.OnClickListener() {
                    // Same checks for the second speaker, with the direction reversed to
                    // second→first and the dialog tinted in the second speaker's color.
                    public void onClick(final View v) {
                        if (!checkDirVersion( getSecondLangID(), getFirstLangID()))
                            return;

                        if (!getConn().isTranslateOffline() && !PMTNetUtils.isNetworkConnected(getContext())) {
                            showNoNetworkMsg();
                            return;
                        }
                        hideInputPane(view);
                        updateHelp();
                        if (!SpeechDialog.checkDynamicPermissions(DialogTranslatorFragment.this, MY_PERMISSIONS_MIC_1))
                            return;

                        showSpeechDlg(getSecondLangID(), R.color.dialog_translator_1);
                    }
                });

                // The typing button for the first speaker checks only the data version, then opens
                // the pane tagged First; the help text is hidden while the pane is open.
                keyboardSrc =  view.findViewById(R.id.keyboardSrc);
                keyboardSrc.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        if (!checkDirVersion( getFirstLangID(), getSecondLangID() ))
                            return;
                        showInputPane(view, DTItemType.First);
                        helpView.setVisibility(View.GONE);
                    }
                });
                // Returning true consumes the long press, so nothing else handles it.
                keyboardSrc.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return true;
                    }
                });
                keyboardTrg =  view.findViewById(R.id.keyboardTrg);
                // The typing button for the second speaker also checks the network before opening
                // the pane tagged Second.
                keyboardTrg.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        if (!checkDirVersion( getSecondLangID(), getFirstLangID()))
                            return;
                        if (!getConn().isTranslateOffline() && !PMTNetUtils.isNetworkConnected(getContext())) {
                            showNoNetworkMsg();
                            return;
                        }
                        showInputPane(view, DTItemType.Second);
                        helpView.setVisibility(View.GONE);
                    }
                });
                keyboardTrg.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return true;
                    }
                });

                // Closing the pane brings the help back if the conversation is still empty.
                view.findViewById(R.id.closeInputPane).setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        hideInputPane(view);
                        updateHelp();
                    }
                });

                // Swaps the two languages. With first A and second B, the source label gets B's
                // code, the tags become B→A, the target label gets A's code, and the topics are
                // reloaded for the new pair. firstID and secondID are read before the swap, so the
                // later lines still see the old values.
                view.findViewById(R.id.logo).setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        int firstID = getFirstLangID();
                        int secondID = getSecondLangID();
                        _tvSrc.setText(getLangName(secondID, adapterSrc));
                        setActiveDirection(secondID, firstID);
                        _tvTrg.setText(getLangName(firstID, adapterTrg));
                        fillTopics();
                    }
                });

                // The pane's tag, set by showInputPane, tells which side typed the text; the pane
                // is hidden before the translation starts.
                FloatingActionButton fbOk = (FloatingActionButton)rootView.findViewById(R.id.ok);
                fbOk.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        DTItemType itemType = (DTItemType)view.findViewById(R.id.inputPane).getTag();
                        EditText et = (EditText)view.findViewById(R.id.editSrc);

                        hideInputPane(view);
                        SourceLogsHandler.setSourceLog(SourceLogs.DIALOG_TEXT);
                        runTranslationTask(et.getText().toString(), itemType);
                    }
                });

                // Treats Enter typed in the input field as submit, doing the same work as the OK
                // button.
                EditText et = (EditText)rootView.findViewById(R.id.editSrc);
                et.addTextChangedListener(new TextWatcher() {
                    // Position of a newline just typed, or -1 when none is pending.
                    int _iEnterPos = -1;

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Reacts only to a one-character change that is a newline. Typing "hi" and
                        // then Enter gives start 2 and count 1, so _iEnterPos becomes 2; pasted
                        // text with line breaks (count above 1) is left alone.
                        if (count != 1 || s.charAt(start) != '\n') {
                            return;
                        }
                        _iEnterPos = start;
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // _iEnterPos is reset before delete because delete calls this watcher
                        // again; without the reset, the nested afterTextChanged would delete a
                        // second character.
                        if (_iEnterPos != -1) {
                            int iPos = _iEnterPos;
                            _iEnterPos = -1;
                            s = s.delete(iPos, iPos + 1);

                            // The text read here no longer has the newline, which was removed
                            // above.
                            DTItemType itemType = (DTItemType) view.findViewById(R.id.inputPane).getTag();
                            EditText et = (EditText) view.findViewById(R.id.editSrc);

                            hideInputPane(view);
                            SourceLogsHandler.setSourceLog(SourceLogs.DIALOG_TEXT);
                            runTranslationTask(et.getText().toString(), itemType);
                        }

                        // Runs on every change, including the nested one from delete, so the OK
                        // button is shown only while the field has text.
                        view.findViewById(R.id.ok).setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                    }
                });

                hideAd();
            }
        });
    }

    /**
     * Tints each speaker's controls with that speaker's color using a MULTIPLY filter. Each
     * ImageView lookup is null-checked, so a layout may lack any of them, but the langSrc and
     * langTrg labels must exist.
     */
    private void setColors(View view) {
        PorterDuffColorFilter cf = new PorterDuffColorFilter(getResources().getColor(R.color.dialog_translator_0), PorterDuff.Mode.MULTIPLY);
        ImageView im = (ImageView)view.findViewById(R.id.micSrc);
        if (im != null)
            im.setColorFilter(cf);
        im = (ImageView)view.findViewById(R.id.keyboardSrc);
        if (im != null)
            im.setColorFilter(cf);
        im = (ImageView)view.findViewById(R.id.langSrcButton);
        if (im != null)
            im.setColorFilter(cf);
        cf = new PorterDuffColorFilter(getResources().getColor(R.color.dialog_translator_1), PorterDuff.Mode.MULTIPLY);
        im = (ImageView)view.findViewById(R.id.micTrg);
        if (im != null)
            im.setColorFilter(cf);
        im = (ImageView)view.findViewById(R.id.langTrgButton);
        if (im != null)
            im.setColorFilter(cf);
        im = (ImageView)view.findViewById(R.id.keyboardTrg);
        if (im != null)
            im.setColorFilter(cf);

        ((TextView)view.findViewById(R.id.langSrc)).setTextColor(getResources().getColor(R.color.dialog_translator_0));
        ((TextView)view.findViewById(R.id.langTrg)).setTextColor(ContextCompat.getColor(getContext(), R.color.dialog_translator_1));
    }

    /**
     * Permission request codes that record which speaker asked for the microphone.
     */
    static public final int MY_PERMISSIONS_MIC_0 = 10010;
    static public final int MY_PERMISSIONS_MIC_1 = 10011;

    /**
     * When permission is granted, the dialog is not opened here; the language, color and a flag
     * are stored, and onResume opens the dialog and clears the flag. When permission is denied and
     * the system will no longer show a rationale, as after a permanent refusal, an explanation
     * dialog is shown instead.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if ((requestCode == MY_PERMISSIONS_MIC_0) || (requestCode == MY_PERMISSIONS_MIC_1)) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                _showSpeechDlg_langId = requestCode == MY_PERMISSIONS_MIC_0 ? getFirstLangID() : getSecondLangID();
                _showSpeechDlg_color = requestCode == MY_PERMISSIONS_MIC_0 ? R.color.dialog_translator_0 : R.color.dialog_translator_1;
                _showSpeechDlg = true;
            } else if (permissions.length > 0 && !androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {
                PMTProjActivityBase.showNoPermissionDialog(getActivity(), getString(R.string.no_permission_mic), 10008, null);
            }
        }
    }

    /**
     * Returns the language's name written in that same language, using its locale for both the
     * lookup and the display.
     */
    protected String getLangName(int langId) {
        Slid l = Slid.FromId(langId);

        return l.Locale().getDisplayLanguage(l.Locale());
    }

    /**
     * Returns the upper-case RFC prefix, with both Chinese variants shown as "ZH". With
     * addfullname the native name is added in front with its first letter capitalized in its own
     * locale: a display name "español" with prefix "es" gives "Español (ES)".
     */
    private String getLangName(int langId, boolean addfullname) {
        Slid l = Slid.FromId(langId);
        String nam = l.RFCPrefix().toUpperCase();

        if (Slid.TChinese == l || Slid.Chinese == l)
            nam = "ZH";

        if (addfullname) {
            String n;
            n = l.Locale().getDisplayLanguage(l.Locale());

            if (n != null && !n.isEmpty()) {
                n = n.substring(0, 1).toUpperCase(l.Locale()) + n.substring(1);

            }

            return String.format("%s (%s)", n, nam);
        }

        return nam;
    }

    // Short language name, or an empty string if the adapter doesn't contain the language
    private String getLangName(int langId, ToolbarSpinnerAdapter adapter) {
        // Each item's value must parse as an int, or parseInt throws NumberFormatException.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (Integer.parseInt(adapter.getItem(i).value) == langId)
                return getLangName(langId, false);
        }

        return "";
    }

    /**
     * Exposed to the helper through getInDirCtrl and getOutDirCtrl.
     */
    Spinner spinnerInDir;
    Spinner spinnerOutDir;

    /**
     * Persists the pair, stores it in the label tags, tells the activity and the connector with
     * the auto-translate flags set to false, then shows or hides each mic button. INVISIBLE keeps
     * the button's space, so the layout does not move.
     */
    protected void setActiveDirection(int inLang, int outLang) {
        SharedPreferences prefs = getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);
        prefs.edit().putInt("PREF_IN_LANG", inLang).commit();
        prefs.edit().putInt("PREF_OUT_LANG", outLang).commit();

        // The tags must change before setParentActiveDirection runs, because that method reads the
        // tags and not its arguments.
        _tvSrc.setTag(inLang);
        _tvTrg.setTag(outLang);

        // Current values are saved so the finally block can restore them; lang-changed defaults to
        // false and topic-changed defaults to true.
        boolean bChangeLang  = getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE).getBoolean("PREF_AUTO_TR_LANG_CHANGED", false);
        boolean bChangeTopic = getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE).getBoolean("PREF_AUTO_TR_TPL_CHANGED", true);

        // Both flags are false only while the activity and connector are updated, and finally
        // restores them even if either call throws.
        try {
            getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE).edit().putBoolean("PREF_AUTO_TR_LANG_CHANGED", false).commit();
            getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE).edit().putBoolean("PREF_AUTO_TR_TPL_CHANGED", false).commit();

            setParentActiveDirection(inLang, outLang);
            getConn().setActiveDirection(inLang, outLang, false);
        } finally {
            getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE).edit().putBoolean("PREF_AUTO_TR_LANG_CHANGED", bChangeLang).commit();
            getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE).edit().putBoolean("PREF_AUTO_TR_TPL_CHANGED", bChangeTopic).commit();
        }

        _viewMicSrc.setVisibility(isEnableRecognize(Slid.FromId(inLang)) ? View.VISIBLE :  View.INVISIBLE);
        _viewMicTrg.setVisibility(isEnableRecognize(Slid.FromId(outLang)) ? View.VISIBLE :  View.INVISIBLE);
    }

    /**
     * Returns true when the connector accepts the language data for this direction. Otherwise it
     * posts a toast to the UI thread, so it can be called from any thread, and returns false.
     */
    boolean checkDirVersion(final int inLang, final int outLang) {
        if (getConn().checkDirVersion(inLang, outLang)) {
            return true;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), getString(R.string.err_need_update_langdata), Toast.LENGTH_LONG).show();
            }
        });
        return false;
    }

    /**
     * Ignores both parameters and passes the current tag ids to the activity.
     */
    protected void setParentActiveDirection(int inLang, int outLang) {
        ((PMTProjActivityBase)getActivity()).setActiveDirection(getFirstLangID(), getSecondLangID());
    }

    /**
     * Shows a small chooser below the anchor for switching one side between keyboard and mic
     * input. Offsets are in pixels: -250 lifts the popup above the anchor, and the Second side is
     * also shifted 50 to the left.
     */
    public void popupWindowsort(View view, DTItemType type) {
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.dialog_translator_popup, null);

        popupView.findViewById(R.id.modeKeyboard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setModeKeyboard(type);
                // The field is read at click time, since a later call may have replaced or cleared
                // the popup.
                PopupWindow win = popupWindow;
                if (win != null)
                    win.dismiss();
            }
        });
        popupView.findViewById(R.id.modeMic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setModeMic(type);
                PopupWindow win = popupWindow;
                if (win != null)
                    win.dismiss();
            }
        });
        popupWindow =
                new PopupWindow(
                        popupView,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable together with outside-touchable and focusable lets a tap outside
        // close the popup.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        if (DTItemType.First == type)
            popupWindow.showAsDropDown(view, 0, -250);
        else
            popupWindow.showAsDropDown(view, -50, -250);
    }

    /**
     * Stores mode 1 (keyboard) for the side and shows the keyboard icon on that side's button.
     */
    private void setModeKeyboard(DTItemType type) {
        ImageView kb = (type == DTItemType.First) ? (ImageView)keyboardSrc : (ImageView)keyboardTrg;
        if (type == DTItemType.First) {
            setInputMode0(1);
        }
        else {
            setInputMode1(1);
        }
        kb.setImageResource(R.drawable.ic_dialog_keyboard);
    }

    /**
     * Stores mode 0 (mic), which is also the default of the getters, and shows the voice icon.
     */
    private void setModeMic(DTItemType type) {
        ImageView kb = (type == DTItemType.First) ? (ImageView)keyboardSrc : (ImageView)keyboardTrg;
        if (type == DTItemType.First) {
            setInputMode0(0);
        }
        else {
            setInputMode1(0);
        }
        kb.setImageResource(R.drawable.ic_dialog_voice);
    }

    /**
     * Input mode per side, kept under the application context's preferences; the setters use
     * apply, which writes asynchronously.
     */
    private int getInputMode0() {
        return getActivity().getApplicationContext()
                .getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE)
                .getInt("DialogInpMode0", 0);
    }

    private void setInputMode0(int val) {
        getActivity().getApplicationContext()
                .getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE)
                .edit()
                .putInt("DialogInpMode0", val)
                .apply();
    }

    private int getInputMode1() {
        return getActivity().getApplicationContext()
                .getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE)
                .getInt("DialogInpMode1", 0);
    }

    private void setInputMode1(int val) {
        getActivity().getApplicationContext()
                .getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE)
                .edit()
                .putInt("DialogInpMode1", val)
                .apply();
    }

    /**
     * Typing buttons found in onViewCreated; setModeKeyboard and setModeMic cast them to
     * ImageView.
     */
    private View helpView;
    private View keyboardSrc;
    private View keyboardTrg;

    /**
     * Opens the shared input pane for one side and tags it with that side; the OK button and the
     * Enter handler read the tag to pick the direction. The field is cleared, the keyboard is
     * requested only if the field takes focus, and the bubble background and tail are switched to
     * that side.
     */
    private void showInputPane(View view, DTItemType type) {
        View vIP = view.findViewById(R.id.inputPane);
        vIP.setVisibility(View.VISIBLE);
        vIP.setTag(type);
        EditText et = (EditText)vIP.findViewById(R.id.editSrc);
        et.setText("");
        if (et.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
        }
        vIP.findViewById(R.id.paneContent).setBackgroundDrawable(
                getResources().getDrawable(type == DTItemType.First ? R.drawable.shape_dialog_translator_0 : R.drawable.shape_dialog_translator_1));
        int id1 = type == DTItemType.First ? R.id.ballonTail0 : R.id.ballonTail1;

        int id2 = type == DTItemType.First ? R.id.ballonTail1 : R.id.ballonTail0;

        vIP.findViewById(id1).setVisibility(View.VISIBLE);
        vIP.findViewById(id2).setVisibility(View.GONE);

        FloatingActionButton fbOk = (FloatingActionButton)view.findViewById(R.id.ok);
        fbOk.setBackgroundTintList(
                ColorStateList.valueOf(ContextCompat.getColor(getContext(), type == DTItemType.First ? R.color.dialog_translator_0 : R.color.dialog_translator_1)));
        // The OK button starts hidden; the TextWatcher shows it once text is typed.
        fbOk.setVisibility(View.GONE);
    }

    /**
     * Hides the keyboard for whichever view has focus, if any, then hides the pane; the pane's tag
     * is left as it was.
     */
    private void hideInputPane(View view) {

        View currentView = getActivity().getCurrentFocus();
        if (currentView != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
        }

        View vIP = view.findViewById(R.id.inputPane);
        vIP.setVisibility(View.GONE);
    }

    /**
     * Reloads the topics for the current pair, preselecting the saved PREF_TPL_2 value (empty
     * string if none). The topic-changed flag is false during the fill and is restored in finally.
     */
    public void fillTopics() {
        mLangSpinnerAdapter.clear();

        boolean bChangeTopic = getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE).getBoolean("PREF_AUTO_TR_TPL_CHANGED", true);

        try {
            getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE).edit().putBoolean("PREF_AUTO_TR_TPL_CHANGED", false).commit();

            _helper.fillTeplateList(getFirstLangID(), getSecondLangID(), loadTplPref(""), mLangSpinnerAdapter);
        } finally {
            getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE).edit().putBoolean("PREF_AUTO_TR_TPL_CHANGED", bChangeTopic).commit();
        }

        updateSpinnerAppereance();
    }

    private int loadInLangToPref(int defLang) {
        SharedPreferences prefs = getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);
        return prefs.getInt("PREF_IN_LANG", defLang);
    }

    private int loadOutLangToPref(int defLang) {
        SharedPreferences prefs = getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);
        return prefs.getInt("PREF_OUT_LANG", defLang);
    }

    /**
     * Saved topic value, written by the topic spinner's selection handler.
     */
    private String loadTplPref(String defVal) {
        SharedPreferences prefs = getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);
        return prefs.getString("PREF_TPL_2", defVal);
    }

    /**
     * Builds both language lists and sets the starting pair, then wires the labels and optional
     * buttons to the language menus.
     */
    private void fillDirs(View view) {

        ArrayList<Integer> arrInLangs = getInputLangsList(0);

        int dwLID = PMTUtils.getLocaleLang();
        // Both branches give English's id, so inDefLid is English before a saved input language
        // replaces it.
        int inDefLid = (dwLID == Slid.English.Id()) ? dwLID : Slid.English.Id();
        int outDefLid = -1;

        _tvSrc = (TextView)view.findViewById(R.id.langSrc);
        _tvTrg = (TextView)view.findViewById(R.id.langTrg);

        adapterSrc = new ToolbarSpinnerAdapter(getActivity(), R.layout.dir_spinner);
        adapterTrg = new ToolbarSpinnerAdapter(getActivity(), R.layout.dir_spinner);

        inDefLid = loadInLangToPref(inDefLid);

        // fillDirectionList returns the chosen language id; when it returns -1 nothing in the
        // block runs, so the tags and labels are not set here.
        int inDir = _helper.fillDirectionList(arrInLangs, null, inDefLid, adapterSrc);

        if (-1 != inDir) {
            outDefLid = loadOutLangToPref(outDefLid);

            // The target side uses the same list as the source side, languages that have
            // directions both ways; outDefLid stays -1 when no target language was saved.
            ArrayList<Integer> arrOutLangs = getInputLangsList(0);

            int outDir = _helper.fillDirectionList(arrOutLangs, null, outDefLid, adapterTrg);
            setActiveDirection(inDir, outDir);

            _tvSrc.setText(getLangName(inDir, adapterSrc));
            _tvTrg.setText(getLangName(outDir, adapterTrg));
        }

        _tvSrc.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                onClickSrc(v);
            }
        });

        _tvTrg.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                onClickTrg(v);
            }
        });

        View srcButton = view.findViewById(R.id.langSrcButton);
        if (srcButton != null)
            srcButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    onClickSrc(v);
                }
            });

        View trgButton = view.findViewById(R.id.langTrgButton);
        if (trgButton != null)
            trgButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    onClickTrg(v);
                }
            });

    }

    /**
     * Adds one menu item per adapter entry, with the language id as item id and "Name (CODE)" as
     * title, so the click handlers get the language from getItemId.
     */
    private void fillLangMenu(Menu m, ToolbarSpinnerAdapter adapter) {
        String s;

        for (int i = 0; i < adapter.getCount(); i++) {
            s = getLangName(Integer.parseInt(adapter.getItem(i).value), true);

            m.add(0, Integer.parseInt(adapter.getItem(i).value), 0, s);
        }
    }

    // Greys out languages that have no direction paired with withId
    private void colorLangMenu(Menu m, int withId, boolean isFirstLang) {
        // For the source menu each language is tested as source against withId; for the target
        // menu withId is the source. The language equal to withId is never greyed, and greyed
        // items can still be picked.
        int tlid;
        for (int i = 0; i < m.size(); i++) {
            MenuItem mi = m.getItem(i);

            tlid = mi.getItemId();

            boolean e = isFirstLang ? isDirExist(tlid, withId) : isDirExist(withId, tlid);

            if (withId == mi.getItemId())
                e = true;

            if (!e) {
                SpannableString s = new SpannableString(mi.getTitle());
                s.setSpan(new ForegroundColorSpan(Color.GRAY), 0, s.length(), 0);
                mi.setTitle(s);
            }
        }
    }

    /**
     * Source language menu. On a pick the target stays as it is unless it equals the pick, in
     * which case the old first language becomes the target: with first A and second B, picking B
     * gives B→A. If the pair has no direction, the target becomes the pick's first output
     * language, or stays unchanged when there are none.
     */
    private void onClickSrc(View v) {
        PopupMenu pm = new PopupMenu(getActivity(), v);

        MenuInflater inflater = pm.getMenuInflater();

        inflater.inflate(R.menu.lang_menu, pm.getMenu());

        fillLangMenu(pm.getMenu(), adapterSrc);
        colorLangMenu(pm.getMenu(), getSecondLangID(), true);

        pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                int tSrcLid;

                tSrcLid = item.getItemId();

                int tTrgID = getSecondLangID();

                if (tSrcLid == getSecondLangID())
                    tTrgID = getFirstLangID();

                if (!isDirExist(tSrcLid, tTrgID)) {
                    ArrayList<Integer> outLangsLst = getConn().getOutputLangs(tSrcLid);

                    if (outLangsLst.size() > 0)
                        tTrgID = outLangsLst.get(0).intValue();
                }

                _tvSrc.setText(getLangName(tSrcLid, adapterSrc));

                ArrayList<Integer> arrInLangs = getInputLangsList(0);

                // fillDirectionList may return a different target than requested; its result is
                // the one applied.
                tTrgID = _helper.fillDirectionList(arrInLangs, null, tTrgID, adapterTrg);

                setActiveDirection(tSrcLid, tTrgID);

                // Reads the second id from the tag just written by setActiveDirection.
                _tvTrg.setText(getLangName(getSecondLangID(), adapterTrg));

                fillTopics();

                return true;
            }
        });
        pm.show();

    }

    /**
     * Target language menu. adapterTrg is refilled with the current second language selected
     * before the menu is built. On a pick the source stays as it is unless it equals the pick, in
     * which case the old second language becomes the source; if no direction exists, the source
     * becomes the first language the connector lists as an output of the picked target.
     */
    private void onClickTrg(View v) {
        PopupMenu pm = new PopupMenu(getActivity(), v);

        MenuInflater inflater = pm.getMenuInflater();

        inflater.inflate(R.menu.lang_menu, pm.getMenu());

        ArrayList<Integer> arrInLangs;
        arrInLangs = getInputLangsList(0);

        _helper.fillDirectionList(arrInLangs, null, getSecondLangID(), adapterTrg);

        fillLangMenu(pm.getMenu(), adapterTrg);
        colorLangMenu(pm.getMenu(), getFirstLangID(), false);

        pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                int tTrgID = item.getItemId();

                int tSrcLid = getFirstLangID();

                if (tTrgID == getFirstLangID())
                    tSrcLid = getSecondLangID();

                if (!isDirExist(tSrcLid, tTrgID)) {
                    ArrayList<Integer> outLangsLst = getConn().getOutputLangs(tTrgID);

                    if (outLangsLst.size() > 0)
                        tSrcLid = outLangsLst.get(0).intValue();
                }

                setActiveDirection(tSrcLid, tTrgID);

                _tvTrg.setText(getLangName(getSecondLangID(), adapterTrg));

                _tvSrc.setText(getLangName(tSrcLid, adapterSrc));

                fillTopics();

                return true;
            }
        });
        pm.show();

    }

    /**
     * Unboxes the label tag; a null tag throws NullPointerException.
     */
    private int getFirstLangID() {
        return (Integer) _tvSrc.getTag();
    }

    private int getSecondLangID() {

        return (Integer) _tvTrg.getTag();
    }

    /**
     * Built once per connector data set and reused by isDirExist and getInputLangsList until
     * updateDirs clears it.
     */
    private HashMap<Integer, String> getDirs () {

        if (null != _mapDirs) {
            return _mapDirs;
        }

        _mapDirs = new HashMap<Integer, String>();

        ArrayList<Integer> dirs = getConn().getDirections();

        for (int i1 = 0; i1 < dirs.size(); i1++) {
            int dirId = dirs.get(i1);
            _mapDirs.put(dirId, Slid.PrefixFromDirId(dirId));
        }

        return _mapDirs;
    }

    /**
     * Builds the direction id from the two language ids and looks it up in the cached map.
     */
    private boolean isDirExist(int srcId, int trgId) {
        return getDirs().containsKey(Slid.MakeDirId(Slid.FromId(srcId), Slid.FromId(trgId)));
    }

    protected ArrayList<Integer> getOutputLangs(int fir_id) {
        return getConn().getOutputLangs(fir_id);
    }

    // Source languages of directions that also exist in the reverse direction
    private ArrayList<Integer> getInputLangsList(int out_id) {
        // Keeps a source language only if the reverse direction also exists, listing each language
        // once and in the connector's order. With directions A→B, B→A and A→C the result is [A,
        // B]; A→C adds nothing because C→A is missing.
        ArrayList<Integer> lstLangs = new ArrayList<Integer>();

        ArrayList<Integer> lstOutLangs = getConn().getDirections();
        int dirId;

        for (int i = 0; i < lstOutLangs.size(); i++) {
            dirId = lstOutLangs.get(i).intValue();

            if (getDirs().containsKey(dirId)) {
                String prefix = getDirs().get(dirId);

                int dirIdInv = Slid.MakeDirId(Slid.GetTarget(prefix), Slid.GetSource(prefix));

                if (getDirs().containsKey(dirIdInv)) {

                    // Hook that lets the list exclude a source language.
                    if (!showSrcLang(Slid.GetSource(prefix).Id()))
                        continue;

                    if (!lstLangs.contains(Slid.GetSource(prefix).Id()))
                        lstLangs.add(Slid.GetSource(prefix).Id());
                }
            }

        }
        return lstLangs;
    }

    protected boolean isEnableRecognize(Slid l) {
        return PMTProjActivityBase.isEnableRecognize(l);
    }

    /**
     * Speaking the translation defaults to on when the preference has never been set.
     */
    private boolean isNeedSpeakTranslation() {
        SharedPreferences prefs = getActivity()
                .getApplicationContext()
                .getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);
        return prefs.getBoolean("PREF_DIALOG_SPEAK_TRANSLATION", true);
    }

    /**
     * Limit used both when the cache is saved and when entries are added to the global history.
     */
    protected int getMaxHisoryItems() {
        return ((PMTProjActivityBase)getActivity()).getMaxHisoryItems();

    }

    /**
     * The side that typed or spoke sets the direction: First translates first→second, Second the
     * reverse. With first A and second B, a Second item gives inLang B, outLang A and inDir made
     * from (B, A). The progress bar is shown before the task starts and hidden in onPostExecute.
     */
    protected void runTranslationTask(String sourceText, DTItemType itemType) {
        final String source = sourceText;
        final int inDir = itemType == DTItemType.First ? Slid.MakeDirId(Slid.FromId(getFirstLangID()), Slid.FromId(getSecondLangID()))
                : Slid.MakeDirId(Slid.FromId(getSecondLangID()), Slid.FromId(getFirstLangID()));
        final int inLang = itemType == DTItemType.First ? getFirstLangID() : getSecondLangID();
        final int outLang = itemType == DTItemType.First ? getSecondLangID() : getFirstLangID();

        showProgress(true);

        AsyncTask<Object, Void, Pair<String, String>> task
                = new AsyncTask<Object, Void, Pair<String, String>>() {
            @Override
            protected Pair<String, String> doInBackground(Object... params) {
                Pair<String, String> res;
                String trans;

                String sourceText1 = (String) params[0];

                // Runs on the worker thread. When resp.right is set, resp.left is parsed as a word
                // result and the first translation of the first word becomes the short form; if
                // parsing fails the short form is "". Otherwise the raw text is the short form.
                Pair<String, Boolean> resp = translate(sourceText1, inLang, outLang);

                if (resp.right) {
                    // parse word result

                    WordTranlationResultParser wp = new WordTranlationResultParser(getResources(), R.array.PartsSpeech);

                    if (wp.parseResult(sourceText1, resp.left, Integer.toString(inDir))) {
                        WordInfo info = (WordInfo) wp.getWordsInfo().get(0);

                        trans = (String) info.getTranslations().get(0);
                    }
                    else
                        trans = "";
                }
                else
                    trans = resp.left;

                // left holds the full connector response and right the short translation shown and
                // spoken.
                res = new Pair<String, String>(resp.left, trans);

                return res;
            }

            @Override
            protected void onPostExecute(Pair<String, String> p) {
                super.onPostExecute(p);

                // translate returns "" on failure, so an empty or null response only hides
                // progress and nothing is stored.
                if (p.left == null || p.left.isEmpty()) {
                    showProgress(false);
                    return;
                }

                // The item stores the topic active in the connector when the result arrives,
                // together with the side that produced it.
                DTItem ci =
                        DTItem.Create(source,
                                p.left,
                                p.right,
                                inDir,
                                getConn().getActiveTpl(),
                                itemType);

                // The cache is saved at most getMaxHisoryItems long, and the adapter is refreshed
                // so the new item appears.
                _cache.add(ci);

                _cache.save(getContext(), getMaxHisoryItems());
                _adapter.notifyDataSetChanged();

                updateHelp();

                // Uses _connector directly; it was set by getConn before the task ran.
                HistoryElement he = ci.getHistoryElement(getContext(), _connector);
                History.get().add(getContext(), he, getMaxHisoryItems() );

                showProgress(false);

                if (isNeedSpeakTranslation()) {
                    ci.speakTranslation(getContext());
                }
            }
        };

        // Only params[0], the source text, is read in doInBackground.
        task.execute(sourceText, itemType);
    }

    /**
     * Runs on the worker thread, so every message goes through runOnUiThread. The connector is
     * switched to this item's direction before each call and keeps it afterwards; the label tags
     * do not change. Every failure returns ("", false), which onPostExecute treats as nothing to
     * add.
     */
    private Pair<String, Boolean> translate(String source, int inLang, int outLang) {
        try {
            getConn().setActiveDirection(inLang, outLang, false);

            return getConn().translateSimple(source);
        }
        catch (PromtServiceException e) {
            // Error code 4001 shows the toast asking to update language data, the same toast
            // checkDirVersion uses.
            if (e.getCode() == 4001) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), getString(R.string.err_need_update_langdata), Toast.LENGTH_LONG).show();
                    }
                });
            }

            if (!getConn().isTranslateOffline() && !PMTNetUtils.isNetworkConnected(getActivity()))
                showNoNetworkMsg();
            if (e.getCode() == 404 &&
                    !PMTNetUtils.isNetworkConnected(getActivity()))
                showNoNetworkMsg();
        } catch (Exception e) {
            if (!getConn().isTranslateOffline() && !PMTNetUtils.isNetworkConnected(getActivity()))
                showNoNetworkMsg();
        }

        return new Pair<String, Boolean>("", false);
    }

    /**
     * Pending speech-dialog request set by onRequestPermissionsResult and consumed by onResume.
     */
    boolean _showSpeechDlg = false;
    int     _showSpeechDlg_langId = 0;
    int     _showSpeechDlg_color = 0;

    /**
     * The target fragment and SPEECH_DLG_RESULT make the dialog's result arrive in
     * onActivityResult; the dialog shows the language's native name.
     */
    protected void showSpeechDlg(int langId, int primaryColor) {
        SpeechDialog speechDlg = new SpeechDialog();
        speechDlg.setTargetFragment(this, SPEECH_DLG_RESULT);
        speechDlg.Initialize(langId, getLangName(langId));
        speechDlg.setPrimaryColor(primaryColor);
        speechDlg.show(getFragmentManager(), "Speech");
    }

    // Handles results of voice recognition and of the speech dialog.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For recognizer results the request code picks the side, and only the first, best match
        // is translated.
        if ((requestCode == VOICE_RECOGNITION_REQUEST_CODE_SRC ||
                requestCode == VOICE_RECOGNITION_REQUEST_CODE_TRG) && (data != null)) {
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

            // No results, nothing to translate
            if ((matches == null) || (matches.size() == 0)) {
                return;
            }

            // Take the best hypothesis
            String bestMatch = matches.get(0);

            SourceLogsHandler.setSourceLog(SourceLogs.DIALOG_VOICE);

            runTranslationTask(bestMatch,
                    requestCode == VOICE_RECOGNITION_REQUEST_CODE_SRC ? DTItemType.First : DTItemType.Second);
        } else {
            if (((requestCode == VOICE_RECOGNITION_REQUEST_CODE_SRC ||
                    requestCode == VOICE_RECOGNITION_REQUEST_CODE_TRG) && (data == null)) &&
                (resultCode == Activity.RESULT_OK)) {

            }
            else if (resultCode == Activity.RESULT_OK) {
                // The side is chosen by comparing the returned language with the first language:
                // with first A and second B, a result in B goes to Second and is translated B→A. A
                // missing language extra reads as 0.
                if (requestCode == SPEECH_DLG_RESULT) {
                    String bestMatch = data.getStringExtra(SpeechDialog.RESULT_TEXT);
                    int langId = data.getIntExtra(SpeechDialog.RESULT_LANG, 0);

                    if (bestMatch != null && !bestMatch.isEmpty()) {

                        DTItemType itemType = langId == getFirstLangID() ? DTItemType.First : DTItemType.Second;

                        SourceLogsHandler.setSourceLog(SourceLogs.DIALOG_VOICE);

                        runTranslationTask(bestMatch, itemType);
                    }
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Does nothing if the layout has no progress view; bringToFront keeps the bar drawn above the
     * list.
     */
    private void showProgress(boolean show) {
        ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
        if (progress == null)
            return;
        progress.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            progress.bringToFront();
        }
    }

    /**
     * Opens the speech dialog requested while permission was pending, then clears the flag so it
     * opens only once.
     */
    @Override
    public void onResume() {
        super.onResume();
        Tracker.eventShowScreen(getActivity(), Tracker.Screen.Dialog.name());

        if (_showSpeechDlg) {
            showSpeechDlg(_showSpeechDlg_langId, _showSpeechDlg_color);
            _showSpeechDlg = false;
        }
        hideAd();
    }

    /**
     * Nothing extra is saved here; the conversation and the language choices come back from the
     * cache and the preferences.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.dialog_translator_menu, menu);
    }

    /**
     * Clear only opens the confirmation; the result of the base call is still returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.menu_clear) {
            clearDialog();
        }

        return super.onOptionsItemSelected(menuItem);
    }


    /**
     * The confirmation cannot be dismissed without a choice. Yes empties and saves the cache and
     * shows the help again; the global History entries added in runTranslationTask are not
     * touched.
     */
    private void clearDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setMessage(R.string.clear_dialog_alert);
        builder.setTitle(R.string.clear_dialog_title);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                _cache.clear();
                _cache.save(getContext(), getMaxHisoryItems());
                _adapter.notifyDataSetChanged();
                updateHelp();
            }
        });

        builder.setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    private void updateHelp() {
        helpView.setVisibility((_cache.size() == 0) ? View.VISIBLE : View.GONE);
    }

    /**
     * The given activity must be a PMTProjActivityBase.
     */
    public PromtTTS getActivityTTs(Activity v, TextToSpeech.OnInitListener onInitListener) {
        return ((PMTProjActivityBase) v).getTTs(onInitListener);
    }

    /**
     * Can return null when connector creation failed.
     */
    protected IPromtConnector getConn() {
        return _helperCB.getConnector();
    }

    /**
     * getConn is called on a new thread so connector creation does not block the UI; onInit is
     * posted to the UI thread whether creation succeeded or not.
     */
    protected void initConnector(final Runnable onInit) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                getConn();

                runOnUiThread(onInit);
            }
        });
        thread.start();
    }

    /**
     * Can be called from the worker thread in translate, because the toast is posted to the UI
     * thread.
     */
    protected void showNoNetworkMsg() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), getActivity().getString(R.string.err_network_unavailable), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Hook used by getInputLangsList; returning false hides a source language.
     */
    protected boolean showSrcLang(int id) {
        return true;
    }

    protected boolean showTrgLang(int id) {
        return true;
    }

    protected ActionBar getActionBar() {
        return ((AppCompatActivity)getActivity()).getSupportActionBar();
    }

    /**
     * True only when the current custom action bar view contains the topic spinner.
     */
    private boolean isActionBarCustomViewExist() {
        View v = getActionBar().getCustomView();

        if (v == null)
            return false;

        v = v.findViewById(R.id.spinnerTopics);

        return  (v != null);
    }

    /**
     * Hiding defers to the base class. Showing inflates a new toolbar view each time, replaces the
     * action bar's custom view and binds a new topic spinner to mLangSpinnerAdapter.
     */
    @Override
    public void updateActionBar(boolean visible) {
        if (!visible) {
            super.updateActionBar(visible);
            return;
        }

        ActionBar actionBar = getActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);

        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_translator_toolbar, null);

        actionBar.setCustomView(view);

        mTopicSpinner = (Spinner)view.findViewById(R.id.spinnerTopics);
        mTopicSpinner.setAdapter(mLangSpinnerAdapter);
        mTopicSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Applies the chosen topic to the connector, saves it as PREF_TPL_2 for fillTopics
                // to preselect, and tells the activity the current pair and topics. A Spinner also
                // reports its first selection after layout, so this can run without a user tap.
                SpinnerData tpl = (SpinnerData) parent.getItemAtPosition(position);

                parent.getSelectedItemId();
                parent.getSelectedItemPosition();

                getConn().setActiveTpl(tpl.value);

                getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE).edit().putString("PREF_TPL_2", tpl.value).commit();

                setParentActiveDirection(getFirstLangID(), getSecondLangID());

                updateTemplates(getFirstLangID(), getSecondLangID());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        updateSpinnerAdapter();
    }

    /**
     * Drops the direction cache and rebuilds both language lists from the connector; _viewRoot
     * must already be set by onViewCreated.
     */
    public void updateDirs() {
        _mapDirs = null;
        fillDirs(_viewRoot);
    }

    protected void updateTemplates(int firstLangID, int secondLangID) {
        ((PMTProjActivityBase)getActivity()).updateTemplates(firstLangID, secondLangID);
    }

    /**
     * Setting the adapter again makes the spinner rebuild its views with the new text color and
     * size.
     */
    protected void updateSpinnerAdapter() {
        updateSpinnerAppereance();
        mTopicSpinner.setAdapter(mLangSpinnerAdapter);
    }

    /**
     * Styles topic entries with the toolbar title color and text size 16.
     */
    protected void updateSpinnerAppereance() {
        int showTopicsInToolbarVal = R.color.tb_title_color;

        mLangSpinnerAdapter.setTextColor(getResources().getColor(showTopicsInToolbarVal));
        mLangSpinnerAdapter.setTextSize(16);
    }
}
