/*
 * Exercises the language-pack engine below the screen: the pack list and the state of each part,
 * installing and deleting offline directions, a phrase book and OCR data, and what happens when
 * the content server goes away. Each test opens ContentActivity against the local servers after
 * resetting the helpers' static state. It then calls LanguagePackHelper.startAction, confirms the
 * dialog that follows, and runs the ContentInstallerService it started by hand, since Robolectric
 * only records the start. Results are checked both in the helper's static pack list and on disk.
 * reload() then reads the details again from the server, to show the state holds after a fresh
 * load.
 */
package com.talsafen.hwcn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.talsafen.content.ContentActivity;
import com.talsafen.content.engine.Const;
import com.talsafen.content.engine.ILanguagePack.EContentState;
import com.talsafen.content.engine.ILanguagePack.ETask;
import com.talsafen.content.engine.LanguagePackHelper;
import com.talsafen.content.engine.LanguagePackInfo;
import com.talsafen.content.engine.OfflineDirectionsController;
import com.talsafen.content.services.ContentInstallerService;
import com.talsafen.ocr.content.OcrContentManager;
import com.talsafen.promtservicelib.PhraseBook;
import com.talsafen.promtservicelib.PhraseBookSection;
import com.talsafen.promtservicelib.phrasebook.PhraseBookHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Function;

/** The content engine: LanguagePackHelper and ContentInstallerService against the local content server. */
@RunWith(RobolectricTestRunner.class)
public class ContentEngineTest {
    /**
     * Positions in the helper's pack list. English–Russian is first and French–Russian is third,
     * as packListLoadsWithStates checks by content id and title; position 3 is the paid bundle.
     */
    private static final int ENRU = 0, FRRU = 2;

    /** The content screen of a freshly started app, once it has listed the packs. */
    private static ContentActivity open() {
        // The servers must be up before the activity starts loading the list.
        LocalServers.start();
        // what an earlier test's app left in the helpers' static state
        LanguagePackHelper.setHelperState(LanguagePackHelper.EHelperState.None);
        PhraseBookHelper.updateInstalledPhrasebooks();
        ContentActivity activity = Robolectric.buildActivity(ContentActivity.class).setup().get();
        // Waits both for the helper to finish and for the French–Russian title to be on screen, so
        // the helper's list and the displayed list agree before a test reads either.
        TestApp.waitFor("packs listed", () -> LanguagePackHelper.isHelperStateDone()
                && TestApp.texts(activity.getWindow().getDecorView()).contains("French – Russian"));
        return activity;
    }

    /**
     * Fetches the pack at pos on every call rather than keeping an earlier object, so the state
     * read is the one the helper holds after any reload.
     */
    private static EContentState state(int pos, Function<LanguagePackInfo, EContentState> part) {
        return part.apply(LanguagePackHelper.getLanguagePack(pos));
    }

