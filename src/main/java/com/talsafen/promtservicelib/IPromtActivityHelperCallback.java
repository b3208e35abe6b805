package com.talsafen.promtservicelib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.speech.tts.TextToSpeech;
import android.widget.Spinner;

import com.talsafen.tts.PromtTTS;

/**
 * What PMTActivityHelper needs from the screen it drives: its controls, its connector and
 * settings, and the places to report results and problems to. The helper calls the report
 * methods on the UI thread, except onInitApp, which it calls from its loading thread once the
 * service data is there.
 */
public interface IPromtActivityHelperCallback {

    /** The translated text is a phrase of an installed phrase book (srcDir, trgDir: its languages). */
    void showPhraseBookItem(int phraseId, String srcDir, String trgDir);

    /**
     * A translation is done: html is the result page (null when it failed), shortText a plain
     * short form of it. isComplete reopens the screen for the next translation.
     */
    void onTranslateResult(String html, String shortText, boolean isWord, boolean isOffline, boolean isComplete);

    SharedPreferences getPerferences();

    /** The offline word dictionary, null when there is none to use. */
    IOfflineDictionary getOfflineDictionary();

    /** The lock to hold while the offline dictionary is used (it may be closed meanwhile). */
    Object getOfflineDictionarySync();

    /** left = user name, right = password of the translation service, null when it needs none. */
    Pair<String, String> getAuthData();

    Spinner getTplCtrl();

    Spinner getInDirCtrl();

    Spinner getOutDirCtrl();

    String getSource();

    /** The id of the active template (topic). */
    String getTplCode();

    void setVisibleLinkEDToResult(boolean visible);

    /** The connector has its service data: fill the controls. Called off the UI thread. */
    void onInitApp() throws PromtServiceException;

    /** The translation service answered (after onInitApp). */
    void onAppConnected();

    void showServerConnectionDialog(String message);

    /** The service refused the account (action: what was refused). */
    void showLoginAndPasswordDialog(String action);

    void showAlert(String msg);

    void onChangeAuthData(String userName, String password);

    /** Puts a new source text in and translates it. */
    void onUpdateSourceText(String text);

    IForvoConnector getForvoConnector();

    IPromtConnector getConnector();

    void alertEconomyTrafficDialogTwo(Context context, int msgId, Runnable onContinue);

    Activity getActivity();

    Context getContext();

    Resources getResources();

    PromtTTS getTTS(Activity activity, TextToSpeech.OnInitListener listener);

    /** The offline dictionary is to be used for words now (a subscriber, and offline preferred or no network). */
    boolean isOfflineDictionaryEnabled();

    boolean isOfflineDictionaryExists(int srcLangId, int trgLangId);

    boolean isOfflineDictionaryAllowed();

    boolean isOfflineDictionaryInstalled();

    void showOfflineDictionarySettings();
}
