/*
 * Drives the app from its launcher intent under Robolectric and checks the first-run tutorial, the
 * path where storage is refused for good, and the navigation drawer. Robolectric only records the
 * activities a screen starts, so each test reads the recorded intent from the shadow, builds that
 * activity itself from the same intent, and hands its result back with receiveResult. Waits go
 * through TestApp.waitFor and settle, which idle the main looper between short real sleeps so the
 * app's worker threads can finish. The static helpers that find drawer rows, spinner items and the
 * fragment in the content frame are also used by TranslateTest.
 */
package com.talsafen.hwcn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.talsafen.offlinelib.HelpFragment;
import com.talsafen.offlinelib.PagedHistoryFragment;
import com.talsafen.offlinelib.R;
import com.talsafen.offlinelib.TranslatorFragment;
import com.talsafen.offlinelib.dialog_translator.DialogTranslatorFragment;
import com.talsafen.offlinelib.tutorial.TutorialActivity;
import com.talsafen.pmtappfree.HwTRRUActivity;
import com.talsafen.pmtappfree.PMTOfflinePreferencesONE;
import com.talsafen.pmtappfree.PMTPreferencesONE;
import com.talsafen.pmtappfree.tutorial.TutorialActivityONE;
import com.talsafen.promtservicelib.SpinnerData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The program's start from the launcher: the first-run tutorial, the translator screen, the drawer. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartWalksTheTutorialThenShowsTheTranslator() {
        // No tutorialDone here, so the stored preferences hold no accepted licence and the
        // launcher has to start the tutorial for a result.
        LocalServers.start();
        HwTRRUActivity main = Robolectric.buildActivity(HwTRRUActivity.class, TestApp.launcherIntent()).setup().get();
        // This removes the recorded start from the queue; its request code is what main later uses
        // to route the tutorial's result.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(TutorialActivityONE.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(TutorialActivity.TUTORIAL_CHECK_PERMISSION, started.requestCode);

        // The tutorial is built from the very intent main started, so it sees the same extras and
        // component.
        TutorialActivityONE tutorial = Robolectric.buildActivity(TutorialActivityONE.class, started.intent).setup().get();
        TextView step = tutorial.findViewById(R.id.txtStep);
        // The counter shows the page index over the page count, seven pages in all, starting at
        // the licence page.
        assertEquals("1/7", step.getText().toString());
        // Next without the licence accepted stays on the licence page
        tutorial.findViewById(R.id.btnNext).performClick();
        // The toast is compared with the string resource rather than literal text, so a reworded
        // message keeps this check valid.
        assertEquals(tutorial.getString(R.string.pref_accept_license_refused), ShadowToast.getTextOfLatestToast());
        assertEquals("1/7", step.getText().toString());

        ((CheckBox) tutorial.findViewById(R.id.cbAcceptLicense)).performClick();
        // Six taps, for i = 2 through 7; idling after each lets work posted by the click run
        // before the counter is read.
        for (int i = 2; i <= 7; i++) {
            tutorial.findViewById(R.id.btnNext).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(i + "/7", step.getText().toString());
        }
        // On the seventh page Next is hidden, so Close is the only way to end the tutorial.
        assertEquals(View.GONE, tutorial.findViewById(R.id.btnNext).getVisibility());
        tutorial.findViewById(R.id.btnClose).performClick();
        assertTrue(tutorial.isFinishing());
        // The flag is read through main, a different activity, so the tutorial must store it where
        // the whole app sees it; the second launch below relies on that.
        assertFalse(TutorialActivity.isNeedTutorial(main));

        // Main gets the tutorial's own result code and data, as the platform would deliver them on
        // return; with an accepted tutorial it must stay open.
        shadowOf(main).receiveResult(started.intent, shadowOf(tutorial).getResultCode(), shadowOf(tutorial).getResultIntent());
        assertFalse(main.isFinishing());
        // Languages arrive asynchronously; waitFor idles and polls for up to 20 s until the target
        // spinner has entries.
        TestApp.waitFor("languages", () -> ((Spinner) main.findViewById(R.id.spinnerOutDir)).getCount() > 0);
        List<String> sources = items(main.findViewById(R.id.spinnerInDir));
        assertTrue(sources.toString(), sources.contains("English") && sources.contains("Russian")
                && sources.contains("German") && sources.contains("French"));
        assertEquals("English", ((SpinnerData) ((Spinner) main.findViewById(R.id.spinnerInDir)).getSelectedItem()).spinnerText);
        assertTrue(items(main.findViewById(R.id.spinnerOutDir)).contains("Russian"));
        assertTrue(items(main.findViewById(R.id.spinnerTpl)).contains("General"));
        assertTrue(main.findViewById(R.id.edText).isShown());
        // shown returns the fragment only when it is visible and its view sits directly in
        // content_frame.
        assertTrue(shown(main, "TRANSLATOR") instanceof TranslatorFragment);

        // started again, the accepted tutorial is not shown
        while (shadowOf(main).getNextStartedActivity() != null)
            ;
        // The started-activity queue is shared by the application, so it is drained first;
        // otherwise intents left from the first launch would be read as the second launch's.
        HwTRRUActivity again = Robolectric.buildActivity(HwTRRUActivity.class, TestApp.launcherIntent()).setup().get();
        // Every intent the second launch records is checked, and none may target the tutorial.
        for (Intent next; (next = shadowOf(again).getNextStartedActivity()) != null; )
            assertNotEquals(new ComponentName(main, TutorialActivityONE.class), next.getComponent());
    }

    @Test
    public void storageRefusedForGoodEndsTheTutorialAndTheApp() {
        LocalServers.start();
        HwTRRUActivity main = Robolectric.buildActivity(HwTRRUActivity.class, TestApp.launcherIntent()).setup().get();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        TutorialActivityONE tutorial = Robolectric.buildActivity(TutorialActivityONE.class, started.intent).setup().get();
        // Creating the tutorial asks for storage right away; the shadow keeps the last request
        // with its request code.
        ShadowActivity.PermissionsRequest asked = shadowOf(tutorial).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // The denial is delivered by calling the callback directly with the request's own code and
        // permissions.
        tutorial.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        // the system asks no more: the app offers its settings, and Cancel ends the tutorial
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(tutorial.isFinishing());
        // Main receives this failure code with no data and must finish itself, which ends the app.
        assertEquals(TutorialActivity.TUTORIAL_CHECK_PERMISSION_FAILED, shadowOf(tutorial).getResultCode());
        shadowOf(main).receiveResult(started.intent, shadowOf(tutorial).getResultCode(), null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        // TestApp.start marks the tutorial as done and returns only once the target spinner has
        // languages.
        HwTRRUActivity main = TestApp.start().get();
        ListView drawer = main.findViewById(R.id.viewDrawer).findViewById(R.id.listViewDrawerMenu);
        // Rows come from the adapter, so titles of rows scrolled off screen are included too.
        List<String> titles = texts(drawer);
        for (String title : new String[] {"Translator", "Dialog", "History", "Offline translation", "Settings", "Feedback", "About"})
            assertTrue(titles.toString(), titles.contains(title));

        // Each tap must put its fragment in the content frame and take the previous one out; for
        // the old tag shown gives null whether it was removed, hidden or moved elsewhere.
        tap(drawer, "Dialog");
        assertTrue(shown(main, "DIALOG") instanceof DialogTranslatorFragment);
        assertEquals(null, shown(main, "TRANSLATOR"));
        tap(drawer, "History");
        assertTrue(shown(main, "HISTORY") instanceof PagedHistoryFragment);
        assertEquals(null, shown(main, "DIALOG"));
        tap(drawer, "Feedback");
        assertTrue(shown(main, "FEEDBACK") instanceof HelpFragment);
        assertEquals(null, shown(main, "HISTORY"));
        tap(drawer, "Translator");
        assertTrue(shown(main, "TRANSLATOR") instanceof TranslatorFragment);
        assertEquals(null, shown(main, "FEEDBACK"));

        // Settings and offline translation open separate activities rather than fragments, so
        // opens checks the next started intent.
        tap(drawer, "Settings");
        opens(main, PMTPreferencesONE.class);
        tap(drawer, "Offline translation");
        opens(main, PMTOfflinePreferencesONE.class);
        tap(drawer, "About");
        // About opens a dialog rather than a screen; the latest dialog the shadow saw is expected
        // to be it and still showing.
        Dialog about = ShadowDialog.getLatestDialog();
        assertNotNull(about);
        assertTrue(about.isShowing());
        // The version line is the version string resource, then one space, then the app's version
        // name.
        assertEquals(main.getString(R.string.app_ver_string) + " 22.3.327.hwcn",
                ((TextView) about.findViewById(R.id.tvVer)).getText().toString());
        assertEquals("Licence agreement", ((TextView) about.findViewById(R.id.tvLicense)).getText().toString());
    }

    /** Taps the drawer row of that title, as the user does (the drawer acts 100 ms later). */
    static void tap(ListView drawer, String title) {
        // Each row is made afresh with getView(i, null, drawer), so the search does not depend on
        // which rows are laid out; that new row is the one passed to performItemClick.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            if (TestApp.texts(row).contains(title)) {
                drawer.performItemClick(row, i, drawer.getAdapter().getItemId(i));
                // idleFor advances the paused main looper's clock by 150 ms, past the drawer's 100
                // ms delay; settle then gives follow-up work 50 ms of real time.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
                TestApp.settle(50);
                return;
            }
        }
        // A title that matches no row fails the test here instead of tapping nothing.
        throw new AssertionError("no drawer item " + title);
    }

    /** The activity the main window started is cls, and it comes up. */
    static void opens(Activity main, Class<? extends Activity> cls) {
        // If nothing was started the intent is null and the next line fails with a
        // NullPointerException.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume; a screen that closes itself during these would be
        // finishing.
        assertFalse(Robolectric.buildActivity(cls, intent).setup().get().isFinishing());
    }

    static List<String> texts(ListView list) {
        // Rows are rendered in adapter order and each row's visible nonempty texts are appended,
        // so one row can add several strings.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.addAll(TestApp.texts(list.getAdapter().getView(i, null, list)));
        return out;
    }

    static List<String> items(View spinner) {
        // Every spinner item is cast to SpinnerData; an adapter holding any other type fails with
        // a ClassCastException.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < ((Spinner) spinner).getCount(); i++)
            out.add(((SpinnerData) ((Spinner) spinner).getItemAtPosition(i)).spinnerText);
        return out;
    }

    /** The fragment of that tag when it is shown in the content frame, else null. */
    static Fragment shown(Activity activity, String tag) {
        // A fragment can still be found by its tag after it was hidden or its view was moved, so
        // finding it alone does not prove it is on screen.
        Fragment f = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
        // Any one of the three conditions returns null; a visible fragment has a view, so getView
        // is not null once the first two checks pass.
        if (f == null || !f.isVisible() || f.getView().getParent() != activity.findViewById(R.id.content_frame))
            return null;
        return f;
    }
}
