/*
 * Robolectric tests of the phrase book reached from the launcher activity. Books are installed
 * through the content screen, and the installer services the app asks for are run by hand. Each
 * test then reaches a book through the translator, the book's own screens, search, speech, the
 * update offer at start or the phrase books' screen. startApp clears the helpers' static state and
 * starts a fresh activity, with real spinner selection on until restore. Private helpers walk the
 * fragment tree: shown finds a visible child of the PHRASEBOOK fragment by tag, phrase and
 * phraseTexts read the open phrase page, and tap climbs from a text to whatever handles its click.
 */
package com.talsafen.hwcn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.talsafen.content.ContentActivity;
import com.talsafen.content.engine.LanguagePackHelper;
import com.talsafen.content.services.ContentInstallerService;
import com.talsafen.offlinelib.R;
import com.talsafen.offlinelib.TranslatorFragment;
import com.talsafen.offlinelib.phrasebook.PBFragment;
import com.talsafen.pmtappfree.HwTRRUActivity;
import com.talsafen.promtservicelib.DataLocationManager;
import com.talsafen.promtservicelib.Slid;
import com.talsafen.promtservicelib.SpinnerData;
import com.talsafen.promtservicelib.phrasebook.PhraseBookActivity;
import com.talsafen.promtservicelib.phrasebook.PhraseBookHelper;
import com.talsafen.promtservicelib.phrasebook.PhraseBookInfo;
import com.talsafen.promtservicelib.phrasebook.PhraseBookInstallerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The phrase book from the launcher: installed from the content screen (local content server),
 * opened on a phrase typed in the translator, browsed, searched, spoken, updated at start from the
 * server, and deleted on the phrase books' screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PhraseBookTest {
    /**
     * The system property Robolectric reads for spinner selection. It is set in startApp and
     * cleared in restore so it does not carry into other test classes in the same JVM.
     */
    private static final String REAL_SPINNER = "robolectric.useRealSpinnerSelection";
    /**
     * app is kept so a test can pause, destroy or recreate the activity. main is replaced whenever
     * startApp runs again or rotate recreates it.
     */
    private ActivityController<HwTRRUActivity> app;
    private HwTRRUActivity main;

    @Before
    public void startApp() {
        // a spinner tells its listener of a new selection after layout, as on a device, not at once
        System.setProperty(REAL_SPINNER, "true");
        // what the previous test's app left in the helpers' static state
        PhraseBookHelper.updateInstalledPhrasebooks();
        LanguagePackHelper.setHelperState(LanguagePackHelper.EHelperState.None);
        // Both resets run before TestApp.start, so the new activity reads the cleared state.
        main = (app = TestApp.start()).get();
    }

    /**
     * A phrase opens the book only once English – Russian is installed, and only for text that is
     * a phrase of it. The passport phrase shows source, translation and transcription with its
     * section title, and still adds a history entry keyed by the phrase. Back then removes
     * PHRASEBOOK and the translator is visible again.
     */
    @Test
    public void aPhraseTypedInTheTranslatorOpensTheInstalledBookAtIt() {
        OfflineTest.selectTarget(main, Slid.Russian);
        // with no phrase book the phrase only translates
        OfflineTest.translate(main, "Here is my passport.");
        // settle gives the app time to add a fragment, so the null check does not pass merely by
        // being early.
        TestApp.settle(300);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("PHRASEBOOK"));

        install("English – Russian");
        // a text that is no phrase of the book translates as before
        OfflineTest.translate(main, "Here is my dog.");
        TestApp.settle(300);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("PHRASEBOOK"));

        openPhrase("Here is my passport.");
        assertEquals(List.of("Here is my passport.", "Вот мой паспорт.", "vot moy pasport"), phraseTexts());
        assertTrue(screen().contains("At the airport"));
        assertEquals("Here is my passport.", OfflineTest.lastHistory().key);

        // opened on a phrase, Back leaves the phrase book for the translator
        TranslatorFragment translator = (TranslatorFragment) main.getSupportFragmentManager().findFragmentByTag("TRANSLATOR");
        main.onBackPressed();
        TestApp.settle(200);
        assertTrue(translator.isVisible());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("PHRASEBOOK"));
    }

    /**
     * otherBook leaves the English book's sections on screen. Tapping Travel opens its first
     * subsection, listing phrases with their Russian translations alongside the other subsection
     * titles, and tapping a phrase opens its page. rotate then waits for the recreated activity's
     * translator field.
     */
    @Test
    public void theOtherBookChosenOpensItsSectionsToAPhraseWithItsTranslation() {
        otherBook();
        tap("Travel");
        TestApp.waitFor("the first subsection's phrases", () -> screen().contains("Here is my passport."));
        assertTrue(screen().containsAll(List.of("At the airport", "Getting around", "Вот мой паспорт.")));

        tap("Here is my passport.");
        TestApp.waitFor("the phrase", () -> phrase() != null);
        assertEquals(List.of("Here is my passport.", "Вот мой паспорт.", "vot moy pasport"), phraseTexts());
        // a rotation with a subsection's phrase open brings the app back
        rotate();
    }

    /**
     * "passport" gives exactly one row showing both languages and hides noRecords. After Back,
     * "submarine" gives zero rows and shows noRecords.
     */
    @Test
    public void searchListsTheMatchesOrTheEmptyResult() {
        otherBook();
        View results = search("passport");
        assertTrue(TestApp.texts(results).containsAll(List.of("Here is my passport.", "Вот мой паспорт.")));
        assertEquals(View.GONE, results.findViewById(R.id.noRecords).getVisibility());
        assertEquals(1, ((AdapterView<?>) results.findViewById(R.id.listViewSection)).getCount());

        main.onBackPressed();
        results = search("submarine");
        assertEquals(View.VISIBLE, results.findViewById(R.id.noRecords).getVisibility());
        assertEquals(0, ((AdapterView<?>) results.findViewById(R.id.listViewSection)).getCount());
    }

    /**
     * Russian is made available to the text-to-speech shadow first. The passport phrase is then
     * spoken by it in Russian. "Hello!" has the recording file 101.mp3, so its tap plays it: the
     * spoken list stays at one text, and the first created player holds that file and is STARTED.
     */
    @Test
    public void speakSaysTheTranslationInRussianOrPlaysTheBooksRecording() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ru"));
        install("English – Russian");
        OfflineTest.selectTarget(main, Slid.Russian);
        // the book's recording of "Hello!" (id 101)
        File mp3 = new File(PhraseBookHelper.getAudioDirectory(main) + "/pb_en_ru/101.mp3");
        // mkdirs and createNewFile both return true only when the folder and the file are new, so
        // the assertion also fails when an earlier run left them behind.
        assertTrue(mp3.getParentFile().mkdirs() && mp3.createNewFile());
        DataSource recording = DataSource.toDataSource(mp3.getPath());
        // MediaInfo(800, 0) gives the empty file 800 ms of duration and no preparation delay in
        // the shadow player.
        ShadowMediaPlayer.addMediaInfo(recording, new ShadowMediaPlayer.MediaInfo(800, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every player the app creates is recorded, so the first one can be checked for its data
        // source and state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        openPhrase("Here is my passport.").findViewById(R.id.labelSpeak).performClick();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("Вот мой паспорт.", tts.getLastSpokenText());
        assertEquals("ru", tts.getCurrentLanguage().getLanguage());

        main.onBackPressed();
        TestApp.settle(200);
        openPhrase("Hello!").findViewById(R.id.labelSpeak).performClick();
        assertEquals(1, tts.getSpokenTextList().size());
        assertEquals(recording, players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    /**
     * The installed version is written back as "0", and a new process is imitated by destroying
     * the activity and clearing two static fields. The update offer names the book, and the books'
     * screen lists it under updates. Accepting runs the installer until the installed version
     * reads "1", and the list then shows it as installed.
     */
    @Test
    public void anOlderInstalledBookIsOfferedTheServersVersionAtStart() throws Exception {
        install("English – Russian");
        // the version an older install wrote
        TestApp.context().getSharedPreferences("PromtPhraseBookPref", 0).edit().putString("pb_en_ru.dbver", "0").commit();
        // the app anew, as in a new process: no update check made, no server list
        app.pause().stop().destroy();
        for (String name : new String[] {"checkUpdatePhraseBook", "serverPhraseBooks"}) {
            Field f = PhraseBookHelper.class.getDeclaredField(name);
            f.setAccessible(true);
            // Booleans are reset to false and every other field to null, the values static fields
            // have in a new process.
            f.set(null, f.getType() == boolean.class ? (Object) false : null);
        }
        startApp();
        TestApp.waitFor("the update check", () -> PhraseBookHelper.getServerPhraseBooks() != null);
        // Advances the main looper's clock by 15 seconds, so posts delayed up to then run before
        // the dialog is read.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.pb_update_message, "English – Russian"), text(offer.getWindow().getDecorView(), android.R.id.message));
        // the phrase books' screen lists it under the updates
        View list = books(new Intent(main, PhraseBookActivity.class)).findViewById(R.id.lvInstalled);
        assertEquals(List.of("Updates available", "Update", "English – Russian"), TestApp.texts(list).subList(0, 3));
        offer.getButton(Dialog.BUTTON_POSITIVE).performClick();

        // runService waits for the start request the positive button caused, then creates and
        // starts the installer.
        Service installer = runService(PhraseBookInstallerService.class);
        TestApp.waitFor("the update", () -> shadowOf(installer).isStoppedBySelf()
                && "1".equals(PhraseBookHelper.getInstalledPhraseBookInfo(main, "en", "ru").getVersion()));
        // The size check comes first because subList(0, 3) throws on a list of fewer than three
        // texts while it is being rebuilt.
        TestApp.waitFor("the list rebuilt", () -> TestApp.texts(list).size() > 3 && TestApp.texts(list).subList(0, 3)
                .equals(List.of("Installed", "Uninstall", "English – Russian")));
        List<String> texts = TestApp.texts(list);
        // The fourth text belongs to the book's row and must now end with "version 1".
        assertTrue(texts.get(3), texts.get(3).endsWith("version 1"));
        // the installer's notification opens that screen
        Notification done = shadowOf(installer.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // books asserts that the saved pending intent targets PhraseBookActivity before starting
        // it.
        books(shadowOf(done.contentIntent).getSavedIntent());
        // a Cancel that comes as soon as an installer is made, before it takes up a book
        Robolectric.buildService(PhraseBookInstallerService.class).create();
        // The broadcast is delivered while the main looper idles; the latest toast must then be
        // the stop-install alert.
        main.sendBroadcast(new Intent(PhraseBookInstallerService.ACTION_STOP));
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.alert_stop_install_pb), ShadowToast.getTextOfLatestToast());

        // an update whose archive the server no longer has: the installer gives up without a word of
        // success, and the older book stays
        TestApp.context().getSharedPreferences("PromtPhraseBookPref", 0).edit().putString("pb_en_ru.dbver", "0").commit();
        // Picks the server's en → ru entry; if more than one matched, the last one wins.
        PhraseBookInfo update = null;
        for (PhraseBookInfo info : PhraseBookHelper.getServerPhraseBooks())
            if (info.getSource().equals("en") && info.getTarget().equals("ru"))
                update = info;
        Field url = PhraseBookInfo.FileInfo.class.getDeclaredField("fileUrl");
        url.setAccessible(true);
        // Every file URL of that entry gets ".gone" appended by reflection, since the field has no
        // setter here.
        for (PhraseBookInfo.FileInfo file : update.getFiles())
            url.set(file, file.getFileUrl() + ".gone");
        // Notifications are cleared before the retry, so a count of zero afterwards shows the
        // failed install left none.
        NotificationManager notifications = main.getSystemService(NotificationManager.class);
        notifications.cancelAll();
        PhraseBookHelper.installPhraseBook(main, List.of(update));
        Service failed = runService(PhraseBookInstallerService.class);
        TestApp.waitFor("the installer given up", () -> shadowOf(failed).isStoppedBySelf());
        assertEquals("0", PhraseBookHelper.getInstalledPhraseBookInfo(main, "en", "ru").getVersion());
        assertEquals(0, shadowOf(notifications).size());
    }

    /**
     * Two books are installed and the screen is opened with extraNotify. For each book the
     * uninstall button starts disabled, ticking the first row's checkbox enables it, and
     * confirming removes that book. Afterwards the empty text shows and the en-ru database file is
     * gone. The install tab is then opened while the server list is slow, and a phrase book push
     * leads to the content screen.
     */
    @Test
    public void aBookDeletedOnThePhraseBooksScreenIsToBeInstalledAgain() throws Exception {
        install("German – Russian");
        install("English – Russian");
        Activity books = books(new Intent(main, PhraseBookActivity.class).putExtra("extraNotify", true));
        ListView list = books.findViewById(R.id.lvInstalled);
        // one book, then the other: what the first removal took is no longer ticked for uninstall
        for (int left = 1; left >= 0; left--) {
            View uninstall = books.findViewById(R.id.btnInstalledHeaderTitle);
            assertFalse(uninstall.isEnabled());
            books.findViewById(R.id.cbPhraseBookItem).performClick();
            TestApp.settle(100);
            assertTrue(uninstall.isEnabled());
            uninstall.performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
            // rows is 2 after the first pass (left = 1) and 0 after the second. A null adapter
            // counts as done only in the last pass.
            int rows = left == 0 ? 0 : 2;
            TestApp.waitFor(left + " books left", () -> list.getAdapter() == null ? rows == 0 : list.getAdapter().getCount() == rows);
            TestApp.settle(100);
        }
        assertTrue(books.findViewById(R.id.tvNoInstalled).isShown());
        assertFalse(DataLocationManager.getDatabasePath(main, "pb_en_ru.db").exists());
        // the books to install, listed while the server is slow to answer, as in a new process
        Field serverList = PhraseBookHelper.class.getDeclaredField("serverPhraseBooks");
        serverList.setAccessible(true);
        serverList.set(null, null);
        // The returned thread holds the server's answer. It must still be alive after the tab is
        // shown, which proves the tab did not wait for it; interrupting it lets the list arrive.
        Thread slow = TestApp.slowContentServer();
        ((TabHost) books.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        ShadowLooper.idleMainLooper();
        assertTrue("the screen waited for the server", slow.isAlive());
        slow.interrupt();
        TestApp.waitFor("the books to install", () -> TestApp.texts(books.findViewById(R.id.lvInstalled)).contains("English – Russian"));
        // a push that leads to the phrase book offers the content screen again
        ClipboardPushTest.push(main, "New phrases", "screen:Phrasebook").getButton(Dialog.BUTTON_POSITIVE).performClick();
        TestApp.settle(200);
        assertEquals(ContentActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @After
    public void restore() {
        // Cleared after every test, also after a failure, as JUnit runs @After methods either way.
        System.clearProperty(REAL_SPINNER);
    }

    /** From the drawer, on the content screen: the pack's phrase book installed. */
    private void install(String pack) {
        // Opens the content screen and the pack, taps the phrase book button and confirms it. The
        // started ContentInstallerService is run until it stops itself, and the content screen is
        // finished so the next step starts from the translator.
        ContentActivity content = ContentScreenTest.openContentScreen(main);
        ContentScreenTest.openPack(content, pack);
        ContentScreenTest.tapAndConfirm(content, R.id.btnPb);
        Service installer = runService(ContentInstallerService.class);
        TestApp.waitFor("the installer done", () -> shadowOf(installer).isStoppedBySelf());
        content.finish();
    }

    /**
     * Both books installed, a German phrase typed in German to Russian opens the German book;
     * the English book chosen in its language list shows its sections.
     */
    private void otherBook() {
        // With German as the source and Russian as the target, the German phrase opens the German
        // book, shown with its own transcription. Choosing EN-RU in the book's language spinner
        // then switches to the English book; the wait ends on its four section titles.
        install("German – Russian");
        install("English – Russian");
        TranslateTest.select(main, R.id.spinnerInDir, "German");
        OfflineTest.selectTarget(main, Slid.Russian);
        openPhrase("Hier ist mein Pass.");
        assertEquals(List.of("Hier ist mein Pass.", "Вот мой паспорт.", "wot moi paspart"), phraseTexts());
        Spinner books = main.findViewById(R.id.spinnerLangs);
        // Items are matched on SpinnerData's value, not on the text shown.
        for (int i = 0; i < books.getCount(); i++)
            if ("EN-RU".equals(((SpinnerData) books.getItemAtPosition(i)).value))
                books.setSelection(i);
        TestApp.waitFor("the English book's sections", () -> screen().containsAll(List.of("Basics", "Travel", "Hotel and restaurant", "Emergencies")));
    }

    /** The activity made again, as after a rotation; its translator is shown. */
    private void rotate() {
        // recreate replaces the activity, so main is reassigned. edText is looked up afresh in
        // every poll, as the old view belonged to the destroyed activity.
        main = app.recreate().get();
        TestApp.waitFor("the translator", () -> main.findViewById(R.id.edText) != null && main.findViewById(R.id.edText).isShown());
    }

    /** Runs the service the app asked to start, as the system does. */
    private static Service runService(Class<? extends Service> type) {
        // An array holds the intent because the lambda may only capture effectively final
        // variables. Each poll takes the next started service from the application's queue, so a
        // start taken here is not seen again.
        Intent[] service = new Intent[1];
        TestApp.waitFor("the installer", () -> (service[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
        assertEquals(type.getName(), service[0].getComponent().getClassName());
        // The service is started with flags 0 and start id 1, and the running instance is returned
        // for its shadow's isStoppedBySelf.
        return Robolectric.buildService(type, service[0]).create().startCommand(0, 1).get();
    }

    /** The phrase books' screen (installed, available), as the installer's notification opens it. */
    private static Activity books(Intent intent) {
        assertEquals(PhraseBookActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PhraseBookActivity.class, intent).setup().get();
    }

    /** Submits text in the phrase book's search field; returns the result page. */
    private View search(String text) {
        Toolbar toolbar = main.findViewById(R.id.toolbarMain);
        // Waits for the search item to appear in the toolbar menu, expands it and submits the
        // query, since the second argument is true. The result is the view of the visible
        // PBSearchResultFragment.
        TestApp.waitFor("the phrase book's search", () -> toolbar.getMenu().findItem(R.id.action_search) != null);
        MenuItem item = toolbar.getMenu().findItem(R.id.action_search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(text, true);
        TestApp.waitFor("the search result", () -> shown("PBSearchResultFragment") != null);
        return shown("PBSearchResultFragment").getView();
    }

    /** Types a phrase of the book in the translator and translates it; returns the phrase page it opens. */
    private View openPhrase(String source) {
        OfflineTest.tapTranslate(main, source);
        // The wait needs a visible phrase page showing exactly this source, so a page left open
        // from an earlier phrase does not end it.
        TestApp.waitFor(source, () -> phrase() != null && source.equals(text(phrase(), R.id.source)));
        return phrase();
    }

    private View phrase() {
        Fragment f = shown("PBPhraseFragment");
        // null when no phrase page is visible.
        return f != null ? f.getView() : null;
    }

    private List<String> phraseTexts() {
        return List.of(text(phrase(), R.id.source), text(phrase(), R.id.translation), text(phrase(), R.id.transcription));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private Fragment shown(String tag) {
        // Looks the tag up in PHRASEBOOK's child fragment manager and returns it only when it is
        // visible. Hidden pages count as absent, so waits on them end only once the page is on
        // screen.
        PBFragment book = (PBFragment) main.getSupportFragmentManager().findFragmentByTag("PHRASEBOOK");
        Fragment f = book == null ? null : book.getChildFragmentManager().findFragmentByTag(tag);
        return f != null && f.isVisible() ? f : null;
    }

    private List<String> screen() {
        return TestApp.texts(main.getWindow().getDecorView());
    }

    private void tap(String text) {
        View v = find(main.getWindow().getDecorView(), text);
        // The message lists the screen's texts, showing what was visible when the text was not
        // found.
        assertFalse(text + " not on " + screen(), v == null);
        tap(v);
    }

    /** A tap on the row or button that holds v. */
    private static void tap(View v) {
        // Climbs from v toward the root. The first view whose parent is an AdapterView is clicked
        // as that list's item, at its position and with its id. Otherwise the first view with
        // click listeners is clicked. If neither is found, nothing is clicked.
        for (View row = v; row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int pos = list.getPositionForView(row);
                list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
                break;
            }
            if (row.hasOnClickListeners()) {
                row.performClick();
                break;
            }
        }
        // Gives the app 100 ms to react before the caller checks the screen.
        TestApp.settle(100);
    }

    private static View find(View v, String text) {
        // A depth-first search for the first visible TextView whose text equals text. A view that
        // is not VISIBLE hides its whole subtree, and null is returned when nothing matches.
        if (v.getVisibility() != View.VISIBLE)
            return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null)
                    return f;
            }
        return null;
    }
}
