/*
 * Drives the launcher activity under Robolectric to check the dialog translator's two-sided list,
 * voice input and spoken output. The helpers open the dialog screen from the drawer and type or
 * dictate a line on one side. They then wait until the list adapter reaches an expected row count
 * and read every row's texts back. Voice tests first register a recognition service in the shadow
 * package manager and bind SpeechRecognizerService, then feed results into the latest shadow
 * recognizer. What gets spoken depends on which locales each test adds to ShadowTextToSpeech
 * before it starts the activity.
 */
package com.talsafen.hwcn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talsafen.offlinelib.R;
import com.talsafen.offlinelib.SpeechRecognizerService;
import com.talsafen.offlinelib.dialog_translator.DialogTranslatorCache;
import com.talsafen.promtservicelib.History;
import com.talsafen.promtservicelib.HistoryElement;
import com.talsafen.pmtappfree.HwTRRUActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The dialog translator (drawer → Dialog), voice input through Android's SpeechRecognizer
 * (Robolectric's shadow stands in for the device's recognizer) and speech output through
 * TextToSpeech (its shadow tells which languages the device speaks).
 */
@RunWith(RobolectricTestRunner.class)
public class DialogSpeechTest {

    /**
     * Shadow of the application, used to grant permissions and to make bindService return a chosen
     * binder.
     */
    private static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /**
     * Waits until the list exists and also has an adapter, since its rows can't be counted before
     * then. It returns the root view so both sides' controls can be found through it.
     */
    private static View openDialog(Activity a) {
        HistoryTest.drawer(a, R.string.dialog_menu_item);
        TestApp.waitFor("dialog screen", () -> {
            View v = a.findViewById(R.id.listContent);
            return v != null && ((ListView) v).getAdapter() != null;
        });
        return a.findViewById(R.id.listContent).getRootView();
    }

    /** A side types a line and sends it; waits until the list has that many rows. */
    private static void type(View root, int keyboard, String text, int rows) {
        // The keyboard button clicked first is the side's own (keyboardSrc or keyboardTrg), so the
        // text that follows is sent from that side.
        root.findViewById(keyboard).performClick();
        ((EditText) root.findViewById(R.id.editSrc)).setText(text);
        root.findViewById(R.id.ok).performClick();
        // rows is the total expected after this line, not the number added: each line sent adds
        // one row, so the second line sent waits for 2.
        waitRows(root, rows);
    }

    private static void waitRows(View root, int rows) {
        ListView list = root.findViewById(R.id.listContent);
        // The count is read afresh on each poll, because the row appears only after the
        // translation is done.
        TestApp.waitFor(rows + " rows", () -> list.getAdapter().getCount() == rows);
    }

    /** The texts of the rows as DTAdapter shows them. */
    private static List<String> rows(View root) {
        // Each row is built anew with a null convertView and all of its texts are collected, so
        // one row yields its source and then its translation, e.g. "good friend", "bon ami".
        ListView list = root.findViewById(R.id.listContent);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.addAll(TestApp.texts(list.getAdapter().getView(i, null, list)));
        return out;
    }

    /**
     * True if any stored history entry has exactly this key and this short translation.
     */
    private static boolean inHistory(String key, String translation) {
        for (HistoryElement he : History.get().getElements(TestApp.context()))
            if (key.equals(he.key) && translation.equals(he.short_translation))
                return true;
        return false;
    }

