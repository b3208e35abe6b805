package com.talsafen.hwcn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.talsafen.content.ContentActivity;
import com.talsafen.content.engine.LanguagePackHelper;
import com.talsafen.content.services.ContentInstallerService;
import com.talsafen.offlinelib.DRAWER_MENU_CMD;
import com.talsafen.offlinelib.R;
import com.talsafen.offlinelib.TranslatorFragment;
import com.talsafen.offlinelib.phrasebook.PBFragment;
import com.talsafen.pmtappfree.HwTRRUActivity;
import com.talsafen.promtservicelib.phrasebook.PhraseBookHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The phrase book from the launcher: installed from the content screen (local content server),
 * browsed, searched, and opened on a phrase by the translator.
 */
@RunWith(RobolectricTestRunner.class)
public class PhraseBookTest {
    private static final String REAL_SPINNER = "robolectric.useRealSpinnerSelection";
    private HwTRRUActivity main;

    @Before
    public void startApp() {
        // a spinner tells its listener of a new selection after layout, as on a device, not at once
        System.setProperty(REAL_SPINNER, "true");
        // what the previous test's app left in the helpers' static state
        PhraseBookHelper.updateInstalledPhrasebooks();
        LanguagePackHelper.setHelperState(LanguagePackHelper.EHelperState.None);
        main = TestApp.start().get();
    }

    @Test
    public void commandWithNoneInstalledOpensContentScreenWhereThePhraseBookInstalls() {
        Intent content = phraseBookCommand();
        assertEquals(ContentActivity.class.getName(), content.getComponent().getClassName());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("PHRASEBOOK"));

        install(content);
        phraseBookCommand();
        List<String> texts = screen();
        assertTrue(texts.toString(), texts.contains("Phrase book"));
        assertTrue(texts.toString(), texts.containsAll(List.of("Basics", "Travel", "Hotel and restaurant", "Emergencies")));
    }

    @Test
    public void sectionsOpenToAPhraseWithItsTranslation() {
        install(phraseBookCommand());
        phraseBookCommand();
        tap("Travel");
        TestApp.waitFor("the first subsection's phrases", () -> screen().contains("Here is my passport."));
        assertTrue(screen().containsAll(List.of("At the airport", "Getting around", "Вот мой паспорт.")));

        tap("Here is my passport.");
        TestApp.waitFor("the phrase", () -> phrase() != null);
        assertEquals(List.of("Here is my passport.", "Вот мой паспорт.", "vot moy pasport"), phraseTexts());
    }

    @Test
    public void searchListsTheMatchesOrTheEmptyResult() {
        install(phraseBookCommand());
        phraseBookCommand();
        View results = search("passport");
        assertTrue(TestApp.texts(results).containsAll(List.of("Here is my passport.", "Вот мой паспорт.")));
        assertEquals(View.GONE, results.findViewById(R.id.noRecords).getVisibility());
        assertEquals(1, ((AdapterView<?>) results.findViewById(R.id.listViewSection)).getCount());

        main.onBackPressed();
        results = search("submarine");
        assertEquals(View.VISIBLE, results.findViewById(R.id.noRecords).getVisibility());
        assertEquals(0, ((AdapterView<?>) results.findViewById(R.id.listViewSection)).getCount());
    }

    @Test
    public void translatorOpensItsPhraseInTheInstalledPhraseBookOnly() {
        install(phraseBookCommand());
        TranslatorFragment translator = (TranslatorFragment) main.getSupportFragmentManager().findFragmentByTag("TRANSLATOR");

        translator.showPhraseBookItem(402, "de", "ru");
        TestApp.settle(300);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("PHRASEBOOK"));

        translator.showPhraseBookItem(402, "en", "ru");
        TestApp.waitFor("the phrase", () -> phrase() != null);
        assertEquals("Here is my passport.", ((TextView) phrase().findViewById(R.id.source)).getText().toString());
        assertTrue(screen().contains("At the airport"));

        // opened on a phrase, Back leaves the phrase book for the translator
        main.onBackPressed();
        TestApp.settle(200);
        assertTrue(translator.isVisible());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("PHRASEBOOK"));
    }

    @After
    public void restore() {
        System.clearProperty(REAL_SPINNER);
    }

    /** The drawer's phrase-book command; returns the activity it started, if any. */
    private Intent phraseBookCommand() {
        while (shadowOf(main).getNextStartedActivity() != null)
            ;
        main.onDrawerMenuItemClick(DRAWER_MENU_CMD.PHRASEBOOK, null);
        TestApp.settle(200);
        return shadowOf(main).getNextStartedActivity();
    }

    /** On the content screen: the pack English – Russian, its phrase book's Install, confirmed. */
    private void install(Intent contentIntent) {
        Activity content = Robolectric.buildActivity(ContentActivity.class, contentIntent).setup().get();
        TestApp.waitFor("the packs", () -> find(content.findViewById(com.talsafen.content.R.id.frame_main), "English – Russian") != null);
        tap(find(content.findViewById(com.talsafen.content.R.id.frame_main), "English – Russian"));
        View button = content.findViewById(com.talsafen.content.R.id.btnPb);
        TestApp.waitFor("the pack's details", () -> button.isShown() && button.getTag() != null);
        button.performClick();
        TestApp.waitFor("the download question", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Intent[] service = new Intent[1];
        TestApp.waitFor("the installer", () -> (service[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
        ContentInstallerService installer = Robolectric.buildService(ContentInstallerService.class, service[0]).create().startCommand(0, 1).get();
        TestApp.waitFor("the installer done", () -> shadowOf(installer).isStoppedBySelf());
        assertTrue(PhraseBookHelper.hasInstalledPhraseBook(content, "en", "ru"));
        content.finish();
    }

    /** Submits text in the phrase book's search field; returns the result page. */
    private View search(String text) {
        MenuItem item = ((Toolbar) main.findViewById(R.id.toolbarMain)).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(text, true);
        TestApp.waitFor("the search result", () -> shown("PBSearchResultFragment") != null);
        return shown("PBSearchResultFragment").getView();
    }

    private View phrase() {
        Fragment f = shown("PBPhraseFragment");
        return f != null ? f.getView() : null;
    }

    private List<String> phraseTexts() {
        return List.of(text(phrase(), R.id.source), text(phrase(), R.id.translation), text(phrase(), R.id.transcription));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private Fragment shown(String tag) {
        PBFragment book = (PBFragment) main.getSupportFragmentManager().findFragmentByTag("PHRASEBOOK");
        Fragment f = book == null ? null : book.getChildFragmentManager().findFragmentByTag(tag);
        return f != null && f.isVisible() ? f : null;
    }

    private List<String> screen() {
        return TestApp.texts(main.getWindow().getDecorView());
    }

    private void tap(String text) {
        View v = find(main.getWindow().getDecorView(), text);
        assertFalse(text + " not on " + screen(), v == null);
        tap(v);
    }

    /** A tap on the row or button that holds v. */
    private static void tap(View v) {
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
        TestApp.settle(100);
    }

    private static View find(View v, String text) {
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
