/*
 * Checks online translation on the translator screen: each test reaches HwTRRUActivity, enters
 * text through a button, Enter, a shared intent or the clipboard, and waits until the newest
 * History entry has that text as its key, which is the sign that a translation has finished. The
 * result is then read from the last page the WebView loaded, the header and logo, the clipboard,
 * started intents and the Favorites store. History and Favorites live on across tests in the same
 * process, so the @Before method empties both first. Small static helpers wrap typing and
 * translating, picking a spinner item by name and a synthetic right swipe.
 */
package com.talsafen.hwcn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talsafen.offlinelib.ProviderInfo;
import com.talsafen.offlinelib.R;
import com.talsafen.pmtappfree.HwTRRUActivity;
import com.talsafen.promtservicelib.Favorites;
import com.talsafen.promtservicelib.History;
import com.talsafen.promtservicelib.HistoryElement;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.Slid;
import com.talsafen.promtservicelib.SpinnerData;
import com.talsafen.promtservicelib.passport.PromtPassportUtils;
import com.talsafen.promtservicelib.phrasebook.ShowTextActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** Online translation on the translator screen, started from the launcher against the local translation server. */
@RunWith(RobolectricTestRunner.class)
public class TranslateTest {

    @Before
    public void freshInstall() {
        // the history is kept per process; a fresh install has none
        History.get().clear(TestApp.context());
        // Favorites are emptied too, because the star test counts them from zero.
        Favorites.get().clear(TestApp.context());
    }

    @Test
    public void textAndWordTranslateInTwoDirectionsIntoHistory() {
        HwTRRUActivity main = TestApp.start().get();
        assertEquals("English", selected(main, R.id.spinnerInDir));
        // The source stays at its default, English; select only changes the target.
        select(main, R.id.spinnerOutDir, "Russian");
        String html = translate(main, "The cat is on the table");
        // The page is passed as the assertion message, so a failure prints what was actually
        // shown.
        assertTrue(html, html.contains("Кошка на стол"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutResult).getVisibility());
        assertEquals("Translation from English into Russian by", text(main, R.id.textResHeader));
        ImageView logo = main.findViewById(R.id.textResLogo);
        assertTrue(logo.isShown());
        // The logo's drawable must come from the resource that ProviderInfo gives for the same
        // provider id the history entry records.
        assertEquals(ProviderInfo.fromId("promt").getLogoResId(), shadowOf(logo.getDrawable()).getCreatedFromResId());
        // lastHistory returns the newest History entry; its key is the source text and its
        // translation the page shown.
        HistoryElement last = OfflineTest.lastHistory();
        assertEquals("The cat is on the table", last.key);
        assertEquals(html, last.translation);
        assertEquals(Slid.English.Id(), last.srcId);
        assertEquals(Slid.Russian.Id(), last.trgId);
        assertEquals("promt", last.provider);
        // A phrase is stored with word false; the single word below is stored with word true.
        assertFalse(last.word);
        // the provider's logo opens its site
        logo.performClick();
        // Tapping the logo starts a view intent whose data is the provider's site.
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().startsWith("https://www.online-translator.com/"));

        // a single word gives its dictionary entry, the template's sense first
        html = translate(main, "table");
        // The second word must come after the first; if it is missing its index is -1, which is
        // below the first and fails.
        assertTrue(html, html.indexOf("стол") > 0 && html.indexOf("таблица") > html.indexOf("стол") && html.contains("Computers"));
        assertTrue(OfflineTest.lastHistory().word);
        assertEquals("table", OfflineTest.lastHistory().key);
        // Two translations give exactly two entries, so neither one was stored twice.
        assertEquals(2, History.get().getElements(main).size());
        // a swipe to the right brings the earlier translation back
        swipeRight(main.findViewById(R.id.cvTrg));
        // The looper clock is moved 2 s ahead so any delayed or animated restore has completed
        // before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("The cat is on the table", text(main, R.id.edText));
        assertTrue(shadowOf((WebView) main.findViewById(R.id.resWebView)).getLastLoadDataWithBaseURL().data.contains("Кошка на стол"));

