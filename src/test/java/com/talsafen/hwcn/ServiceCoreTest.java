/*
 * Exercises the connector that the application hands out, run under Robolectric against local
 * servers, and the History and Favorites stores. appConnector starts those servers before it
 * fetches the connector. Each connector test calls loadServiceData before it reads directions or
 * translates. dictionary parses a word answer with the parser the screens use, keyed by the
 * direction id of the active pair. The refusal test stops the servers and restarts them in a
 * finally block, so later tests find them running again.
 */
package com.talsafen.hwcn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.talsafen.pmtappfree.ONEApplication;
import com.talsafen.pmtappfree.ONEConnector;
import com.talsafen.promtservicelib.BaseConnector;
import com.talsafen.promtservicelib.Favorites;
import com.talsafen.promtservicelib.History;
import com.talsafen.promtservicelib.HistoryElement;
import com.talsafen.promtservicelib.IPromtConnector;
import com.talsafen.promtservicelib.IPromtServiceListener;
import com.talsafen.promtservicelib.PMTActivityHelper;
import com.talsafen.promtservicelib.Pair;
import com.talsafen.promtservicelib.PromtServiceException;
import com.talsafen.promtservicelib.Slid;
import com.talsafen.promtservicelib.TranslateRuConnector;
import com.talsafen.promtservicelib.WordInfo;
import com.talsafen.promtservicelib.WordTranlationResultParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

/** The service core: ONEConnector against the local translation server; History and Favorites files. */
@RunWith(RobolectricTestRunner.class)
public class ServiceCoreTest {
    /**
     * Numeric language ids, passed to setActiveDirection and compared with the Integer pair that
     * getActiveDirection returns.
     */
    private static final int AUTO = Slid.Auto.Id(), EN = Slid.English.Id(), RU = Slid.Russian.Id(), DE = Slid.German.Id();

    private static IPromtConnector appConnector() {
        // Started on every call, so each test that asks for a connector has the servers up, even
        // after the refusal test stopped and restarted them.
        LocalServers.start();
        Context ctx = TestApp.context();
        // The connector is taken through the application's getConnector, reached by casting the
        // test context to the application class.
        return ((ONEApplication) ctx).getConnector(ctx);
    }

    /**
     * Keeps the order in which getTemplates lists the templates, because the assertions compare
     * whole ordered lists.
     */
    private static List<String> templateIds(IPromtConnector c, int src, int trg) {
        List<String> ids = new ArrayList<>();
        for (BaseConnector.Template t : c.getTemplates(src, trg))
            ids.add(t.id);
        return ids;
    }

    /** The dictionary answer of a word in the active direction, as the screens read it. */
    private static List<WordInfo> dictionary(IPromtConnector c, String word) throws Exception {
        // The Boolean half marks a dictionary answer; sentences and unknown words come back with
        // false.
        Pair<String, Boolean> answer = c.translateText(word);
        // The parser below only reads dictionary answers, so a text answer fails here with the
        // word named in the message.
        assertTrue(word + " is a word", answer.right);
        Pair<Integer, Integer> dir = c.getActiveDirection();
        WordTranlationResultParser parser = new WordTranlationResultParser(TestApp.context().getResources(),
                com.talsafen.offlinelib.R.array.PartsSpeech);
        // The direction is given as the decimal string of the id that MakeDirId builds from the
        // active source and target, so the parse follows whatever direction is active.
        assertTrue(parser.parseResult(word, answer.left,
                Integer.toString(Slid.MakeDirId(Slid.FromId(dir.left), Slid.FromId(dir.right)))));
        // Every word passed to this helper is expected to be a noun in its first entry.
        assertEquals("noun", parser.getPartOfSpeech(parser.getWordsInfo().get(0).getPS()));
        return parser.getWordsInfo();
    }

