/*
 * Drives the language-pack screen as a user does: from the launcher's drawer through the offline
 * settings to ContentActivity. From there it installs, deletes, updates, cancels and tries to buy
 * packs by tapping buttons and confirming dialogs. The static helpers are package-visible. Each
 * one builds the next activity from the intent the previous one recorded, since Robolectric
 * records activity and service starts without running them. freshProcess resets the helper's
 * static state before each test, and it is called again in the middle of one test to act as a
 * restart. runInstaller runs the ContentInstallerService that the screen queued, and the caller
 * destroys it once its work is seen done.
 */
package com.talsafen.hwcn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.talsafen.content.ContentActivity;
import com.talsafen.content.DetailsFragment;
import com.talsafen.content.PullToRefreshListView;
import com.talsafen.content.engine.ILanguagePack.EContentState;
import com.talsafen.content.engine.LanguagePackHelper;
import com.talsafen.content.engine.LanguagePackInfo;
import com.talsafen.content.services.ContentInstallerService;
import com.talsafen.pmtappfree.HwAccountActivity;
import com.talsafen.pmtappfree.HwTRRUActivity;
import com.talsafen.promtservicelib.phrasebook.PhraseBookHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Language packs: the content screen reached from the launcher; install, update, delete, cancel, buy. */
@RunWith(RobolectricTestRunner.class)
public class ContentScreenTest {

    @Before
    public void freshProcess() {
        // the helper's state is static and this JVM runs many tests: start as a new process does
        LanguagePackHelper.setHelperState(LanguagePackHelper.EHelperState.None);
        PhraseBookHelper.updateInstalledPhrasebooks();
    }

    /** From the launcher: Drawer - Offline - the language packs link; waits for the server's packs. */
    static ContentActivity openContentScreen() {
        // Starts the app and continues from its main activity.
        return openContentScreen(TestApp.start().get());
    }

    static ContentActivity openContentScreen(HwTRRUActivity main) {
        // The drawer's offline item starts a PreferenceActivity; that recorded intent is built
        // into a running activity.
        HistoryTest.drawer(main, R.string.offline_title);
        PreferenceActivity prefs = (PreferenceActivity) start(shadowOf(main).getNextStartedActivity());
        ListView list = prefs.getListView();
        // Finds the PREF_CONTENT row by identity among the adapter's items and clicks it, as a tap
        // on the row would; the click starts ContentActivity.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == prefs.findPreference("PREF_CONTENT"))
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        ContentActivity content = (ContentActivity) start(shadowOf(prefs).getNextStartedActivity());
        PullToRefreshListView packs = content.findViewById(R.id.lv_purchase);
        // The list has header views, so it counts as loaded only when its refresh has ended and it
        // has more rows than headers.
        TestApp.waitFor("the pack list", () -> !packs.isRefreshing() && packs.getCount() > packs.getHeaderViewsCount());
        return content;
    }