    /** The device has a speech recognizer; binding SpeechRecognizerService gives a service as the system makes it. */
    private static void recognizerOnDevice() {
        // Registers a service for RecognitionService.SERVICE_INTERFACE, so a query for recognition
        // services resolves to one.
        ResolveInfo ri = new ResolveInfo();
        ri.serviceInfo = new ServiceInfo();
        ri.serviceInfo.packageName = "com.example.recognizer";
        ri.serviceInfo.name = "com.example.recognizer.Service";
        shadowOf(TestApp.context().getPackageManager())
                .addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), ri);
        // Creates a real SpeechRecognizerService and makes a bind to its component return that
        // instance's binder.
        SpeechRecognizerService svc = Robolectric.buildService(SpeechRecognizerService.class).create().get();
        app().setComponentNameAndServiceForBindService(
                new ComponentName(TestApp.context(), SpeechRecognizerService.class), svc.onBind(null));
    }

    /** The shown speech dialog listens in lang and hears text from the recognizer; the user taps Done. */
    private static void recognize(String lang, String text) {
        // All four checks must hold before going on: the AlertDialog is showing, a recognizer
        // exists and it has been sent its listening intent. Reading that intent any earlier would
        // give null.
        TestApp.waitFor("speech dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null
                && shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent() != null);
        SpeechRecognizer rec = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // The requested language must be the side's locale, e.g. "en_US" on the main screen and
        // "fr" for the dialog's target side.
        assertEquals(lang, shadowOf(rec).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        Bundle b = new Bundle();
        // The heard text arrives as a one-element list under RESULTS_RECOGNITION.
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        // Results are delivered before Done is pressed, so the dialog holds the text to hand back
        // when its positive button is clicked.
        shadowOf(rec).triggerOnResults(b);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Only French is given a voice. A French translation is spoken, while the English one brings
     * the not-available toast, and only French rows get a speaker icon. The second half restarts
     * the activity to see the rows reloaded, clears them with confirmation and swaps the sides
     * with the logo.
     */
    @Test
    public void dialogTranslatesEachSideKeepsItAndClears() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRENCH);
        ActivityController<HwTRRUActivity> c = TestApp.start();
        View root = openDialog(c.get());
        assertEquals("EN", ((TextView) root.findViewById(R.id.langSrc)).getText().toString());
        assertEquals("FR", ((TextView) root.findViewById(R.id.langTrg)).getText().toString());
        // Typed on the EN side, the line becomes row 0 and its French translation is spoken.
        type(root, R.id.keyboardSrc, "good friend", 1);
        // the translation is spoken in the other side's language
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("bon ami", tts.getLastSpokenText());
        assertEquals("fr", tts.getCurrentLanguage().getLanguage());
        // The target side sends French text that is translated to English. With no English voice
        // the toast appears and the last spoken text stays "bon ami".
        type(root, R.id.keyboardTrg, "chat et chien", 2);
        // this device has no English voice: the message, and nothing more is said
        assertEquals(c.get().getString(R.string.tts_err_lang_not_available), ShadowToast.getTextOfLatestToast());
        assertEquals("bon ami", tts.getLastSpokenText());
        // Each row gives its source and then its translation, in the order the lines were sent.
        List<String> dialog = Arrays.asList("good friend", "bon ami", "chat et chien", "cat and dog");
        assertEquals(dialog, rows(root));
        // a row's speaker shows only where the device speaks the translation's language
        ListView list = root.findViewById(R.id.listContent);
        // Row 0's translation is French, which has a voice, so its speaker is visible. Row 1's
        // translation is English, so its speaker is gone.
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.dtSpeak).getVisibility());
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.dtSpeak).getVisibility());
        // Both directions also land in the shared history, keyed by the typed text.
        assertTrue(inHistory("good friend", "bon ami"));
        assertTrue(inHistory("chat et chien", "cat and dog"));
        // The activity is torn down fully, so the next start must load the dialog from storage.
        c.pause().stop().destroy();

        c = TestApp.start();
        root = openDialog(c.get());
        assertEquals(dialog, rows(root));
        // Clear first asks for confirmation. The positive button confirms it, and the looper is
        // idled so the emptied list is shown before it is read.
        shadowOf(c.get()).clickMenuItem(R.id.menu_clear);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, rows(root).size());
        assertEquals(View.VISIBLE, root.findViewById(R.id.helpView).getVisibility());
        // Besides the list, the saved dialog cache must be empty too.
        assertEquals(0, DialogTranslatorCache.load(TestApp.context()).size());
        // the logo swaps the sides
        root.findViewById(R.id.logo).performClick();
        assertEquals("FR", ((TextView) root.findViewById(R.id.langSrc)).getText().toString());
        assertEquals("EN", ((TextView) root.findViewById(R.id.langTrg)).getText().toString());
    }

    /**
     * On the main screen the first mic tap asks only for RECORD_AUDIO. The grant comes back
     * through onRequestPermissionsResult between pause and resume, as when the system's dialog
     * covers the screen. The recognized text then fills the source field, and a speech dialog that
     * is showing is shown anew after the activity is recreated.
     */
    @Test
    public void micAsksForPermissionAndPutsRecognizedTextInSource() {
        recognizerOnDevice();
        // storage was allowed at the first start, so no other request is still open
        app().grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<HwTRRUActivity> c = TestApp.start();
        View mic = c.get().findViewById(R.id.ibMic);
        assertEquals(View.VISIBLE, mic.getVisibility());
        mic.performClick();
        ShadowActivity.PermissionsRequest req = shadowOf(c.get()).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(req.requestedPermissions));
        // the user allows it in the system's dialog, which paused the screen
        app().grantPermissions(Manifest.permission.RECORD_AUDIO);
        c.pause();
        c.get().onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        c.resume();
        recognize("en_US", "good day");
        EditText ed = c.get().findViewById(R.id.edText);
        TestApp.waitFor("source text", () -> ed.getText().toString().equals("good day"));
        // the speech dialog shown again comes back after a rotation
        c.get().findViewById(R.id.ibMic).performClick();
        TestApp.waitFor("speech dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        // recreate destroys and rebuilds the activity. The test passes only when a different
        // dialog instance from the one held is showing.
        c.recreate();
        TestApp.waitFor("speech dialog after the rotation", () -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * The target side's mic listens in French. The heard "chat" becomes the source of a new row,
     * with its English translation next to it.
     */
    @Test
    public void dialogMicTranslatesSpokenLineForItsSide() {
        recognizerOnDevice();
        app().grantPermissions(Manifest.permission.RECORD_AUDIO);
        View root = openDialog(TestApp.start().get());
        root.findViewById(R.id.micTrg).performClick();
        recognize("fr", "chat");
        waitRows(root, 1);
        assertEquals(Arrays.asList("chat", "cat"), rows(root));
    }

    /**
     * With both voices present, the source speaker reads the typed text in English. After
     * translating, the translation's speaker reads the result in French.
     */
    @Test
    public void speakButtonsSpeakTextInItsLanguage() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRENCH);
        Activity a = TestApp.start().get();
        ((EditText) a.findViewById(R.id.edText)).setText("good night");
        a.findViewById(R.id.ibSpeakSrc).performClick();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("good night", tts.getLastSpokenText());
        assertEquals("en", tts.getCurrentLanguage().getLanguage());
        a.findViewById(R.id.fabTranslate).performClick();
        View speakTrans = a.findViewById(R.id.ibSpeakTrans);
        // The translation's speaker becomes visible only once a translation has arrived, so the
        // test waits for that.
        TestApp.waitFor("translation", () -> speakTrans.getVisibility() == View.VISIBLE);
        speakTrans.performClick();
        // trim() drops any whitespace around the spoken translation, so only the words are
        // compared.
        assertEquals("bon nuit", tts.getLastSpokenText().trim());
        assertEquals("fr", tts.getCurrentLanguage().getLanguage());
    }

    /**
     * No locale is given a voice, so tapping the source speaker shows the not-available toast and
     * nothing is spoken at all (the last spoken text stays null).
     */
    @Test
    public void languageWithoutSpeechGivesMessage() {
        Activity a = TestApp.start().get();
        ((EditText) a.findViewById(R.id.edText)).setText("good night");
        a.findViewById(R.id.ibSpeakSrc).performClick();
        assertEquals(a.getString(R.string.tts_err_lang_not_available), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }
}
