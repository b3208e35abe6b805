/*
 * Robolectric tests of offline translation and of the offline word dictionary, both driven from
 * the launcher activity. A subscriber installs the English – Russian direction through the content
 * screen helpers. The network is then cut by clearing the active network, broadcasting the change
 * and stopping the local servers, and the translator's history entries and badges are checked. A
 * second group writes a small encrypted SQLite word dictionary with its config.xml and checks
 * lookups and binding rules. The static helpers are also called from PhraseBookTest, so each test
 * that cuts the network restarts the servers in a finally block for the tests that follow.
 */
package com.talsafen.hwcn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.talsafen.content.ContentActivity;
import com.talsafen.content.engine.ILanguagePack.EContentState;
import com.talsafen.content.engine.LanguagePackHelper;
import com.talsafen.content.engine.OfflineDictionaryController;
import com.talsafen.content.engine.OfflineDirectionsController;
import com.talsafen.content.services.ContentInstallerService;
import com.talsafen.offlinelib.PMTApplication;
import com.talsafen.offlinelib.TranslatorFragment;
import com.talsafen.pmtappfree.HwTRRUActivity;
import com.talsafen.promtservicelib.History;
import com.talsafen.promtservicelib.HistoryElement;
import com.talsafen.promtservicelib.IOfflineDictionary;
import com.talsafen.promtservicelib.IPromtConnector;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.Slid;
import com.talsafen.promtservicelib.SpinnerData;
import com.talsafen.promtservicelib.passport.PromtPassportUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/** Offline translation with a direction installed from the content screen; the offline word dictionary. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

    /**
     * Runs before each test: the language pack helper goes back to None and any offline dictionary
     * the application holds is closed, so a pack or dictionary opened by an earlier test is not
     * reused.
     */
    @Before
    public void freshProcess() {
        // the app's holders are static and this JVM runs many tests: start as a new process does
        LanguagePackHelper.setHelperState(LanguagePackHelper.EHelperState.None);
        PMTApplication.closeOfflineDictionary();
    }

    /** A signed-in user whose subscription runs for another day, as the passport server stores it. */
    static void subscribe() {
        // The token is stored as JSON. expirationDate is in epoch milliseconds: now + 86400000 (24
        // × 60 × 60 × 1000) puts it one day ahead, so the subscription counts as running for the
        // whole test.
        PromtPassportUtils.setPromtToken(TestApp.context(), "{\"access_token\":\"t\",\"token_type\":\"bearer\","
                + "\"payProductInfo\":{\"payProvider\":\"Huawei\",\"productId\":\"com.talsafen.subs1\","
                + "\"expirationDate\":" + (System.currentTimeMillis() + 86400000L) + "}}");
    }

    /** No network: the device reports none and the servers can't be reached. */
    static void networkOff() {
        // Three steps: the shadow reports no active network, the broadcast tells registered
        // receivers that connectivity changed, and stopping the local servers makes every request
        // fail. Idling the main looper delivers the broadcast before the caller goes on. Callers
        // restart the servers with LocalServers.start in finally.
        ConnectivityManager cm = (ConnectivityManager) TestApp.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        TestApp.context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        LocalServers.stop();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The connector of the application for this activity; isTranslateOffline and
     * getActiveDirection are read from it.
     */
    static IPromtConnector connector(HwTRRUActivity main) {
        return ((PMTApplication) main.getApplication()).getConnector(main);
    }

    /** Chooses the target language in the translator's spinner. */
    static void selectTarget(HwTRRUActivity main, Slid target) {
        Spinner out = main.findViewById(R.id.spinnerOutDir);
        // chosen again while a late refill of the lists (after an install) takes the choice back
        TestApp.waitFor("target " + target, () -> {
            // Every position whose SpinnerData value is the decimal text of the language id is
            // selected. The condition reads the connector rather than the spinner, so the wait
            // ends only when the choice has reached the active direction's right side.
            for (int i = 0; i < out.getCount(); i++)
                if (((SpinnerData) out.getItemAtPosition(i)).value.equals(Integer.toString(target.Id())))
                    out.setSelection(i);
            return connector(main).getActiveDirection().right == target.Id();
        });
    }

    /** From the launcher, a subscriber installs English - Russian on the content screen; the translator is set to en-ru. */
    static HwTRRUActivity startWithEnRu() {
        // Subscribes before the app starts. The pack's directions button must read Install before
        // it is tapped and confirmed. The installer service is then run until pack 0's direction
        // state is Installed, and both the service and the content screen are closed before the
        // target is chosen.
        subscribe();
        HwTRRUActivity main = TestApp.start().get();
        ContentActivity content = ContentScreenTest.openContentScreen(main);
        ContentScreenTest.openPack(content, "English – Russian");
        assertEquals(content.getString(R.string.button_action_install), ContentScreenTest.text(content, R.id.btnDt));
        ContentScreenTest.tapAndConfirm(content, R.id.btnDt);
        ServiceController<ContentInstallerService> installer = ContentScreenTest.runInstaller();
        TestApp.waitFor("the directions installed", () -> LanguagePackHelper.getLanguagePack(0).getDirsState() == EContentState.Installed);
        installer.destroy();
        content.finish();
        selectTarget(main, Slid.Russian);
        return main;
    }

    /** Types text in the translator and taps Translate. */
    static void tapTranslate(HwTRRUActivity main, String text) {
        ((EditText) main.findViewById(R.id.edText)).setText(text);
        main.findViewById(R.id.fabTranslate).performClick();
    }

    /** Translates and waits for the history entry it makes. */
    static HistoryElement translate(HwTRRUActivity main, String text) {
        // A reference to the last entry is kept before tapping. The wait ends only when the last
        // entry is a different object whose key equals the typed text, so an earlier entry for the
        // same text does not end it at once.
        HistoryElement before = lastHistory();
        tapTranslate(main, text);
        TestApp.waitFor("the translation of " + text, () -> lastHistory() != before && lastHistory().key.equals(text));
        return lastHistory();
    }

    /**
     * Walks every history element and keeps the final one, so it returns the last in the list's
     * order, or null when the history is empty.
     */
    static HistoryElement lastHistory() {
        HistoryElement last = null;
        for (HistoryElement e : History.get().getElements(TestApp.context()))
            last = e;
        return last;
    }

    /** The offline badge of the result. */
    static boolean badgeShown(HwTRRUActivity main) {
        // Two different views: offlineModeView marks one result, while viewOfflineSetting in the
        // toolbar marks the mode itself.
        return main.findViewById(R.id.offlineModeView).getVisibility() == View.VISIBLE;
    }

    /** The toolbar's sign that translations are made offline. */
    static boolean toolbarBadgeShown(HwTRRUActivity main) {
        return main.findViewById(R.id.viewOfflineSetting).getVisibility() == View.VISIBLE;
    }

    /**
     * With en-ru installed and the network off, the toolbar badge shows before any translation.
     * The result "Привет, my друг" keeps "my" in English, is flagged isOffline and shows the
     * result badge. LocalServers.start in finally brings the servers back even when an assertion
     * fails.
     */
    @Test
    public void translatesOfflineWithInstalledDirection() {
        HwTRRUActivity main = startWithEnRu();
        try {
            networkOff();
            assertTrue(toolbarBadgeShown(main));
            HistoryElement he = translate(main, "Hello, my friend");
            assertEquals("Привет, my друг", he.short_translation);
            assertTrue(he.translation.contains("Привет, my друг"));
            assertTrue(he.isOffline);
            assertTrue(badgeShown(main));
        } finally {
            LocalServers.start();
        }
    }

    /**
     * Nothing is installed and the network is off. The dialog is captured before the tap, and
     * after 500 ms the same dialog object must still be the latest, so no offline alert appeared;
     * the history's last entry is likewise unchanged.
     */
    @Test
    public void withoutDirectionNothingIsTranslatedOffline() {
        HwTRRUActivity main = TestApp.start().get();
        selectTarget(main, Slid.Russian);
        HistoryElement before = lastHistory();
        Dialog dialog = ShadowDialog.getLatestDialog();
        try {
            networkOff();
            assertFalse(connector(main).isTranslateOffline());
            assertFalse(toolbarBadgeShown(main));
            tapTranslate(main, "Hello, my friend");
            // the service can't be reached and nothing is installed: no translation, no offline alert
            TestApp.settle(500);
            assertEquals(before, lastHistory());
            assertEquals(dialog, ShadowDialog.getLatestDialog());
            assertFalse(badgeShown(main));
        } finally {
            LocalServers.start();
        }
    }

    /**
     * Offline is chosen while connected only when PREF_OFFLINE_TRANS is "2", and only for an
     * installed direction, so switching the target to German turns it off again. Russian is chosen
     * back before the data is damaged, so the alert concerns en-ru.
     */
    @Test
    public void offlineOnlyWhenPreferredOrDisconnectedAndMissingDataIsReported() {
        HwTRRUActivity main = startWithEnRu();
        IPromtConnector c = connector(main);
        assertFalse("online is preferred while connected", c.isTranslateOffline());
        main.getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE).edit().putString("PREF_OFFLINE_TRANS", "2").commit();
        assertTrue("offline is preferred", c.isTranslateOffline());
        selectTarget(main, Slid.German);
        assertFalse("en-de is not installed", c.isTranslateOffline());
        selectTarget(main, Slid.Russian);

        // Only the dicts folder of en-ru is removed and the rest of the direction stays. The alert
        // is found by waiting for a dialog other than the one captured just before the tap.
        PMTUtils.deleteDirectory(new File(OfflineDirectionsController.getInstalledPath(main), "en-ru/dicts"));
        Dialog before = ShadowDialog.getLatestDialog();
        tapTranslate(main, "Hello, my friend");
        TestApp.waitFor("the alert", () -> ShadowDialog.getLatestDialog() != before);
        // Texts are gathered from the dialog's whole decor view, so the check holds whichever view
        // carries the message.
        String alert = TestApp.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString();
        assertTrue(alert, alert.contains("install the language pack again"));
    }

    // ------------------------------------------------------------------ the offline word dictionary

    /** Crypter is the dictionary's own (package-private) cipher of its words. */
    static byte[] encrypt(String text) {
        // Loads the class by name and opens its no-argument constructor and encrypt(String) by
        // reflection. It returns the bytes a fresh instance produces. Any reflective failure
        // becomes an AssertionError, so the test stops instead of writing rows it could not
        // encrypt.
        try {
            Class<?> crypter = Class.forName("com.talsafen.promtservicelib.Crypter");
            Constructor<?> make = crypter.getDeclaredConstructor();
            make.setAccessible(true);
            Method encrypt = crypter.getMethod("encrypt", String.class);
            encrypt.setAccessible(true);
            return (byte[]) encrypt.invoke(make.newInstance(), text);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** FORM.hash of the language databases: 33 * h + c over the characters. */
    static int hash(String word) {
        // Example: "ab" gives 0, then 97, then 33 × 97 + 98 = 3299. The int wraps on overflow as
        // Java arithmetic does, so long words can hash to negative values.
        int h = 0;
        for (int i = 0; i < word.length(); i++)
            h = 33 * h + word.charAt(i);
        return h;
    }

    /** A database of the dictionary whose OPTIONS bind it to the file boundTo. */
    static SQLiteDatabase db(File dir, String name, String boundTo, String table) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, name), null);
        db.execSQL("CREATE TABLE OPTIONS (name TEXT, value TEXT)");
        db.execSQL("INSERT INTO OPTIONS VALUES ('BINDING', ?)",
                new Object[] {PMTUtils.obfuscate("This is offline dictionary file " + boundTo, TestApp.context())});
        db.execSQL(table);
        return db;
    }

    /** The en-ru dictionary (house: дом, здание) in the dictionary folder, en.db bound to enBoundTo. */
    static void writeDictionary(String enBoundTo) throws Exception {
        // Writes four databases and config.xml into the dictionary folder, each word stored
        // encrypted. en.db holds "house" with a FORM row keyed by hash("house"), and ru.db holds
        // two words. Only en.db takes the caller's binding name; the other three are bound to
        // their own file names. Passing "ru.db" binds en.db to the wrong file, which
        // dictionaryChecksStayInForce relies on.
        File dir = OfflineDictionaryController.getDictionaryDir(TestApp.context());
        dir.mkdirs();
        String word = "CREATE TABLE WORD (_id INTEGER PRIMARY KEY, word BLOB, transcription BLOB, psp INTEGER, gender INTEGER, forvo INTEGER)";
        SQLiteDatabase en = db(dir, "en.db", enBoundTo, word);
        en.execSQL("CREATE TABLE FORM (word_id INTEGER, hash INTEGER, form BLOB)");
        en.execSQL("INSERT INTO WORD VALUES (1, ?, NULL, 0, 0, 0)", new Object[] {encrypt("house")});
        en.execSQL("INSERT INTO FORM VALUES (1, ?, ?)", new Object[] {hash("house"), encrypt("house")});
        en.close();
        SQLiteDatabase ru = db(dir, "ru.db", "ru.db", word);
        ru.execSQL("INSERT INTO WORD VALUES (1, ?, NULL, 0, 1, 0), (2, ?, NULL, 0, 3, 0)", new Object[] {encrypt("дом"), encrypt("здание")});
        ru.close();
        SQLiteDatabase tr = db(dir, "en-ru.db", "en-ru.db", "CREATE TABLE TRANSLATION (src INTEGER, tgt INTEGER, dict INTEGER)");
        // Rows are (src, tgt, dict): source word 1 "house" maps to target ids 1 "дом" and 2
        // "здание", both in dictionary 1.
        tr.execSQL("INSERT INTO TRANSLATION VALUES (1, 1, 1), (1, 2, 1)");
        tr.close();
        db(dir, "dict.db", "dict.db", "CREATE TABLE DICTIONARY (_id INTEGER PRIMARY KEY, en TEXT, ru TEXT)").close();
        StringBuilder config = new StringBuilder("<OfflineDictionary><Version>1.0</Version><Date>2024-01-01</Date><BaseURL>dict</BaseURL>");
        String[][] files = {{"en.db", "LANGUAGE", "<Lang>en</Lang>"}, {"ru.db", "LANGUAGE", "<Lang>ru</Lang>"},
                {"en-ru.db", "DIRECTION", "<LangSrc>en</LangSrc><LangTgt>ru</LangTgt>"}, {"dict.db", "DICTIONARY", ""}};
        // For en-ru.db one File element gets Name en-ru.db, Size 1, Zipped 1, Type DIRECTION, then
        // LangSrc en and LangTgt ru. The root's closing tag is appended only when the file is
        // written.
        for (String[] f : files)
            config.append("<File><Name>").append(f[0]).append("</Name><Size>1</Size><Zipped>1</Zipped><Type>")
                    .append(f[1]).append("</Type>").append(f[2]).append("</File>");
        // Written as UTF-8; try-with-resources closes the stream even when write throws.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "config.xml"))) {
            out.write(config.append("</OfflineDictionary>").toString().getBytes("UTF-8"));
        }
    }

    /**
     * checkDictByDir finds the dictionary for English – Russian but not for English – German, as
     * only en and ru are configured. Offline, "house" yields a word entry whose short translation
     * holds both Russian words, with the offline badge.
     */
    @Test
    public void offlineDictionaryGivesWordTranslations() throws Exception {
        subscribe();
        HwTRRUActivity main = TestApp.start().get();
        selectTarget(main, Slid.Russian);
        writeDictionary("en.db");
        assertTrue(OfflineDictionaryController.checkDictByDir(main, Slid.English.Id(), Slid.Russian.Id()));
        assertFalse(OfflineDictionaryController.checkDictByDir(main, Slid.English.Id(), Slid.German.Id()));
        try {
            networkOff();
            HistoryElement he = translate(main, "house");
            assertTrue(he.word);
            assertTrue(he.isOffline);
            assertTrue(he.short_translation, he.short_translation.contains("дом") && he.short_translation.contains("здание"));
            assertTrue(badgeShown(main));
        } finally {
            LocalServers.start();
        }
    }

    @Test
    public void dictionaryChecksStayInForce() throws Exception {
        HwTRRUActivity main = TestApp.start().get();
        TranslatorFragment translator = null;
        // Keeps the last TranslatorFragment among the activity's fragments.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof TranslatorFragment)
                translator = (TranslatorFragment) f;
        writeDictionary("ru.db");
        // With the dictionary files on disk but no subscription, the fragment gives no dictionary.
        // After subscribe it gives one, though isOfflineDictionaryEnabled stays false while
        // connected. Because en.db was bound to "ru.db", translate must throw with exactly "Can
        // not open database".
        assertNull("no subscription, no dictionary", translator.getOfflineDictionary());
        subscribe();
        assertFalse("online while connected", translator.isOfflineDictionaryEnabled());
        IOfflineDictionary dictionary = translator.getOfflineDictionary();
        try {
            dictionary.translate("house", new IOfflineDictionary.Direction(Slid.English.Id(), Slid.Russian.Id()));
            fail("a file bound to another name is refused");
        } catch (Exception e) {
            assertEquals("Can not open database", e.getMessage());
        }
    }
}