    @Test
    public void directionsLoadAndTextAndWordTranslateBothWays() throws Exception {
        IPromtConnector c = appConnector();
        // Directions and templates are only available after this load.
        c.loadServiceData();
        List<Integer> dirs = c.getDirections();
        assertTrue(dirs.contains(Slid.MakeDirId(Slid.English, Slid.Russian)));
        assertTrue(dirs.contains(Slid.MakeDirId(Slid.Russian, Slid.German)));
        // The local server offers exactly twelve directions, among them English to Russian and
        // Russian to German.
        assertEquals(12, dirs.size());
        // Template lists differ per direction: German to Russian offers only two of the four
        // English to Russian templates.
        assertEquals(List.of("General", "Business", "Computer", "Travel"), templateIds(c, EN, RU));
        assertEquals(List.of("General", "Travel"), templateIds(c, DE, RU));

        c.setActiveDirection(EN, RU, false);
        c.setActiveTpl("General");
        Pair<String, Boolean> text = c.translateText("The cat and the dog drink water.");
        assertEquals("Кошка и собака пить вода.", text.left);
        // A sentence gets a text translation, not a dictionary answer.
        assertFalse(text.right);
        assertEquals("promt", c.getTrProvider());
        WordInfo table = dictionary(c, "table").get(0);
        assertEquals(List.of("стол", "таблица"), table.getTranslations());
        // getTrWordDict names the subject dictionary that one translation of the word comes from.
        assertEquals("Computers", table.getTrWordDict("таблица"));
        // the active template puts its own sense first, in a text and in the dictionary
        assertEquals("Спасать файл", c.translateText("Save the file").left);
        // Switching the template changes the sense chosen for the same phrase.
        c.setActiveTpl("Computer");
        assertEquals("Сохранять файл", c.translateText("Save the file").left);
        assertEquals("таблица", dictionary(c, "table").get(0).getTranslations().get(0));

        // The same connector now translates in the reverse direction.
        c.setActiveDirection(RU, EN, false);
        assertEquals("Hello, my friend!", c.translateText("Привет, мой друг!").left);
        assertEquals(List.of("cat"), dictionary(c, "кошка").get(0).getTranslations());
        // a word the list doesn't know is no dictionary answer and stays as it is
        Pair<String, Boolean> unknown = c.translateText("Жираф");
        assertEquals("Жираф", unknown.left);
        assertFalse(unknown.right);
    }

    @Test
    public void autoSourceIsDetectedAndBecomesActive() throws Exception {
        IPromtConnector c = appConnector();
        c.loadServiceData();
        // A one-element array lets the anonymous listener count direction changes.
        int[] told = {0};
        c.setListner(new IPromtServiceListener() {
            public PMTActivityHelper getHelper() {
                return null;
            }

            public void setRTLGravity(boolean enabled) {
            }

            public void onChangedServiceData() {
            }

            public void onChangeDirection() {
                told[0]++;
            }
        });
        c.setActiveDirection(AUTO, RU, false);
        assertEquals("Собака и стол", c.translateText("Der Hund und der Tisch").left);
        // Detecting German changes the active direction once, and the listener hears of it exactly
        // once.
        assertEquals(1, told[0]);
        // The detected language replaces Auto as the active source.
        assertEquals(DE, (int) c.getActiveDirection().left);
        assertEquals(RU, (int) c.getActiveDirection().right);

        // Russian does not translate into Russian: the first target of Russian is taken
        c.setActiveDirection(AUTO, RU, false);
        assertEquals("Good morning", c.translateText("Хороший утро").left);
        // Both ends change here: the source becomes Russian and the target becomes English.
        assertEquals(RU, (int) c.getActiveDirection().left);
        assertEquals(EN, (int) c.getActiveDirection().right);
    }

    @Test
    public void refusalKeepsItsCodeAndLostServerGives404UnlessDirectionsWereKept() throws Exception {
        Context ctx = TestApp.context();
        IPromtConnector c = appConnector();
        c.loadServiceData();
        // English to English is refused by the server, and the exception carries the server's code
        // 400.
        c.setActiveDirection(EN, EN, false);
        assertCode(400, c, "cat");
        // With the servers down, only what the earlier load kept on the device is left.
        LocalServers.stop();
        try {
            // a fresh connector reads the kept directions; a translation needs the server
            IPromtConnector kept = new ONEConnector(ctx, ONEApplication.ACC_ID, ONEApplication.ACC_KEY);
            // This load succeeds without a server, because it reads the kept directions.
            kept.loadServiceData();
            assertTrue(kept.getDirections().contains(Slid.MakeDirId(Slid.English, Slid.Russian)));
            kept.setActiveDirection(EN, RU, false);
            // An unreachable server shows up as code 404.
            assertCode(404, kept, "my lost dog");

            // deleteFile returns true only if the file existed, so this also proves that the
            // directions had been kept in that file.
            assertTrue(ctx.deleteFile(TranslateRuConnector.getCacheFileName(ctx)));
            IPromtConnector fresh = new ONEConnector(ctx, ONEApplication.ACC_ID, ONEApplication.ACC_KEY);
            try {
                fresh.loadServiceData();
                fail("no server and nothing kept");
            } catch (PromtServiceException e) {
                assertEquals(404, e.getCode());
            }
            // After the failed load, the direction list is empty rather than null.
            assertTrue(fresh.getDirections().isEmpty());
        } finally {
            // Restarted so later tests find the servers running.
            LocalServers.start();
        }
    }