        // another direction; Enter translates as the default setting says
        select(main, R.id.spinnerInDir, "Russian");
        select(main, R.id.spinnerOutDir, "English");
        EditText ed = main.findViewById(R.id.edText);
        // Setting the text and then appending a newline acts as Enter; no button is pressed, so
        // the history key is the only sign of completion.
        ed.setText("Кошка и собака");
        ed.getText().append("\n");
        TestApp.waitFor("translation", () -> "Кошка и собака".equals(OfflineTest.lastHistory().key));
        assertTrue(OfflineTest.lastHistory().translation, OfflineTest.lastHistory().translation.contains("Cat and dog"));
        // After the translation the field holds the text without the appended newline.
        assertEquals("Кошка и собака", ed.getText().toString());
        assertEquals(Slid.Russian.Id(), OfflineTest.lastHistory().srcId);
        assertEquals(Slid.English.Id(), OfflineTest.lastHistory().trgId);
        assertEquals("Translation from Russian into English by", text(main, R.id.textResHeader));
    }

    @Test
    public void swapAndAutoSource() {
        HwTRRUActivity main = TestApp.start().get();
        View swap = main.findViewById(R.id.imageSwap);
        // Swapping exchanges the two spinners, so the pair reached by start must have had French
        // as its target.
        swap.performClick();
        TestApp.settle(50);
        assertEquals("French", selected(main, R.id.spinnerInDir));
        assertEquals("English", selected(main, R.id.spinnerOutDir));
        assertTrue(translate(main, "Le chat et le chien").contains("The cat and the dog"));

        // no swap while the source is detected; the detected language is shown as the source
        select(main, R.id.spinnerInDir, "Auto-detect");
        // With auto-detect as the source there is nothing to swap with, so the button is disabled.
        assertFalse(swap.isEnabled());
        select(main, R.id.spinnerOutDir, "English");
        String html = translate(main, "Hallo und danke");
        assertTrue(html, html.contains("Hello and thanks"));
        // The detected language is stored as the source id, and the source spinner switches to it.
        assertEquals(Slid.German.Id(), OfflineTest.lastHistory().srcId);
        assertEquals("German", selected(main, R.id.spinnerInDir));
    }

    @Test
    public void emptySourceTranslatesNothing() {
        HwTRRUActivity main = TestApp.start().get();
        // Both an empty and a whitespace-only source must be ignored.
        for (String text : new String[] {"", "   "}) {
            ((EditText) main.findViewById(R.id.edText)).setText(text);
            main.findViewById(R.id.fabTranslate).performClick();
            // Real time is waited because the check is that nothing happens; waitFor would have
            // nothing to wait for.
            TestApp.settle(300);
            assertEquals(View.GONE, main.findViewById(R.id.layoutResult).getVisibility());
            assertEquals(0, History.get().getElements(main).size());
            // An error dialog would also count as a failure, so no alert may be showing.
            assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void resultButtonsCopyShareShowStarAndClear() {
        HwTRRUActivity main = TestApp.start().get();
        translate(main, "Good morning");
        // The translation of the source above is expected to read exactly this.
        String shown = "Bon matin";

        main.findViewById(R.id.ibCopyTranslate).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is trimmed before comparing, so surrounding whitespace or line breaks do
        // not matter.
        assertEquals(shown, clipboard.getPrimaryClip().getItemAt(0).getText().toString().trim());
        assertEquals(main.getString(R.string.copy_text_alert), ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.ibShareTranslate).performClick();
        // Share starts a chooser that wraps the actual send intent in EXTRA_INTENT.
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals(shown, send.getStringExtra(Intent.EXTRA_TEXT).trim());

        main.findViewById(R.id.ibShowTrans).performClick();
        // Idling lets anything the click posted run before the started intent is read.
        ShadowLooper.idleMainLooper();
        Intent full = shadowOf(main).getNextStartedActivity();
        assertEquals(ShowTextActivity.class.getName(), full.getComponent().getClassName());
        Activity fullScreen = Robolectric.buildActivity(ShowTextActivity.class, full).setup().get();
        assertEquals(shown, ((TextView) fullScreen.findViewById(R.id.target)).getText().toString().trim());

        // a favourite needs the user signed in
        View star = main.findViewById(R.id.ibFavTrans);
        star.performClick();
        // Without a token the star opens a sign-in dialog and stores nothing.
        Dialog signIn = ShadowDialog.getLatestDialog();
        assertTrue(signIn != null && signIn.isShowing());
        assertEquals(0, Favorites.get().getElements(main).size());
        signIn.dismiss();
        // A token is stored as JSON with an access_token field; from then on the star toggles: the
        // first click adds the source text as the favourite's key, and the second removes it.
        PromtPassportUtils.setPromtToken(main, "{\"access_token\":\"token-of-the-test\"}");
        star.performClick();
        assertEquals("Good morning", Favorites.get().getElements(main).peek().key);
        star.performClick();
        assertEquals(0, Favorites.get().getElements(main).size());

        // Clearing empties the source field and hides the whole result area.
        main.findViewById(R.id.ibCleareText).performClick();
        assertEquals("", text(main, R.id.edText));
        assertEquals(View.GONE, main.findViewById(R.id.layoutResult).getVisibility());

        // a quote and parenthesis inside the translation stay in the copied text
        translate(main, "Good morning ('Tom')");
        main.findViewById(R.id.ibCopyTranslate).performClick();
        assertEquals("Bon matin ('Tom')", clipboard.getPrimaryClip().getItemAt(0).getText().toString().trim());
    }

    @Test
    public void textSharedIntoTheAppTranslates() {
        LocalServers.start();
        TestApp.tutorialDone();
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "I love my dog");
        // Resolving a plain-text send must reach the translator activity, so the manifest has to
        // register it for shared text.
        String name = TestApp.context().getPackageManager().resolveActivity(send, 0).activityInfo.name;
        assertEquals(HwTRRUActivity.class.getName(), name);
        HwTRRUActivity main = Robolectric.buildActivity(HwTRRUActivity.class, send.setClassName(TestApp.context(), name)).setup().get();
        // Nothing is pressed: receiving the shared text alone must produce exactly one history
        // entry.
        TestApp.waitFor("translation", () -> History.get().getElements(main).size() == 1);
        assertEquals("I love my dog", OfflineTest.lastHistory().key);
        assertTrue(OfflineTest.lastHistory().translation, OfflineTest.lastHistory().translation.contains("Je amour mon chien"));
        assertEquals("I love my dog", text(main, R.id.edText));
    }

    @Test
    public void withoutServiceNorCacheTheStartAsksToCheckTheConnection() {
        // With no servers and no active network, the start finds neither the service nor anything
        // cached.
        LocalServers.stop();
        TestApp.tutorialDone();
        ConnectivityManager cm = (ConnectivityManager) TestApp.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored for the retry.
        NetworkInfo connected = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        HwTRRUActivity main = Robolectric.buildActivity(HwTRRUActivity.class, TestApp.launcherIntent()).setup().get();
        TestApp.settle(200);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.check_connection_msg), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The language lists stay empty while the dialog is up.
        assertEquals(0, ((Spinner) main.findViewById(R.id.spinnerInDir)).getCount());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Retry while still offline keeps the dialog open instead of loading.
        assertTrue(dialog.isShowing());

        // back online: Retry loads the languages
        LocalServers.start();
        shadowOf(cm).setActiveNetworkInfo(connected);
        // After the servers and network are restored, Retry closes the dialog and the languages
        // load.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        TestApp.waitFor("languages", () -> ((Spinner) main.findViewById(R.id.spinnerOutDir)).getCount() > 0);
        assertEquals("English", selected(main, R.id.spinnerInDir));
    }

    @Test
    public void translationFailsWhileTheServiceIsDownAndWorksOnceItIsBack() {
        HwTRRUActivity main = TestApp.start().get();
        // Stopped only after start, so the languages are already loaded and only the translation
        // itself fails.
        LocalServers.stop();
        try {
            ((EditText) main.findViewById(R.id.edText)).setText("Bread and water");
            main.findViewById(R.id.fabTranslate).performClick();
            // One second of real time, after which the result must still be hidden and history
            // empty.
            TestApp.settle(1000);
            assertEquals(View.GONE, main.findViewById(R.id.layoutResult).getVisibility());
            assertEquals(0, History.get().getElements(main).size());
        } finally {
            // The servers are restarted even if an assertion fails, so later tests still find
            // them.
            LocalServers.start();
        }
        // The text is still in the field, so a second press translates it with nothing retyped.
        main.findViewById(R.id.fabTranslate).performClick();
        TestApp.waitFor("translation", () -> History.get().getElements(main).size() == 1);
        assertTrue(OfflineTest.lastHistory().translation.contains("Pain et eau"));
    }

    @Test
    public void clipboardTextIsPastedAndTranslatedOnReturn() {
        ActivityController<HwTRRUActivity> controller = TestApp.start();
        PMTUtils.setClipboardText(TestApp.context(), "Thanks");
        // Pausing and resuming is what makes the app read the clipboard and translate its text.
        controller.pause().resume();
        TestApp.waitFor("translation", () -> History.get().getElements(controller.get()).size() == 1);
        assertEquals("Thanks", OfflineTest.lastHistory().key);
        assertTrue(OfflineTest.lastHistory().translation, OfflineTest.lastHistory().translation.contains("merci"));
        // the same clipboard text is not pasted again
        ((EditText) controller.get().findViewById(R.id.edText)).setText("");
        controller.pause().resume();
        // Checked right after resume, without waiting, so a paste posted for later would pass
        // unseen.
        assertEquals("", text(controller.get(), R.id.edText));
    }

    static void swipeRight(View view) {
        // x is placed as a share of the screen width, so the swipe spans 90% of any screen.
        int width = view.getResources().getDisplayMetrics().widthPixels;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 5; i++) {
            // Six events ten ms apart: a down, four moves and an up, all at y = 20.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // x runs from 0.05 to 0.95 of the width in steps of 0.18; on a 320 px wide screen that
            // is 16, 73.6, 131.2, 188.8, 246.4 and 304.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, width * (0.05f + 0.18f * i), 20, 0));
        }
    }

    /** Types text and presses the translate button; gives the result page the WebView shows. */
    static String translate(HwTRRUActivity main, String text) {
        // OfflineTest.tapTranslate enters the text and presses the translate button.
        OfflineTest.tapTranslate(main, text);
        // The key must also equal this text, so an entry left by an earlier call does not end the
        // wait too soon.
        TestApp.waitFor("translation of " + text, () -> History.get().getElements(main).size() > 0 && text.equals(OfflineTest.lastHistory().key));
        WebView web = main.findViewById(R.id.resWebView);
        // The page must be loaded with the assets' images folder as its base URL, which relative
        // image links inside the page depend on.
        assertEquals("file:///android_asset/images/", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String selected(Activity main, int spinnerId) {
        // A spinner with no selection gives null here, and reading spinnerText then throws.
        return ((SpinnerData) ((Spinner) main.findViewById(spinnerId)).getSelectedItem()).spinnerText;
    }

    /** Picks the item of that name in the spinner, as the user does. */
    static void select(Activity main, int spinnerId, String name) {
        Spinner spinner = main.findViewById(spinnerId);
        List<String> items = StartTest.items(spinner);
        // A name that is not offered fails with the full list of items as the message.
        assertTrue(items.toString(), items.contains(name));
        spinner.setSelection(items.indexOf(name));
        // The looper clock is moved 100 ms ahead so selection callbacks posted for later run, then
        // 50 ms of real time lets follow-up work finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        TestApp.settle(50);
        // The final check catches the app changing the choice back or elsewhere after the
        // selection.
        assertEquals(name, selected(main, spinnerId));
    }
}