    static Activity start(Intent intent) {
        // A null intent means nothing was started, and the test fails here rather than inside
        // buildActivity.
        assertNotNull(intent);
        try {
            // Builds whichever activity class the recorded intent names and takes it through setup
            // (create, start, resume), passing the intent so its extras arrive.
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts of each row of the pack list. */
    static List<List<String>> rows(ContentActivity content) {
        ListView packs = content.findViewById(R.id.lv_purchase);
        List<List<String>> rows = new ArrayList<>();
        // Starts after the header rows, so the first entry is the first pack. Each row is a fresh
        // view from the adapter, and its texts are collected in view order.
        for (int i = packs.getHeaderViewsCount(); i < packs.getCount(); i++)
            rows.add(TestApp.texts(packs.getAdapter().getView(i, null, packs)));
        return rows;
    }

    /** Taps the row of the pack titled title; the details of that pack open. */
    static void openPack(ContentActivity content, String title) {
        ListView packs = content.findViewById(R.id.lv_purchase);
        // Clicks each row whose texts include the title, then waits until the activity's title is
        // that pack's title and the details layout is visible.
        for (int i = 0; i < packs.getCount(); i++) {
            View row = packs.getAdapter().getView(i, null, packs);
            if (TestApp.texts(row).contains(title))
                row.performClick();
        }
        TestApp.waitFor("details of " + title, () -> content.getTitle().toString().equals(title)
                && content.findViewById(R.id.layoutDetails).getVisibility() == View.VISIBLE);
    }

    /** Taps a button and answers the dialog it shows with its positive button. */
    static void tapAndConfirm(Activity activity, int button) {
        // Remembers the dialog shown before the tap, so the wait passes only for a newly shown
        // one.
        Object before = ShadowDialog.getLatestDialog();
        activity.findViewById(button).performClick();
        TestApp.waitFor("the dialog", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A short settle lets the confirmed action begin before the caller checks states.
        TestApp.settle(50);
    }

    /** Runs the installer the screen started, as the system runs a started service; destroy it when done. */
    static ServiceController<ContentInstallerService> runInstaller() {
        // Takes the next queued service start; it must exist, and it is run with startId 1.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("the installer is started", intent);
        return Robolectric.buildService(ContentInstallerService.class, intent).create().startCommand(0, 1);
    }

    /** The installer's notification showing the text textId, or null. */
    static Notification notification(Context context, int textId) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Matches each notification's text with the string resource. String.valueOf turns a
        // missing text into "null" rather than throwing.
        for (Notification n : shadowOf(nm).getAllNotifications())
            if (context.getString(textId).equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))))
                return n;
        return null;
    }

    static String text(Activity activity, int id) {
        return ((Button) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsServerPacks() {
        // Three free packs, then the bundle.
        List<List<String>> rows = rows(openContentScreen());
        assertEquals(4, rows.size());
        String[] titles = {"English – Russian", "German – Russian", "French – Russian"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], rows.get(i).get(0));
            // download size and size on disk
            assertTrue(rows.get(i).toString(), rows.get(i).get(1).matches("\\d+\\.\\d\\d MB") && !rows.get(i).get(1).equals("0.00 MB"));
            assertTrue(rows.get(i).get(2).matches("\\d+\\.\\d\\d MB"));
        }
        assertEquals("All languages", rows.get(3).get(0));
    }

    @Test
    public void phraseBookInstallsAndDeletes() {
        ContentActivity content = openContentScreen();
        openPack(content, "English – Russian");
        LanguagePackInfo pack = LanguagePackHelper.getLanguagePack(0);
        assertEquals(content.getString(R.string.button_action_install), text(content, R.id.btnPb));
        tapAndConfirm(content, R.id.btnPb);
        // The part reads Downloading as soon as the install is confirmed, before the installer has
        // run.
        assertEquals(EContentState.Downloading, pack.getPhrasebookState());
        ServiceController<ContentInstallerService> installer = runInstaller();
        TestApp.waitFor("the phrase book installed", () -> pack.getPhrasebookState() == EContentState.Installed
                && text(content, R.id.btnPb).equals(content.getString(R.string.button_action_delete)));
        // The service is destroyed once its work is seen done, so it does not stay running into
        // the next steps.
        installer.destroy();
        assertTrue(PhraseBookHelper.hasInstalledPhraseBook(content, "en", "ru"));
        // the installer's notification tells so and leads to the content screen
        Notification done = notification(content, R.string.content_succes_install);
        assertEquals(ContentActivity.class.getName(), shadowOf(done.contentIntent).getSavedIntent().getComponent().getClassName());

        // With the book installed, the same button deletes it.
        tapAndConfirm(content, R.id.btnPb);
        TestApp.waitFor("the phrase book deleted", () -> pack.getPhrasebookState() == EContentState.NotInstalled
                && text(content, R.id.btnPb).equals(content.getString(R.string.button_action_install)));
        assertFalse(PhraseBookHelper.hasInstalledPhraseBook(content, "en", "ru"));

        // the screen closed while its details are being worked out again
        ActivityController<ContentActivity> closing = Robolectric.buildActivity(ContentActivity.class, content.getIntent()).setup();
        openPack(closing.get(), "English – Russian");
        ((DetailsFragment) closing.get().getSupportFragmentManager().findFragmentById(R.id.frame_details)).updateData(0);
        // Spins while the main looper is idle, for at most 20 seconds, until the refreshed details
        // post work to it. The activity is then closed with that work still pending, and the idle
        // afterwards runs the work.
        long end = System.currentTimeMillis() + 20000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end)
            Thread.yield();
        closing.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void olderOcrDataUpdates() {
        ContentActivity first = openContentScreen();
        openPack(first, "English – Russian");
        tapAndConfirm(first, R.id.btnOcr1);
        ServiceController<ContentInstallerService> installer = runInstaller();
        // the installer is done only when the helper's state is (it sets Done after Installed)
        TestApp.waitFor("the OCR data installed", () -> LanguagePackHelper.isHelperStateDone()
                && LanguagePackHelper.getLanguagePack(0).getOcr1State() == EContentState.Installed);
        installer.destroy();
        // the server has newer data than the installed one; the next start of the program finds it
        SharedPreferences ocr = first.getSharedPreferences("PREF_OCR_DATA", Context.MODE_PRIVATE);
        // Installed OCR data stores version "1". Writing "0" makes the server's data look newer,
        // and freshProcess then behaves as a restart.
        assertEquals("1", ocr.getString("eng_ver", null));
        ocr.edit().putString("eng_ver", "0").commit();
        freshProcess();

        ContentActivity content = openContentScreen();
        // The update appears in the pack's overall state and in its title text.
        TestApp.waitFor("the update found", () -> LanguagePackHelper.getLanguagePack(0).getState() == EContentState.HasUpdates);
        LanguagePackInfo pack = LanguagePackHelper.getLanguagePack(0);
        assertEquals(content.getString(R.string.lp_state_update), pack.getTitleState(content));
        openPack(content, "English – Russian");
        assertEquals(content.getString(R.string.button_action_update), text(content, R.id.btnOcr1));
        tapAndConfirm(content, R.id.btnOcr1);
        // Updating is set as soon as the update is confirmed.
        assertEquals(EContentState.Updating, pack.getOcr1State());
        installer = runInstaller();
        TestApp.waitFor("the OCR data updated", () -> pack.getOcr1State() == EContentState.Installed
                && text(content, R.id.btnOcr1).equals(content.getString(R.string.button_action_delete)));
        installer.destroy();
        // After the update, the stored version is the server's again.
        assertEquals("1", ocr.getString("eng_ver", null));
    }

    @Test
    public void cancelledDownloadStaysNotInstalled() {
        ContentActivity content = openContentScreen();
        openPack(content, "English – Russian");
        LanguagePackInfo pack = LanguagePackHelper.getLanguagePack(0);
        tapAndConfirm(content, R.id.btnOcr1);
        // the connection is lost: the installer keeps trying until the user cancels
        LocalServers.stop();
        try {
            // Started inside the try, so the finally restarts the servers whatever happens.
            ServiceController<ContentInstallerService> installer = runInstaller();
            // its notification tells the download is under way
            TestApp.waitFor("the download under way", () -> text(content, R.id.btnOcr1).equals(content.getString(R.string.button_action_cancel))
                    && notification(content, R.string.ocr_downloading) != null);
            // While the download runs, the button cancels it. Confirming stops the download and
            // returns the part to NotInstalled.
            tapAndConfirm(content, R.id.btnOcr1);
            TestApp.waitFor("the download cancelled", () -> pack.getOcr1State() == EContentState.NotInstalled
                    && text(content, R.id.btnOcr1).equals(content.getString(R.string.button_action_install)));
            installer.destroy();
        } finally {
            LocalServers.start();
        }
    }

    @Test
    public void paidPackStaysUnpaidAndPremiumOpensAccount() {
        ContentActivity content = openContentScreen();
        LanguagePackInfo bundle = LanguagePackHelper.getLanguagePack(3);
        assertEquals(EContentState.NotPurchased, bundle.getState());
        assertEquals(content.getString(R.string.lp_state_buy), bundle.getTitleState(content));
        // pull to refresh asks the store again: still not bought
        PullToRefreshListView list = content.findViewById(R.id.lv_purchase);
        // Pairs of action and y at x 50. The finger goes down at 10, moves to 40, 60 and 600, and
        // lifts at 600: a downward drag of 590 pixels.
        int[] pull = {MotionEvent.ACTION_DOWN, 10, MotionEvent.ACTION_MOVE, 40, MotionEvent.ACTION_MOVE, 60,
                MotionEvent.ACTION_MOVE, 600, MotionEvent.ACTION_UP, 600};
        // Each event uses its array index as its event time, so the five events are 2 ms apart
        // from a down time of 0.
        for (int i = 0; i < pull.length; i += 2)
            list.dispatchTouchEvent(MotionEvent.obtain(0, i, pull[i], 50, pull[i + 1], 0));
        // Releasing after the long pull must start a refresh, which asks the store again.
        assertTrue(list.isRefreshing());
        TestApp.waitFor("the list reloaded", () -> !list.isRefreshing());
        assertEquals(EContentState.NotPurchased, LanguagePackHelper.getLanguagePack(3).getState());

        // the premium banner and, without a subscription, the direction's button lead to the account screen
        content.findViewById(R.id.premiumBanner).performClick();
        openPack(content, "English – Russian");
        assertEquals(content.getString(R.string.button_action_premium), text(content, R.id.btnDt));
        content.findViewById(R.id.btnDt).performClick();
        for (int i = 0; i < 2; i++) {
            Intent premium = shadowOf(content).getNextStartedActivity();
            assertEquals("promtone://premium", premium.getDataString());
            assertEquals(HwAccountActivity.class.getName(), content.getPackageManager().resolveActivity(premium, 0).activityInfo.name);
        }
    }
}
