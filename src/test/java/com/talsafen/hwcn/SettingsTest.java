/*
 * Drives the translator activity and the settings screens it opens under Robolectric. The tests
 * check that preference changes reach the translator, that roaming asks once about saving traffic,
 * that offline data moves between device storage and a simulated memory card, and that feedback,
 * help and pushed links open the right screens. Before each test, newProcess removes the card,
 * resets the roaming dialog flag and clears History. open builds each settings screen from the
 * intent the drawer starts and pauses the translator; back finishes that screen and resumes the
 * translator.
 */
package com.talsafen.hwcn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talsafen.content.ContentActivity;
import com.talsafen.content.engine.OfflineDirectionsController;
import com.talsafen.promtservicelib.configfile.ConfigFile;
import com.talsafen.offlinelib.HelpViewActivity;
import com.talsafen.pmtappfree.HwTRRUActivity;
import com.talsafen.pmtappfree.TRRUActivity;
import com.talsafen.promtservicelib.DataLocationManager;
import com.talsafen.promtservicelib.Dialogs;
import com.talsafen.promtservicelib.History;
import com.talsafen.promtservicelib.WebViewActivity;
import com.talsafen.push.PromtPush;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/** Settings, offline settings and the data location, roaming, feedback and help, About. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsTest.ContextWithCard.class)
public class SettingsTest {
    /**
     * Kept so that open and back can pause and resume the translator around the settings screens.
     */
    private ActivityController<HwTRRUActivity> controller;
    private HwTRRUActivity activity;

    /** A phone with a memory card: its app folder is the second of getExternalFilesDirs. */
    @Implements(className = "android.app.ContextImpl")
    public static class ContextWithCard extends ShadowContextImpl {
        /**
         * Static because the shadow is created by Robolectric; null means no card. newProcess
         * resets it, and card() sets it.
         */
        static File card;

        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            // With no card the real list is returned. With a card, the first entry stays and the
            // card folder becomes the second, so the list then holds exactly two entries.
            File[] dirs = super.getExternalFilesDirs(type);
            return card == null ? dirs : new File[] {dirs[0], card};
        }
    }

    @Before
    public void newProcess() {
        // These static values would otherwise carry over from an earlier test in the same run.
        ContextWithCard.card = null;
        Dialogs.isShowRoamingDlg = false;
        // Cleared so the history counts in a test start at zero.
        History.get().clear(TestApp.context());
    }

    @Test
    public void settingsChangeTheTranslator() {
        start();
        typeAndEnter("cat");
        // With the default settings, Enter translates and so adds one history entry.
        TestApp.waitFor("Enter translates", () -> History.get().getElements(activity).size() == 1);

        PreferenceActivity settings = open(R.string.setting_title);
        // Each click toggles a preference. The fallbacks read below are the opposite of the
        // expected values, so they show the values were really stored.
        click(settings, "PREF_AUTO_TR_ENTER");
        click(settings, "PREF_SAVINGS_TRAFFIC");
        SharedPreferences prefs = activity.getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);
        assertFalse(prefs.getBoolean("PREF_AUTO_TR_ENTER", true));
        assertTrue(prefs.getBoolean("PREF_SAVINGS_TRAFFIC", false));
        back(settings);

        typeAndEnter("dog");
        // A fixed wait, since the check is that nothing is translated.
        TestApp.settle(1500);
        assertEquals("Enter no longer translates", 1, History.get().getElements(activity).size());
        // The Enter character stays in the field when it no longer translates.
        assertEquals("dog\n", ((EditText) activity.findViewById(R.id.edText)).getText().toString());

        roaming();
        // Once traffic saving has been chosen in settings, roaming shows no question and saving is
        // already on.
        assertFalse("the saved choice is not asked again", ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(trafficSaving());
    }

    @Test
    public void roamingAsksOnceToSaveTraffic() {
        start();
        roaming();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(TestApp.texts(dialog.getWindow().getDecorView()).contains(activity.getString(R.string.roaming_alert2)));
        // Nothing is minimised before the question is answered.
        assertFalse(trafficSaving());
        // Agreeing sends the broadcast that turns on traffic saving.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HistoryTest.idle();
        assertTrue(trafficSaving());
    }

    @Test
    public void dataLocationMovesTheOfflineDataToTheCardAndBack() throws Exception {
        // The card gets 50000 free blocks, enough room for the small file written below.
        File card = card(50000);
        start();
        File data = activity.getDir("data", Context.MODE_PRIVATE);
        File words = new File(data, "offline/en_ru/dicts/words.txt");
        words.getParentFile().mkdirs();
        // A one-file offline dictionary in the private data folder, used as the data to move.
        Files.write(words.toPath(), "cat|chat".getBytes("UTF-8"));

        PreferenceActivity offline = open(R.string.offline_title);
        move(offline, R.id.locationCard);
        assertEquals(DataLocationManager.DataLocation.LocationExternal, DataLocationManager.getDataLocation(activity));
        assertEquals("cat|chat", new String(Files.readAllBytes(new File(card, "offline/en_ru/dicts/words.txt").toPath()), "UTF-8"));
        // The move removes the source after copying it.
        assertFalse(words.exists());
        assertEquals(new File(card, "offline").getPath(), OfflineDirectionsController.getInstalledPath(activity));
        // The location preference's summary changes to the card message.
        assertEquals(activity.getString(R.string.copy_data_external), summary(offline, "PREF_DATA_LOCATION"));

        move(offline, R.id.locationDevice);
        assertEquals(DataLocationManager.DataLocation.LocationInternal, DataLocationManager.getDataLocation(activity));
        assertEquals("cat|chat", new String(Files.readAllBytes(words.toPath()), "UTF-8"));
        // Moving back removes the offline folder from the card.
        assertFalse(new File(card, "offline").exists());
        assertEquals(new File(data, "offline").getPath(), OfflineDirectionsController.getInstalledPath(activity));

        click(offline, "PREF_CONTENT");
        // The content row opens the content screen.
        assertEquals(ContentActivity.class.getName(), shadowOf(offline).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theCardIsOfferedOnlyWhenPresentWithRoom() throws Exception {
        start();
        PreferenceActivity offline = open(R.string.offline_title);
        Dialog dialog = locationDialog(offline);
        // Without a card, the card option is disabled and explains why.
        assertFalse(dialog.findViewById(R.id.locationCard).isEnabled());
        assertEquals(activity.getString(R.string.copy_data_nosd), ((TextView) dialog.findViewById(R.id.txtCard)).getText().toString());
        dialog.dismiss();

        // A card with zero free blocks, while offline data exists, is offered but has no room.
        card(0);
        File words = new File(activity.getDir("data", Context.MODE_PRIVATE), "offline/en_ru/dicts/words.txt");
        words.getParentFile().mkdirs();
        Files.write(words.toPath(), "cat|chat".getBytes("UTF-8"));
        dialog = locationDialog(offline);
        assertFalse(dialog.findViewById(R.id.locationCard).isEnabled());
        // The no-room message is a format string, so only the text before its first placeholder is
        // compared.
        assertTrue(((TextView) dialog.findViewById(R.id.txtCard)).getText().toString().startsWith(
                activity.getString(R.string.copy_data_nomem).split("%")[0]));
    }

    @Test
    public void feedbackMailCarriesTheSystemInfoAndHelpTopicsOpen() throws Exception {
        start();
        drawer(R.string.feedback_menu_item);
        // Drains every intent started so far, so the next one read is the one from the feedback
        // row.
        while (shadowOf(activity).getNextStartedActivity() != null)
            ; // what the start asked for (permissions)
        View help = activity.findViewById(R.id.idHelpContent);
        row(help, activity.getString(R.string.feedback_item_0)).performClick();
        Intent[] mail = new Intent[1];
        // A one-element array lets the lambda hand the intent it found back to the test.
        TestApp.waitFor("the mail", () -> (mail[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_SENDTO, mail[0].getAction());
        assertEquals("mailto:" + activity.getString(R.string.feedback_email), mail[0].getDataString());
        // The subject ends with the app version tag in angle brackets.
        assertTrue(mail[0].getStringExtra(Intent.EXTRA_SUBJECT).endsWith("<22.3.327.hwcn>"));
        String body = mail[0].getStringExtra(Intent.EXTRA_TEXT);
        // The mail body carries the Android release, the API level and the device model.
        assertTrue(body, body.contains("Android " + Build.VERSION.RELEASE + " (Api " + Build.VERSION.SDK_INT + ")"));
        assertTrue(body, body.contains(Build.MODEL));

        row(help, activity.getString(R.string.feedback_item_1)).performClick();
        // The second row opens this package's store page.
        assertEquals("market://details?id=com.talsafen.hwcn", shadowOf(activity).getNextStartedActivity().getDataString());

        row(help, "History and favourites").performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        // A help topic opens a page under phone/ in HelpViewActivity, titled with the topic's
        // name.
        assertTrue(page.getDataString(), page.getDataString().endsWith("/phone/history.html"));
        assertEquals(HelpViewActivity.class.getName(), page.getComponent().getClassName());
        HelpViewActivity view = Robolectric.buildActivity(HelpViewActivity.class, page).setup().get();
        assertEquals("History and favourites", view.getSupportActionBar().getTitle().toString());
        WebView web = view.findViewById(R.id.webview_browser);
        assertEquals(page.getDataString(), shadowOf(web).getLastLoadedUrl());
        // The page address is fetched to check that it serves HTML.
        try (InputStream in = new URL(page.getDataString()).openStream()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<html"));
        }
    }

    @Test
    public void aPushedLinkOpensInTheAppsBrowser() {
        start();
        String url = ConfigFile.getContentUrl() + "/offlinedict/android/help/content/2.1/phone/translate.html";
        // A pushed action starting with "url:" carries the link to open.
        activity.sendBroadcast(new Intent(PromtPush.BROADCAST_PUSH_ACTION).putExtra("action", "url:" + url));
        Intent[] opened = new Intent[1];
        // The browser is started through the application, so its started activities are the ones
        // polled here.
        TestApp.waitFor("the link", () -> (opened[0] = shadowOf(activity.getApplication()).getNextStartedActivity()) != null
                && WebViewActivity.class.getName().equals(opened[0].getComponent().getClassName()));
        WebViewActivity browser = Robolectric.buildActivity(WebViewActivity.class, opened[0]).setup().get();
        assertEquals(url, shadowOf((WebView) browser.findViewById(R.id.webview_browser)).getLastLoadedUrl());
    }

    // ---------------------------------------------------------------------------------------

    private void start() {
        controller = TestApp.start();
        activity = controller.get();
    }

    /**
     * Appending a newline acts as Enter; whether that translates depends on PREF_AUTO_TR_ENTER.
     */
    private void typeAndEnter(String text) {
        EditText source = activity.findViewById(R.id.edText);
        source.setText(text);
        source.getText().append('\n');
        HistoryTest.idle();
    }

    /**
     * True if any broadcast sent so far had the minimise-traffic action; broadcasts accumulate, so
     * once true it stays true within a test.
     */
    private boolean trafficSaving() {
        for (Intent sent : shadowOf(activity.getApplication()).getBroadcastIntents())
            if (TRRUActivity.MINIMIZE_TRAFFIC_ACTION.equals(sent.getAction()))
                return true;
        return false;
    }

    /** The phone joins a mobile network abroad. */
    private void roaming() {
        // A connected mobile network marked as roaming, made the active network and then announced
        // by the connectivity broadcast.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        info.setRoaming(true);
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        HistoryTest.idle();
    }

    /** A memory card with the given free blocks; returns the app's folder on it. */
    private static File card(int freeBlocks) {
        // The card root is mounted and given 100000 blocks, of which freeBlocks are free and
        // available.
        File root = ShadowEnvironment.addExternalDir("sdcard1");
        ShadowEnvironment.setExternalStorageState(root, Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(root, 100000, freeBlocks, freeBlocks);
        // Internal storage gets 50000 of 100000 blocks free, so space checks for the device side
        // also have figures.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        // The app's folder on the card, created now and returned by getExternalFilesDirs as its
        // second entry.
        ContextWithCard.card = new File(root, "Android/data/com.talsafen.hwcn/files");
        ContextWithCard.card.mkdirs();
        return ContextWithCard.card;
    }

    private void drawer(int title) {
        HistoryTest.drawer(activity, title);
    }

    /** Opens a settings screen from the drawer, over the paused translator. */
    private PreferenceActivity open(int title) {
        drawer(title);
        // The drawer's click started the settings screen; its intent names the class that is built
        // below.
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Paused first, so the translator is in the state it has under a screen opened over it.
        controller.pause();
        try {
            return (PreferenceActivity) Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private void back(Activity screen) {
        // Finishing the screen and resuming the translator lets it pick up the changed
        // preferences.
        screen.finish();
        controller.resume();
        HistoryTest.idle();
    }

    private static int position(PreferenceActivity screen, String key) {
        // A linear scan over the list's preference items; a missing key fails the test.
        ListAdapter adapter = screen.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (key.equals(((android.preference.Preference) adapter.getItem(i)).getKey()))
                return i;
        throw new AssertionError("no preference " + key);
    }

    private static void click(PreferenceActivity screen, String key) {
        int i = position(screen, key);
        // Clicked by position, with no view; the item id passed is the same position.
        screen.getListView().performItemClick(null, i, i);
        HistoryTest.idle();
    }

    private static String summary(PreferenceActivity screen, String key) {
        return String.valueOf(((android.preference.Preference) screen.getListView().getAdapter()
                .getItem(position(screen, key))).getSummary());
    }

    private static Dialog locationDialog(PreferenceActivity offline) {
        click(offline, "PREF_DATA_LOCATION");
        // The dialog that the location click opened is the latest one shown.
        return ShadowDialog.getLatestDialog();
    }

    /** Picks a place in the data location dialog and agrees to the move; waits until it ended. */
    private void move(PreferenceActivity offline, int place) {
        Dialog dialog = locationDialog(offline);
        RadioButton button = dialog.findViewById(place);
        // The chosen place must be offered before it is picked.
        assertTrue(button.isEnabled());
        button.performClick();
        // Picking a place asks for confirmation in an AlertDialog, which replaces the location
        // dialog as the latest one.
        TestApp.waitFor("the question", () -> {
            HistoryTest.idle();
            return ShadowDialog.getLatestDialog() instanceof AlertDialog;
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The move is finished once the location dialog has closed and DataLocationManager no
        // longer reports a move in progress.
        TestApp.waitFor("the move", () -> {
            HistoryTest.idle();
            return !dialog.isShowing() && !DataLocationManager.isInProcess();
        });
    }

    private static View row(View list, String text) {
        View found = HistoryTest.withText(list, text);
        assertNotNull("no row " + text, found);
        // The view holding the text sits inside its row, and the row is what is clicked.
        return (View) found.getParent();
    }
}