    /** Acts on a part of a pack as its details screen does, and confirms the dialog. */
    private static void act(ContentActivity activity, int pos, ETask task) throws Exception {
        // startAction must report success. Idling the main looper shows its confirmation dialog
        // before the positive button is clicked, and the second idle runs the work that the click
        // posts.
        assertTrue(LanguagePackHelper.startAction(activity, pos, task));
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Installs a part: the service the helper started runs, until the part is Installed. */
    private static void install(ContentActivity activity, int pos, ETask task, Function<LanguagePackInfo, EContentState> part)
            throws Exception {
        act(activity, pos, task);
        // The confirmed action queues a start of ContentInstallerService; the test takes that
        // intent and runs the service itself with startId 1.
        Intent started = shadowOf((Application) TestApp.context()).getNextStartedService();
        assertEquals(ContentInstallerService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(ContentInstallerService.class, started).create().startCommand(0, 1);
        // The wait requires the helper's Done state as well as Installed, because the part can
        // already read Installed while the helper is still working.
        TestApp.waitFor(task + " installed", () -> LanguagePackHelper.isHelperStateDone()
                && state(pos, part) == EContentState.Installed);
    }

    private static void reload() throws Exception {
        // Reads the pack details again from the server, so the states are rebuilt rather than
        // taken from memory. The call throws when the server cannot be reached, which the last
        // test relies on.
        LanguagePackHelper.loadDetailsLangPack(TestApp.context(), false, true, false);
    }

    @Test
    public void packListLoadsWithStates() {
        open();
        List<LanguagePackInfo> packs = LanguagePackHelper.getLangPacksList();
        // Three free directions and the bundle.
        assertEquals(4, packs.size());
        // the last is the paid bundle of all three, not bought
        assertEquals(EContentState.NotPurchased, packs.get(3).getState());
        assertEquals("com.talsafen.hwcn.lp.enru", packs.get(ENRU).getContentId());
        assertEquals("English – Russian", packs.get(ENRU).getTitle());
        assertEquals("words.txt", packs.get(ENRU).getOfflineDirs().get(0).getFiles().get(0).getFileName());
        for (LanguagePackInfo pack : packs.subList(0, 3)) {
            assertEquals(pack.getCode(), EContentState.NotInstalled, pack.getState());
            assertEquals(EContentState.NotInstalled, pack.getDirsState());
            assertEquals(EContentState.NotInstalled, pack.getDictionaryState());
            assertEquals(EContentState.NotInstalled, pack.getOcr2State());
        }
        assertEquals(EContentState.NotInstalled, packs.get(ENRU).getPhrasebookState());
        assertEquals(EContentState.NotInstalled, packs.get(ENRU).getOcr1State());
        // French-Russian has no phrase book and no French text recognition
        assertEquals(EContentState.None, packs.get(FRRU).getPhrasebookState());
        assertEquals(EContentState.None, packs.get(FRRU).getOcr1State());
        // The second OCR language is Russian, so French–Russian still offers OCR2 while OCR1 is
        // None.
        assertEquals("ru", packs.get(FRRU).getOcr2Id());
    }

    @Test
    public void directionsInstallThenDeleteRestoresNotInstalled() throws Exception {
        Context ctx = TestApp.context();
        ContentActivity activity = open();
        // an interrupted download left the zip's first bytes: the installer asks for the rest
        String zipUrl = LanguagePackHelper.getLanguagePack(ENRU).getOfflineDirs().get(0).getUrl() + "/words.txt.zip";
        // Download folder 1 holds partial downloads. Its first 100 bytes of the real zip must be
        // kept, with the installer fetching only the remainder.
        File part = new File(Const.getFolderDownload(ctx, 1), "en-ru/dicts/words.txt.zip");
        part.getParentFile().mkdirs();
        try (InputStream in = new URL(zipUrl).openStream()) {
            Files.write(part.toPath(), in.readNBytes(100));
        }
        install(activity, ENRU, ETask.Dirs, LanguagePackInfo::getDirsState);
        // The unpacked words.txt must match the server's source byte for byte, which holds only if
        // the remaining bytes were joined correctly to the stored first 100.
        File words = new File(OfflineDirectionsController.getInstalledPath(ctx), "en-ru/dicts/words.txt");
        assertArrayEquals(Files.readAllBytes(new File("stubs/localserver/content/offlinedict/android/dirs/en-ru/words.txt").toPath()),
                Files.readAllBytes(words.toPath()));
        // Installing en-ru directions also installs ru-en.
        assertTrue(new File(OfflineDirectionsController.getInstalledPath(ctx), "ru-en/dicts/words.txt").isFile());
        // The download folder is removed once the install is done.
        assertFalse(new File(Const.getFolderDownload(ctx, 1)).exists());
        reload();
        assertEquals(EContentState.Installed, state(ENRU, LanguagePackInfo::getDirsState));

        // Acting on an installed part deletes it, again after a confirmation.
        act(activity, ENRU, ETask.Dirs);
        TestApp.waitFor("directions deleted", () -> LanguagePackHelper.isHelperStateDone()
                && state(ENRU, LanguagePackInfo::getDirsState) == EContentState.NotInstalled);
        // Deleting removes the whole en-ru folder, not only its dictionary files.
        assertFalse(words.getParentFile().getParentFile().exists());
        reload();
        assertEquals(EContentState.NotInstalled, state(ENRU, LanguagePackInfo::getDirsState));
    }

    @Test
    public void phraseBookInstallsAndReadsBack() throws Exception {
        ContentActivity activity = open();
        install(activity, ENRU, ETask.Phrasebooks, LanguagePackInfo::getPhrasebookState);
        PhraseBook book = PhraseBookHelper.getPhraseBook(TestApp.context(), PhraseBook.Lang.EN_RU);
        PhraseBookSection root = book.getRootSection();
        // The sample book has four top sections. The first holds Greetings, and item id 101 is
        // found in that section.
        assertEquals(4, root.getSubSectionCount());
        assertEquals("Basics", root.getSubSection(0).getName());
        PhraseBookSection greetings = root.getSubSection(0).getSubSection(0);
        assertEquals("Greetings", greetings.getName());
        assertEquals("Hello!", greetings.getItem(0).getPhrase());
        assertEquals("Здравствуйте!", greetings.getItem(0).getTranslation());
        assertEquals("Greetings", book.getPhraseBookItemSection(101).getName());
        reload();
        assertEquals(EContentState.Installed, state(ENRU, LanguagePackInfo::getPhrasebookState));
    }

    @Test
    public void ocrLanguageInstallsIntoTessdata() throws Exception {
        Context ctx = TestApp.context();
        ContentActivity activity = open();
        install(activity, ENRU, ETask.Ocr1, LanguagePackInfo::getOcr1State);
        File data = new File(OcrContentManager.getTessDataDir(ctx), "eng.traineddata");
        assertTrue(OcrContentManager.isInstalledOcrData(ctx, "eng"));
        assertFalse(OcrContentManager.isInstalledOcrData(ctx, "rus"));
        // The expected size comes from eng.traineddata in the first folder listed under the host's
        // /usr/share/tesseract-ocr.
        File[] versions = new File("/usr/share/tesseract-ocr").listFiles();
        assertEquals(new File(versions[0], "tessdata/eng.traineddata").length(), data.length());
        reload();
        assertEquals(EContentState.Installed, state(ENRU, LanguagePackInfo::getOcr1State));
        // Only the first OCR language was installed; the second stays NotInstalled.
        assertEquals(EContentState.NotInstalled, state(ENRU, LanguagePackInfo::getOcr2State));
    }

    @Test
    public void lostContentServerKeepsTheStoredListAndStartsNothing() throws Exception {
        ContentActivity activity = open();
        // The stop sits before a try whose finally restarts the servers, so later tests find them
        // up even when an assertion here fails.
        LocalServers.stop();
        try {
            try {
                // Without a server, reload throws and leaves the helper in its error state.
                reload();
                fail("loaded without a server");
            } catch (Exception expected) {
                assertTrue(LanguagePackHelper.isHelperStateError());
            }
            // The list loaded before the server went away is kept, with its earlier states.
            assertEquals(4, LanguagePackHelper.getLangPacksList().size());
            assertEquals(EContentState.NotInstalled, state(ENRU, LanguagePackInfo::getDirsState));
            try {
                // startAction throws UnknownHostException instead of starting the installer, and
                // no service start is recorded.
                LanguagePackHelper.startAction(activity, ENRU, ETask.Dirs);
                fail("started without a server");
            } catch (UnknownHostException expected) {
            }
            assertNull(shadowOf((Application) TestApp.context()).getNextStartedService());
        } finally {
            LocalServers.start();
        }
    }
}