    /**
     * Passes only when translateText throws PromtServiceException with the given code; an answer,
     * or a different code, fails the test.
     */
    private static void assertCode(int code, IPromtConnector c, String text) {
        try {
            c.translateText(text);
            fail("no error for " + text);
        } catch (PromtServiceException e) {
            assertEquals(code, e.getCode());
        }
    }

    /**
     * Builds an English to Russian entry whose full translation is wrapped in bold tags and whose
     * short translation is plain. word is true only for a key without a space, so "table" is a
     * word and "cats & dogs" is not.
     */
    private static HistoryElement element(String key, String translation) {
        HistoryElement he = new HistoryElement();
        he.key = key;
        he.translation = "<b>" + translation + "</b>";
        he.short_translation = translation;
        he.url = "http://127.0.0.1/";
        he.template = "General";
        he.provider = "promt";
        he.srcId = EN;
        he.trgId = RU;
        he.word = !key.contains(" ");
        return he;
    }

    /**
     * Returns the one entry with this key, or null. A second entry with the same key fails the
     * test, which is how the double add below is checked.
     */
    private static HistoryElement find(Queue<HistoryElement> queue, String key) {
        HistoryElement found = null;
        for (HistoryElement he : queue) {
            if (he.key.equals(key)) {
                assertTrue("one entry of " + key, found == null);
                found = he;
            }
        }
        return found;
    }

    @Test
    public void historyAndFavoritesKeepTheirEntriesApart() {
        Context ctx = TestApp.context();
        History history = History.get();
        // Favorites.get() is typed as History, so both stores are driven through the same add,
        // getElements and read calls.
        History favorites = Favorites.get();
        history.add(ctx, element("cats & dogs", "кошки и собаки"), 100);
        // The same key is added a second time; find asserts later that only one entry is kept.
        history.add(ctx, element("cats & dogs", "кошки и собаки"), 100);
        favorites.add(ctx, element("table", "стол"), 100);
        // an entry with an empty field, as a translation without a url is saved
        HistoryElement noUrl = element("chair", "стул");
        noUrl.url = "";
        favorites.add(ctx, noUrl, 100);
        // The two stores hold separate queues, and an entry added to Favorites does not appear in
        // History.
        assertNotSame(history.getElements(ctx), favorites.getElements(ctx));
        assertTrue(find(history.getElements(ctx), "table") == null);

        // the files as a new process reads them (open() reads them once, by read())
        TestApp.waitFor("history written", () -> new File(ctx.getFilesDir(), "Favorites").exists()
                && find(History.get().read(ctx), "cats & dogs") != null
                && find(Favorites.get().read(ctx), "table") != null
                && find(Favorites.get().read(ctx), "chair") != null);
        // Read again after the wait, each field of the entry survives the write and read
        // unchanged.
        HistoryElement he = find(History.get().read(ctx), "cats & dogs");
        assertEquals("<b>кошки и собаки</b>", he.translation);
        assertEquals("кошки и собаки", he.short_translation);
        assertEquals(EN, he.srcId);
        assertEquals(RU, he.trgId);
        assertEquals("General", he.template);
        assertEquals("promt", he.provider);
        assertFalse(he.word);
        assertTrue(find(Favorites.get().read(ctx), "table").word);
        // The files keep the stores apart as well: neither store's file holds the other's entries.
        assertTrue(find(History.get().read(ctx), "table") == null);
        assertTrue(find(Favorites.get().read(ctx), "cats & dogs") == null);
    }
}
