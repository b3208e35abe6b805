package com.talsafen.promtservicelib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.util.Log;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Toast;

import com.talsafen.analytics.Tracker;
import com.talsafen.offlinelib.PMTApplication;
import com.talsafen.offlinelib.ToolbarSpinnerAdapter;
import com.talsafen.promtservicelib.phrasebook.PhraseBookHelper;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Drives a translator screen (the callback): loads the connector's service data, fills the
 * language and template spinners, translates off the UI thread and builds the result page.
 * <p>
 * The result page is an HTML document shown with the base URL file:///android_asset/images/
 * (its images are named relative to it) and the JavaScript bridge "jsObj" (PromtJavaScript):
 * <ul>
 * <li>a title of its own, the direction, only when asked for (SHOW_RESULT_HEADER), in an
 * element of class "headerText"; without it the screen shows its own title;</li>
 * <li>a text translation in a div of class "translationText"; with SHARETEXT_ENABLE a link
 * {@code <a href="javascript:shareText('...')">} carries the whole translation (line breaks as
 * \n), without an icon (and then with the text unescaped but for " as &amp;quot;) when
 * SHARETEXT_NOICON; the screens copy and share the texts of these links;</li>
 * <li>a word: one article per meaning (word, transcription, part of speech, numbered
 * translations with gender and dictionary), each word and translation with a
 * {@code <a href="javascript:speakText('text','lang')">} speaker link (the screens tell a word
 * page by these links) and one shareText link with "word - translations" lines;</li>
 * <li>with CLIPBOARD_ENABLE a copy link (copyText), with SPEAKER_ENABLE a speaker link for a
 * text, with LINK_ED_VISIBLE a link back to editing the source (editText).</li>
 * </ul>
 */
public class PMTActivityHelper {
    private static final String TAG = "PMTActivityHelper";

    /** Broadcast (to this package) when loading the service data starts and when it has ended. */
    public static final String LOAD_DATA_START = "com.talsafen.promtservicelib.LOAD_DATA_START";
    public static final String LOAD_DATA_STOP = "com.talsafen.promtservicelib.LOAD_DATA_STOP";

    /** A share link (shareText) goes into the result page. */
    public static boolean SHARETEXT_ENABLE = false;
    /** The share link has no icon (it only carries the text for the screen's own share button). */
    public static boolean SHARETEXT_NOICON = false;
    /** A copy link goes into the result page of a text. */
    public static boolean CLIPBOARD_ENABLE = true;
    /** A link back to editing the source goes into the result page of a text. */
    public static boolean LINK_ED_VISIBLE = true;
    /** A speaker link goes into the result page of a text (words always have them). */
    public static boolean SPEAKER_ENABLE = true;
    /** The result page carries its own title (the direction). */
    public static boolean SHOW_RESULT_HEADER = true;

    private static final String BASE_URL = "file:///android_asset/images/";
    private static final int SHORT_TRANSLATIONS = 3;
    private static final int SMS_COUNT = 50;

    private final IPromtActivityHelperCallback callback;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private volatile boolean destroyed = false;
    private volatile String shortTranslation = null;
    private ProgressDialog initProgress = null;
    private boolean ttsInitialized = false;
    /** Loading the service data is under way (UI thread); a translation asked meanwhile waits for it. */
    private boolean initializing = false;
    private Runnable pendingTranslate = null;

    public PMTActivityHelper(IPromtActivityHelperCallback callback) {
        this.callback = callback;
    }

    // -------------------------------------------------------------------------------------
    // start

    /**
     * Loads the connector's directions and templates off the UI thread and then calls
     * callback.onInitApp() from that thread, then onAppConnected() on the UI thread.
     * LOAD_DATA_START and LOAD_DATA_STOP are broadcast around the loading. With needInitDlg a
     * progress dialog shows meanwhile (the data are loaded for the first time). When nothing
     * could be loaded, the callback's server connection dialog tells so, unless silent (a retry
     * made by the app itself). The speech engine is started here too.
     */
    public void initApp(boolean needInitDlg, final boolean silent) {
        final Context context = getAppContext();
        final Activity activity = callback.getActivity();
        initializing = true;
        sendBroadcast(context, LOAD_DATA_START);
        if (needInitDlg && activity != null && !activity.isFinishing()) {
            try {
                initProgress = Dialogs.showProgress(activity, R.string.loading_alert);
            } catch (RuntimeException e) {
                Log.d(TAG, "initApp: " + e);
            }
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                try {
                    // the application's connector, so that the screen's onInitApp is still the
                    // first to take it (and makes its first-start checks)
                    IPromtConnector connector = context instanceof PMTApplication
                            ? ((PMTApplication) context).getConnector(context) : callback.getConnector();
                    if (connector == null)
                        throw new PromtServiceException(404, context.getString(R.string.check_connection_msg));
                    connector.loadServiceData();
                    if (!destroyed)
                        callback.onInitApp();
                } catch (PromtServiceException e) {
                    Log.d(TAG, "initApp: " + e.getCode() + " " + e.getMessage());
                    error = e.getCode() == 404 ? context.getString(R.string.check_connection_msg) : e.getMessage();
                } catch (RuntimeException e) {
                    Log.d(TAG, "initApp: " + e);
                    error = e.toString();
                }
                final String fError = error;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        closeInitProgress();
                        sendBroadcast(context, LOAD_DATA_STOP);
                        initializing = false;
                        if (destroyed)
                            return;
                        if (fError == null)
                            callback.onAppConnected();
                        else if (!silent)
                            callback.showServerConnectionDialog(fError);
                        if (!ttsInitialized) {
                            ttsInitialized = true;
                            TTSEngine.init(callback);
                        }
                        if (pendingTranslate != null) {
                            Runnable pending = pendingTranslate;
                            pendingTranslate = null;
                            pending.run();
                        }
                    }
                });
            }
        }, "PMTActivityHelper.initApp");
        thread.start();
    }

    /** The screen is gone: results still under way are dropped, the speech engine is shut down. */
    public void destroy() {
        destroyed = true;
        closeInitProgress();
        if (ttsInitialized) {
            ttsInitialized = false;
            TTSEngine.destroy();
        }
    }

    private void closeInitProgress() {
        if (initProgress != null) {
            try {
                Dialogs.closeProgress(initProgress);
            } catch (RuntimeException e) {
                Log.d(TAG, "closeProgress: " + e);
            }
            initProgress = null;
        }
    }

    private Context getAppContext() {
        Context context = callback.getContext();
        Context app = context == null ? null : context.getApplicationContext();
        return app != null ? app : context;
    }

    private static void sendBroadcast(Context context, String action) {
        if (context == null)
            return;
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    // -------------------------------------------------------------------------------------
    // translation

    /**
     * Translates text in the connector's active direction and template off the UI thread and
     * gives the result page to callback.onTranslateResult on the UI thread. A single word is
     * looked up in the offline dictionary first when the callback has it enabled. A failure
     * gives onTranslateResult(null, ...) (so the screen can translate again) and, for a visible
     * screen, the connection dialog (no service) or an alert. A translated text that is a phrase
     * of the installed phrase book of the direction then goes to callback.showPhraseBookItem.
     * Asked while the service data are still loading (a text shared into the app at its start),
     * it runs once they are in and the screen shows the direction.
     */
    public void translate(final String text, final boolean visible) {
        if (initializing) {
            pendingTranslate = new Runnable() {
                @Override
                public void run() {
                    translate(text, visible);
                }
            };
            return;
        }
        final Context context = getAppContext();
        final IPromtConnector connector = callback.getConnector();
        final String source = text == null ? "" : text.trim();
        if (connector == null || source.length() == 0) {
            callback.onTranslateResult(null, null, false, false, true);
            return;
        }
        final String tpl = callback.getTplCode();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String html = null;
                String shortText = null;
                boolean isWord = false;
                boolean offline = false;
                PhraseBookItem phrase = null;
                PromtServiceException error = null;
                RuntimeException failure = null;
                try {
                    if (TranslateRuConnector.isWord(source) && callback.isOfflineDictionaryEnabled() && callback.isOfflineDictionaryAllowed()) {
                        Pair<Integer, Integer> dir = connector.getActiveDirection();
                        html = doTranslateOffline(source, dir.left, dir.right);
                        if (html != null) {
                            isWord = true;
                            offline = true;
                            shortText = shortTranslation;
                        }
                    }
                    if (html == null) {
                        Pair<String, Boolean> answer = connector.translateText(source);
                        String raw = answer.left == null ? "" : answer.left;
                        isWord = answer.right != null && answer.right;
                        offline = connector.isTranslateOffline();
                        String[] shortOut = new String[1];
                        html = buildPage(context, connector.getActiveDirection(), connector,
                                new WordTranlationResultParser(context.getResources(), R.array.PartsSpeech),
                                source, raw, tpl, isWord, SHOW_RESULT_HEADER, shortOut);
                        shortText = shortOut[0];
                        shortTranslation = shortText;
                    }
                    phrase = findPhrase(context, connector.getActiveDirection(), source);
                } catch (PromtServiceException e) {
                    Log.d(TAG, "translate: " + e.getCode() + " " + e.getMessage());
                    error = e;
                } catch (RuntimeException e) {
                    Log.d(TAG, "translate: " + e);
                    failure = e;
                }

                final String fHtml = html;
                final String fShort = shortText;
                final boolean fWord = isWord;
                final boolean fOffline = offline;
                final PromtServiceException fError = error;
                final RuntimeException fFailure = failure;
                final PhraseBookItem fPhrase = phrase;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (destroyed)
                            return;
                        if (fHtml != null) {
                            callback.onTranslateResult(fHtml, fShort, fWord, fOffline, true);
                            if (fPhrase != null)
                                callback.showPhraseBookItem(fPhrase.getId(), fPhrase.getLang().getSource(), fPhrase.getLang().getTarget());
                            return;
                        }
                        callback.onTranslateResult(null, null, false, false, true);
                        if (!visible)
                            return;
                        if (fError != null) {
                            if (fError.getCode() == 404)
                                callback.showServerConnectionDialog(context.getString(R.string.check_connection_msg));
                            else if (fError.getCode() == 401)
                                callback.showLoginAndPasswordDialog("translate");
                            else
                                callback.showAlert(fError.getMessage());
                        } else if (fFailure != null) {
                            callback.showAlert(fFailure.toString());
                        }
                    }
                });
            }
        }, "PMTActivityHelper.translate");
        thread.start();
    }

    /** The phrase that text is in the installed phrase book of the direction, or null. */
    private static PhraseBookItem findPhrase(Context context, Pair<Integer, Integer> dir, String text) {
        PhraseBook book = PhraseBookHelper.getPhraseBook(context,
                PhraseBook.Lang.parseLang(Slid.FromId(dir.left).RFCPrefix(), Slid.FromId(dir.right).RFCPrefix()));
        if (book != null)
            for (PhraseBookItem item : book.findItems(text))
                if (item.getPhrase().equalsIgnoreCase(text))
                    return item;
        return null;
    }

    /**
     * Looks a word up in the offline dictionary (srcLang to trgLang, or the other way round when
     * the word is of trgLang). Gives the result page, or null when there is no dictionary or it
     * has no article; getShortTranslation() then gives the translations in short.
     */
    public String doTranslateOffline(String text, int srcLang, int trgLang) {
        Object sync = callback.getOfflineDictionarySync();
        synchronized (sync != null ? sync : this) {
            IOfflineDictionary dictionary = callback.getOfflineDictionary();
            if (dictionary == null || text == null)
                return null;
            IOfflineDictionary.Direction direction = new IOfflineDictionary.Direction(srcLang, trgLang);
            ArrayList<WordInfo> words;
            try {
                words = dictionary.translate(text, direction);
            } catch (Exception e) {
                Log.d(TAG, "doTranslateOffline: " + e);
                return null;
            }
            if (words == null || words.isEmpty())
                return null;

            Context context = getAppContext();
            WordTranlationResultParser parser = new WordTranlationResultParser(callback.getResources(), R.array.PartsSpeech);
            String[] shortOut = new String[1];
            String html = buildWordPage(context, new Pair<Integer, Integer>(direction.srcLang, direction.tgtLang),
                    null, parser, words, callback.getTplCode(), SHOW_RESULT_HEADER, shortOut);
            shortTranslation = shortOut[0];
            return html;
        }
    }

    /** The short form of the last translation (a text as it is; a word's first translations). */
    public String getShortTranslation() {
        return shortTranslation;
    }

    // -------------------------------------------------------------------------------------
    // spinners

    /**
     * Fills adapter with langs (SpinnerData: the language name, value = the Slid id), sorted by
     * name with Auto first, and selects selLangId (or the first language when it is not among
     * them) in spinner, when one is given. Returns the selected language id, -1 for no languages.
     */
    public int fillDirectionList(ArrayList<Integer> langs, Spinner spinner, int selLangId, ToolbarSpinnerAdapter adapter) {
        final HashMap<Integer, String[]> names = getLangNames(callback.getResources());
        ArrayList<SpinnerData> items = new ArrayList<SpinnerData>();
        if (langs != null) {
            for (Integer id : langs) {
                if (id == null || findItem(items, Integer.toString(id)) >= 0)
                    continue;
                items.add(new SpinnerData(getLangName(names, id), Integer.toString(id)));
            }
        }
        final Collator collator = Collator.getInstance();
        Collections.sort(items, new Comparator<SpinnerData>() {
            @Override
            public int compare(SpinnerData a, SpinnerData b) {
                boolean autoA = Integer.toString(Slid.Auto.Id()).equals(a.value);
                boolean autoB = Integer.toString(Slid.Auto.Id()).equals(b.value);
                if (autoA != autoB)
                    return autoA ? -1 : 1;
                return collator.compare(a.spinnerText, b.spinnerText);
            }
        });

        fillAdapter(adapter, items);
        if (items.isEmpty())
            return -1;
        int pos = Math.max(0, findItem(items, Integer.toString(selLangId)));
        if (spinner != null) {
            if (spinner.getAdapter() != adapter)
                spinner.setAdapter(adapter);
            spinner.setSelection(pos);
        }
        return Integer.parseInt(items.get(pos).value);
    }

    /**
     * Fills adapter with the templates of the direction (SpinnerData: name, value = id) and
     * selects selTpl (by id, else by name; the first template otherwise) in the template spinner.
     */
    public void fillTeplateList(int srcLang, int trgLang, String selTpl, ToolbarSpinnerAdapter adapter) {
        IPromtConnector connector = callback.getConnector();
        ArrayList<SpinnerData> items = new ArrayList<SpinnerData>();
        if (connector != null) {
            for (BaseConnector.Template t : connector.getTemplates(srcLang, trgLang))
                items.add(new SpinnerData(t.name, t.id));
        }
        fillAdapter(adapter, items);
        if (items.isEmpty())
            return;

        int pos = findItem(items, selTpl);
        if (pos < 0 && selTpl != null) {
            for (int i = 0; i < items.size(); i++) {
                if (selTpl.equalsIgnoreCase(items.get(i).spinnerText)) {
                    pos = i;
                    break;
                }
            }
        }
        Spinner spinner = callback.getTplCtrl();
        if (spinner != null) {
            if (spinner.getAdapter() != adapter)
                spinner.setAdapter(adapter);
            spinner.setSelection(Math.max(0, pos));
        }
    }

    /**
     * Shows dir in the language spinners: the source is selected, the targets of that source
     * are filled in and the target selected.
     */
    public void changeDirection(Pair<Integer, Integer> dir) {
        if (dir == null)
            return;
        selectValue(callback.getInDirCtrl(), Integer.toString(dir.left));
        Spinner out = callback.getOutDirCtrl();
        IPromtConnector connector = callback.getConnector();
        if (out != null && connector != null && out.getAdapter() instanceof ToolbarSpinnerAdapter)
            fillDirectionList(connector.getOutputLangs(dir.left), out, dir.right, (ToolbarSpinnerAdapter) out.getAdapter());
    }

    /**
     * Swaps source and target: the connector's direction becomes target to source and the
     * spinners show it (the targets, in trgAdapter, are those of the new source). Nothing
     * happens when either side is Auto or the target is not a source.
     */
    public void SwapDirection(ToolbarSpinnerAdapter trgAdapter) {
        IPromtConnector connector = callback.getConnector();
        if (connector == null)
            return;
        Pair<Integer, Integer> dir = connector.getActiveDirection();
        int newSrc = dir.right;
        int newTrg = dir.left;
        if (newSrc == Slid.Auto.Id() || newTrg == Slid.Auto.Id())
            return;
        ArrayList<Integer> targets = connector.getOutputLangs(newSrc);
        if (targets.isEmpty())
            return;
        Spinner in = callback.getInDirCtrl();
        if (in != null && !selectValue(in, Integer.toString(newSrc)))
            return;
        int trg = fillDirectionList(targets, callback.getOutDirCtrl(), newTrg, trgAdapter);
        connector.setActiveDirection(newSrc, trg, false);
    }

    /** "Translation from English into Russian" in the words of fmtResId (two %s: source, target). */
    public String getTransDirectionText(Pair<Integer, Integer> dir, int fmtResId) {
        return getDirectionTitle(callback.getResources(), dir.left, dir.right, fmtResId);
    }

    private static void fillAdapter(ToolbarSpinnerAdapter adapter, List<SpinnerData> items) {
        if (adapter == null)
            return;
        adapter.setNotifyOnChange(false);
        adapter.clear();
        for (SpinnerData item : items)
            adapter.add(item);
        adapter.notifyDataSetChanged();
    }

    private static int findItem(List<SpinnerData> items, String value) {
        if (value == null)
            return -1;
        for (int i = 0; i < items.size(); i++) {
            if (value.equals(items.get(i).value))
                return i;
        }
        return -1;
    }

    /** Selects the item of that value; false when the spinner has none. */
    private static boolean selectValue(Spinner spinner, String value) {
        if (spinner == null)
            return false;
        SpinnerAdapter adapter = spinner.getAdapter();
        if (adapter == null)
            return false;
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof SpinnerData && value.equals(((SpinnerData) item).value)) {
                spinner.setSelection(i);
                return true;
            }
        }
        return false;
    }

    // -------------------------------------------------------------------------------------
    // language names (R.array.Langs: string arrays {id, name, name after "from", German name after "into"})

    private static HashMap<Integer, String[]> sLangNames = null;
    private static Locale sLangNamesLocale = null;

    private static synchronized HashMap<Integer, String[]> getLangNames(Resources res) {
        Locale locale = res.getConfiguration().locale;
        if (sLangNames != null && locale != null && locale.equals(sLangNamesLocale))
            return sLangNames;
        HashMap<Integer, String[]> names = new HashMap<Integer, String[]>();
        try {
            TypedArray ta = res.obtainTypedArray(R.array.Langs);
            try {
                for (int i = 0; i < ta.length(); i++) {
                    int id = ta.getResourceId(i, 0);
                    if (id == 0)
                        continue;
                    String[] data = res.getStringArray(id);
                    if (data.length > 1)
                        names.put(Integer.parseInt(data[0]), data);
                }
            } finally {
                ta.recycle();
            }
        } catch (RuntimeException e) {
            Log.d(TAG, "getLangNames: " + e);
        }
        sLangNames = names;
        sLangNamesLocale = locale;
        return names;
    }

    private static String getLangName(HashMap<Integer, String[]> names, int id) {
        String[] data = names.get(id);
        return data != null ? data[1] : Slid.FromId(id).name();
    }

    /**
     * The title of a direction: fmtResId formatted with the source's "from" form and the
     * target's name (its "into" form in German).
     */
    private static String getDirectionTitle(Resources res, int src, int trg, int fmtResId) {
        HashMap<Integer, String[]> names = getLangNames(res);
        String[] from = names.get(src);
        String[] into = names.get(trg);
        String srcName = from == null ? Slid.FromId(src).name() : from.length > 2 ? from[2] : from[1];
        String trgName = into == null ? Slid.FromId(trg).name() : into[1];
        if (into != null && into.length > 3 && into[3] != null && !into[3].isEmpty()
                && Locale.getDefault().getLanguage().equals(Locale.GERMAN.getLanguage()))
            trgName = into[3];
        return String.format(res.getString(fmtResId), srcName, trgName);
    }

    // -------------------------------------------------------------------------------------
    // result page

    /**
     * The result page of a translation in the direction dir (left = source, right = target).
     * raw is the translation, or for a word (isWord) the dictionary answer, which parser reads;
     * tpl is the template id. withHeader puts the direction title into the page.
     */
    public static String getHtml4Translation(Context context, Pair<Integer, Integer> dir, WordTranlationResultParser parser,
                                             String source, String raw, String tpl, boolean isWord, boolean withHeader) {
        return buildPage(context, dir, null, parser, source, raw, tpl, isWord, withHeader, new String[1]);
    }

    /** As above, in the connector's active direction (and with its template names and provider). */
    public static String getHtml4Translation(Context context, IPromtConnector connector, WordTranlationResultParser parser,
                                             String source, String raw, String tpl, boolean isWord, boolean withHeader) {
        return buildPage(context, connector.getActiveDirection(), connector, parser, source, raw, tpl, isWord, withHeader, new String[1]);
    }

    private static String buildPage(Context context, Pair<Integer, Integer> dir, IPromtConnector connector,
                                    WordTranlationResultParser parser, String source, String raw, String tpl,
                                    boolean isWord, boolean withHeader, String[] shortOut) {
        if (raw == null)
            raw = "";
        if (isWord) {
            String dirId = Integer.toString(Slid.MakeDirId(Slid.FromId(dir.left), Slid.FromId(dir.right)));
            if (parser.parseResult(source, raw, dirId))
                return buildWordPage(context, dir, connector, parser, parser.getWordsInfo(), tpl, withHeader, shortOut);
            // Not a dictionary answer after all: shown as a text.
        }
        shortOut[0] = raw;
        StringBuilder sb = new StringBuilder();
        beginPage(sb, context, dir, connector, tpl, withHeader);
        String lang = Slid.FromId(dir.right).RFCPrefix();
        sb.append("<div class=\"translationText\">").append(escapeHtml(raw).replace("\n", "<br/>")).append("</div>");
        sb.append("<div class=\"links\">");
        if (SHARETEXT_ENABLE)
            sb.append(shareLink(raw, !SHARETEXT_NOICON, context));
        if (CLIPBOARD_ENABLE)
            sb.append("<a href=\"javascript:copyText('").append(escapeJs(raw)).append("')\">")
                    .append(icon("copy.png", R.string.start_cd_copy, context)).append("</a>");
        if (SPEAKER_ENABLE)
            sb.append(speakLink(raw, lang, context));
        if (LINK_ED_VISIBLE)
            sb.append("<a href=\"javascript:editText()\">").append(icon("edit.png", R.string.edit_text_hint, context)).append("</a>");
        sb.append("</div>");
        endPage(sb);
        return sb.toString();
    }

    private static String buildWordPage(Context context, Pair<Integer, Integer> dir, IPromtConnector connector,
                                        WordTranlationResultParser parser, List<WordInfo> words, String tpl,
                                        boolean withHeader, String[] shortOut) {
        StringBuilder sb = new StringBuilder();
        StringBuilder share = new StringBuilder();
        beginPage(sb, context, dir, connector, tpl, withHeader);
        for (WordInfo info : words) {
            List<String> translations = info.getTranslations();
            if (translations == null || translations.isEmpty())
                continue;
            String wordLang = langOf(info.getWordLocale(), dir.left);
            String trLang = langOf(info.getWordTranslateLocale(), dir.right);

            sb.append("<div class=\"article\"><p>");
            sb.append("<span class=\"word\">").append(escapeHtml(info.getWord())).append("</span> ");
            sb.append(speakLink(info.getWord(), wordLang, context));
            if (info.getTranscription() != null && info.getTranscription().length() > 0)
                sb.append(" <span class=\"transcription\">[").append(escapeHtml(info.getTranscription())).append("]</span>");
            String ps = parser.getPartOfSpeech(info.getPS());
            if (ps.length() > 0)
                sb.append(" <span class=\"ps\">").append(escapeHtml(ps)).append("</span>");
            if (info.getSrcInfo() != null && info.getSrcInfo().length() > 0)
                sb.append(" <span class=\"gender\">").append(escapeHtml(info.getSrcInfo())).append("</span>");
            sb.append("</p><ol class=\"translations\">");
            for (String tr : translations) {
                sb.append("<li><span class=\"translationText\">").append(escapeHtml(tr)).append("</span>");
                String gender = info.getTrWordGender(tr);
                if (gender != null && gender.length() > 0)
                    sb.append(" <span class=\"gender\">").append(escapeHtml(gender)).append("</span>");
                String dict = info.getTrWordDict(tr);
                if (dict != null && dict.length() > 0)
                    sb.append(" <span class=\"dict\">(").append(escapeHtml(dict)).append(")</span>");
                sb.append(" ").append(speakLink(tr, trLang, context)).append("</li>");
            }
            sb.append("</ol></div>");

            share.append(info.getWord()).append(" - ");
            for (int i = 0; i < translations.size(); i++)
                share.append(i > 0 ? ", " : "").append(translations.get(i));
            share.append("\n");
        }
        // Carries the text the screens copy and share; no icon of its own.
        sb.append(shareLink(share.toString().trim(), false, context));
        endPage(sb);
        shortOut[0] = shortTranslation(words);
        return sb.toString();
    }

    /**
     * "стол, таблица; ставить" for two articles: up to SHORT_TRANSLATIONS translations of each
     * article, articles separated by "; ". Empty when there are none.
     */
    public static String shortTranslation(List<WordInfo> words) {
        StringBuilder shortText = new StringBuilder();
        for (WordInfo info : words) {
            List<String> translations = info.getTranslations();
            if (translations == null || translations.isEmpty())
                continue;
            if (shortText.length() > 0)
                shortText.append("; ");
            for (int i = 0; i < Math.min(SHORT_TRANSLATIONS, translations.size()); i++)
                shortText.append(i > 0 ? ", " : "").append(translations.get(i));
        }
        return shortText.toString();
    }

    private static String langOf(String slidId, int def) {
        try {
            return Slid.FromId(Integer.parseInt(slidId)).RFCPrefix();
        } catch (RuntimeException e) {
            return Slid.FromId(def).RFCPrefix();
        }
    }

    /**
     * The link that carries a text for copying and sharing. The screens read the text straight
     * from the page source (only \n is turned back into a line break), so a link without an icon,
     * which can't be tapped, keeps the text as it is but for quotes and line breaks; a link with
     * an icon is escaped for the script it calls.
     */
    private static String shareLink(String text, boolean withIcon, Context context) {
        if (!withIcon)
            return "<a href=\"javascript:shareText('" + text.replace("\r", "").replace("\"", "&quot;").replace("\n", "\\n") + "')\"></a>";
        return "<a href=\"javascript:shareText('" + escapeJs(text) + "')\">" + icon("share.png", R.string.start_cd_share, context) + "</a>";
    }

    private static String speakLink(String text, String lang, Context context) {
        return "<a href=\"javascript:speakText('" + escapeJs(text) + "','" + escapeJs(lang) + "')\">"
                + icon("speaker.png", R.string.start_cd_speak_translation, context) + "</a>";
    }

    private static String icon(String file, int altResId, Context context) {
        String alt = "";
        try {
            alt = context.getString(altResId);
        } catch (RuntimeException e) {
        }
        return "<img class=\"icon\" src=\"" + file + "\" width=\"24\" height=\"24\" alt=\"" + escapeHtml(alt) + "\"/>";
    }

    private static void beginPage(StringBuilder sb, Context context, Pair<Integer, Integer> dir, IPromtConnector connector,
                                  String tpl, boolean withHeader) {
        Resources res = context.getResources();
        String headColor = colorOf(res, R.color.mainHeadColor, "#808080");
        String textColor = colorOf(res, R.color.translation_fragment_edittext_color, "#000000");
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><html><head><title>Translate</title>")
                .append("<meta name=\"viewport\" content=\"width=device-width\"/>")
                .append("<style type=\"text/css\">")
                .append("body{word-wrap:break-word;color:").append(textColor).append(";}")
                .append(".headerText{color:").append(headColor).append(";font-size:75%;}")
                .append(".translationText{color:").append(textColor).append(";}")
                .append(".word{font-weight:bold;font-size:120%;}")
                .append(".transcription,.gender,.dict{color:").append(headColor).append(";}")
                .append(".ps{font-style:italic;color:").append(headColor).append(";}")
                .append(".icon{vertical-align:middle;border:0;}")
                .append("a{text-decoration:none;}ol{margin-top:0;}")
                .append("</style></head><body>");
        if (withHeader) {
            boolean provider = connector != null && connector.isTranslationProviderSupported();
            sb.append("<div class=\"headerText\">")
                    .append(escapeHtml(getDirectionTitle(res, dir.left, dir.right, provider ? R.string.translate_title1 : R.string.translate_title)));
            String logo = provider ? providerLogo(connector.getTrProvider()) : "";
            if (logo.length() > 0)
                sb.append(" <img style=\"vertical-align:middle;\" src=\"").append(logo).append("\" width=\"72\" height=\"24\"/>");
            String tplName = getTemplateName(connector, dir, tpl);
            if (tplName.length() > 0)
                sb.append(" (").append(escapeHtml(tplName)).append(")");
            sb.append("</div>");
        }
    }

    private static void endPage(StringBuilder sb) {
        sb.append("<script type=\"text/javascript\" charset=\"utf-8\">")
                .append(PromtJavaScript.getHTMLFunction("shareText(text)"))
                .append(PromtJavaScript.getHTMLFunction("speakText(text, lang)"))
                .append(PromtJavaScript.getHTMLFunction("copyText(text)"))
                .append(PromtJavaScript.getHTMLFunction("editText()"))
                .append("</script></body></html>");
    }

    private static String providerLogo(String provider) {
        if ("promt".equalsIgnoreCase(provider))
            return "promt_logo.png";
        if ("bing".equalsIgnoreCase(provider))
            return "msft_logo.png";
        return "";
    }

    /** The name of template tpl of the direction (the id itself without a connector to ask). */
    private static String getTemplateName(IPromtConnector connector, Pair<Integer, Integer> dir, String tpl) {
        if (tpl == null || tpl.length() == 0)
            return "";
        if (connector != null) {
            for (BaseConnector.Template t : connector.getTemplates(dir.left, dir.right)) {
                if (tpl.equals(t.id))
                    return t.name;
            }
        }
        return tpl;
    }

    private static String colorOf(Resources res, int colorResId, String def) {
        try {
            return String.format("#%06X", res.getColor(colorResId) & 0xFFFFFF);
        } catch (RuntimeException e) {
            return def;
        }
    }

    private static String escapeHtml(String s) {
        return BaseConnector.normalizeForXML(s == null ? "" : s);
    }

    /**
     * A text for a JavaScript string in single quotes inside a double-quoted attribute: line
     * breaks become \n, quotes and markup characters are escaped.
     */
    private static String escapeJs(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; s != null && i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': break;
                case '"': sb.append("&quot;"); break;
                case '%': sb.append("%25"); break;
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    // -------------------------------------------------------------------------------------
    // dialogs

    /**
     * An alert with an OK button (a toast when context is no activity). With finish the
     * activity closes after it.
     */
    public static void showAlert(final Context context, final String msg, final boolean finish) {
        if (context == null || msg == null)
            return;
        Runnable show = new Runnable() {
            @Override
            public void run() {
                if (!(context instanceof Activity)) {
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                    return;
                }
                final Activity activity = (Activity) context;
                if (activity.isFinishing())
                    return;
                new AlertDialog.Builder(activity)
                        .setMessage(msg)
                        .setCancelable(!finish)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (finish)
                                    activity.finish();
                            }
                        })
                        .show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper())
            show.run();
        else
            new Handler(Looper.getMainLooper()).post(show);
    }

    /**
     * Puts the recognized speech into the source editor: a single result at once, several after
     * the user has chosen one.
     */
    public static void showSpeechResultDlg(Activity activity, ArrayList<String> results, final EditText editText) {
        if (results == null || results.isEmpty() || editText == null)
            return;
        if (results.size() == 1 || activity == null) {
            setEditorText(editText, results.get(0));
            return;
        }
        final String[] items = results.toArray(new String[results.size()]);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.speak_title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setEditorText(editText, items[which]);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private static void setEditorText(EditText editText, String text) {
        editText.setText(text);
        editText.setSelection(editText.getText().length());
    }

    /**
     * Offers the last messages of the SMS inbox; the chosen one goes (after onSelect, which
     * brings the translator up) into the translator and is translated. onCancel when none is
     * chosen. Needs the READ_SMS permission.
     */
    public static void smsClickHandler(final Activity activity, final DialogInterface.OnCancelListener onCancel,
                                       final DialogInterface.OnClickListener onSelect, final IPromtActivityHelperCallback translator) {
        final ArrayList<String> bodies = new ArrayList<String>();
        ArrayList<String> titles = new ArrayList<String>();
        Cursor cursor = null;
        try {
            cursor = activity.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI,
                    new String[]{Telephony.Sms.ADDRESS, Telephony.Sms.BODY}, null, null, Telephony.Sms.DATE + " DESC");
            while (cursor != null && cursor.moveToNext() && bodies.size() < SMS_COUNT) {
                String body = cursor.getString(1);
                if (body == null || body.trim().length() == 0)
                    continue;
                String address = cursor.getString(0);
                String line = body.replace('\n', ' ');
                if (line.length() > 80)
                    line = line.substring(0, 80) + "\u2026";
                bodies.add(body);
                titles.add(address == null ? line : address + ": " + line);
            }
        } catch (RuntimeException e) {
            Log.d(TAG, "smsClickHandler: " + e);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.sms_title)
                .setOnCancelListener(onCancel)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        if (bodies.isEmpty()) {
            builder.setMessage(R.string.sms_no_messages);
        } else {
            builder.setItems(titles.toArray(new String[titles.size()]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String text = bodies.get(which);
                    if (onSelect != null)
                        onSelect.onClick(dialog, which);
                    Tracker.eventTranslateSMS(text.length());
                    if (translator != null)
                        translator.onUpdateSourceText(text);
                }
            });
        }
        builder.show();
    }
}
