/*
 * Exercises the launcher activity's history and favourites screen under Robolectric: listing,
 * search, reopening, deleting, clearing, starring with cloud sync, and reading entries back after
 * a restart. Each test starts the activity and translates texts until History holds the expected
 * count. It then opens History from the drawer and reads rows from the pager's HistoryFragment
 * pages: page 0 for all translations and page 1 for favourites. The @Before step nulls the static
 * caches of History and Favorites, so a restart inside a test rereads their files. Sync tests sign
 * in against the local servers and hold the ConfigFile class lock to freeze a sync part-way,
 * finding the sync by scanning thread stacks.
 */
package com.talsafen.hwcn;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.talsafen.drawermenu.MySimpleAdapter;
import com.talsafen.offlinelib.HistoryFragment;
import com.talsafen.offlinelib.Synchronize;
import com.talsafen.pmtappfree.HwAccountActivity;
import com.talsafen.pmtappfree.HwTRRUActivity;
import com.talsafen.promtservicelib.Favorites;
import com.talsafen.promtservicelib.History;
import com.talsafen.promtservicelib.HistoryElement;
import com.talsafen.promtservicelib.configfile.ConfigFile;
import com.talsafen.promtservicelib.passport.PromtPassportUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** History and favourites (drawer → History), from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * Replaced together with activity on each restart; every helper reads the current activity.
     */
    private ActivityController<HwTRRUActivity> controller;
    private HwTRRUActivity activity;

    /** Each test is a new process: History and Favorites read their files again. */
    @Before
    public void newProcess() throws Exception {
        // These names must match the private statics exactly, or getDeclaredField throws
        // NoSuchFieldException and every test fails in setup.
        clearStatic(History.class, "mCache");
        clearStatic(Favorites.class, "mFavCache");
    }

    /**
     * Two translations are listed with the newest, "big dog", first. The query "do" matches the
     * start of "dog", while "at" sits inside "cat" but starts no word, so it gives nothing.
     * Tapping "cat" reopens it with its stored result and adds no entry. Translating it again
     * still leaves two entries.
     */
    @Test
    public void listsNewestFirstSearchesAndReopensATranslation() {
        startWithTwoTranslations();
        assertEquals(asList("big dog", "cat"), sources(0));

        // The search box is the toolbar item's action view. Each query change needs an idle before
        // the rows show the filter.
        SearchView search = (SearchView) toolbar().getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("do", false);
        idle();
        assertEquals("a word of the source starts with it", asList("big dog"), sources(0));
        search.setQuery("at", false);
        idle();
        assertEquals("no word starts with it", asList(), sources(0));
        search.setQuery("", false);
        idle();
        assertEquals(asList("big dog", "cat"), sources(0));

        ListView list = page(0).lvHistory;
        // Position 1 is "cat" because the list runs newest first.
        list.performItemClick(row(0, "cat"), 1, 1);
        EditText source = activity.findViewById(R.id.edText);
        TestApp.waitFor("the translator with cat", () -> {
            // The poll idles the looper itself, because the switch back to the translator is
            // handled on the main looper.
            idle();
            return "cat".equals(source.getText().toString()) && source.isShown();
        });
        assertEquals(activity.getString(R.string.app_name_big), activity.getTitle().toString());
        WebView result = activity.findViewById(R.id.resWebView);
        // The stored result, containing "chat", is loaded into the WebView rather than fetched
        // again.
        assertTrue(shadowOf(result).getLastLoadDataWithBaseURL().data.contains("chat"));
        assertEquals("reopened, not translated again", 2, History.get().getElements(activity).size());

        activity.findViewById(R.id.fabTranslate).performClick();
        // "cat" becomes the newest key while the count stays at 2, so its older entry was replaced
        // rather than duplicated.
        TestApp.waitFor("cat translated again", () -> "cat".equals(OfflineTest.lastHistory().key));
        assertEquals("one entry a text, the newest last", 2, History.get().getElements(activity).size());
    }

    /**
     * The negative button leaves the row in place and the positive one removes it. Clear from the
     * toolbar also needs confirming, and afterwards the list is hidden, the no-records label is
     * shown and the store is empty.
     */
    @Test
    public void deleteAsksFirstAndClearEmptiesTheList() {
        startWithTwoTranslations();

        rowMenu(row(0, "cat"), R.string.history_item_delete);
        button(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(asList("big dog", "cat"), sources(0));
        rowMenu(row(0, "cat"), R.string.history_item_delete);
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(asList("big dog"), sources(0));

        toolbar().getMenu().performIdentifierAction(R.id.menu_clear, 0);
        idle();
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(asList(), sources(0));
        assertTrue(page(0).getView().findViewById(R.id.labelNoRecords).isShown());
        assertEquals(0, History.get().getElements(activity).size());
    }

    @Test
    public void aStarSyncsWhenSignedInAndSurvivesARestart() throws Exception {
        // signIn returns the access token, which is then used to ask the server for the account's
        // favourites.
        String token = signIn("user@example.com", "secret");
        startWithTwoTranslations();
        row(0, "cat").findViewById(R.id.favorite).performClick();
        // Polls the server's reply until it holds cat's key, because the upload runs on another
        // thread.
        TestApp.waitFor("the account's favourites", () -> cloudFavorites(token).contains("\"key\":\"cat\""));
        tab(R.string.tabFav);
        assertEquals(asList("cat"), sources(1));

        // signed out, so the favourites can only come from their file
        PromtPassportUtils.deleteTokenFile(activity);
        PromtPassportUtils.setPromtToken(activity, null);
        controller.pause().stop().destroy();
        // Called directly to clear the caches as @Before would, making the next start read History
        // and Favorites from their files.
        newProcess();
        controller = TestApp.start();
        activity = controller.get();
        drawer(R.string.history_menu_title);
        tab(R.string.tabFav);
        assertEquals(asList("cat"), sources(1));
        tab(R.string.tabAllTrans);
        assertEquals(asList("big dog", "cat"), sources(0));
    }

    /**
     * A star on "cat" starts a sync that is held back. During it, "big dog" is starred and "cat"
     * unstarred. Once released, the account must end with "big dog" and without "cat", and the
     * local favourites with "big dog" alone.
     */
    @Test
    public void aStarAndAnUnstarTappedDuringACloudSyncHoldLocallyAndInTheCloud() throws Exception {
        // another account than the other tests', whose favourites the local server keeps
        String token = signIn("second@example.com", "password2");
        startWithTwoTranslations();
        starCatAndDuringItsSync(() -> {
            row(0, "big dog").findViewById(R.id.favorite).performClick();
            row(0, "cat").findViewById(R.id.favorite).performClick();
        });
        TestApp.waitFor("only the star in the account", () -> cloudFavorites(token).contains("\"key\":\"big dog\"")
                && !cloudFavorites(token).contains("\"key\":\"cat\""));
        // All syncs must end before the tab is read, or a late sync could still change the
        // favourites shown.
        TestApp.waitFor("the syncs ended", () -> !sync(false));
        tab(R.string.tabFav);
        assertEquals(asList("big dog"), sources(1));
    }

    /**
     * Signing out while a sync is held must leave no favourites locally or on the favourites tab
     * once that sync ends.
     */
    @Test
    public void aSignOutDuringACloudSyncLeavesNoFavourites() throws Exception {
        signIn("user@example.com", "secret");
        startWithTwoTranslations();
        // The account screen is opened and its sign-out button pressed while the lock holds the
        // sync back.
        starCatAndDuringItsSync(() -> ContentScreenTest.start(new Intent(activity, HwAccountActivity.class))
                .findViewById(R.id.buttonSignOut).performClick());
        TestApp.waitFor("the sync ended", () -> !sync(false));
        assertEquals(0, new Favorites().getElements(activity).size());
        tab(R.string.tabFav);
        assertEquals(asList(), sources(1));
    }

    /**
     * A text with "&" and "<b>" must come back unchanged after a restart, in both the key and the
     * short translation. Teardown waits for a non-empty History file, so the read-back comes from
     * the file.
     */
    @Test
    public void anEntryWithAmpersandAndLessThanIsReadBackAfterARestart() throws Exception {
        controller = TestApp.start();
        activity = controller.get();
        translate("cat & <b> dog", 1);
        String shortTranslation = History.get().getElements(activity).peek().short_translation;
        // The translation must itself carry both characters, so the round trip tests them in both
        // fields.
        assertTrue(shortTranslation, shortTranslation.contains("&") && shortTranslation.contains("<b>"));
        File file = new File(activity.getFilesDir(), "History");
        TestApp.waitFor("the history written", () -> file.exists() && file.length() > 0);
        controller.pause().stop().destroy();
        newProcess();
        controller = TestApp.start();
        activity = controller.get();
        HistoryElement read = History.get().getElements(activity).peek();
        assertNotNull("the history read back", read);
        assertEquals("cat & <b> dog", read.key);
        assertEquals(shortTranslation, read.short_translation);
        drawer(R.string.history_menu_title);
        assertEquals(asList("cat & <b> dog"), sources(0));
    }

    @Test
    public void aStarAsksToSignInFirst() {
        startWithTwoTranslations();
        row(0, "cat").findViewById(R.id.favorite).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("sign-in offered", dialog);
        assertEquals(0, new Favorites().getElements(activity).size());
        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("promtone://premium", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    // ---------------------------------------------------------------------------------------

    private void startWithTwoTranslations() {
        // Leaves two history entries, "big dog" being the newest, and opens History from the
        // drawer.
        controller = TestApp.start();
        activity = controller.get();
        translate("cat", 1);
        translate("big dog", 2);
        drawer(R.string.history_menu_title);
    }

    /** Stars "cat" and runs meanwhile while that star's sync, its snapshot of the favourites taken, waits to send it. */
    private void starCatAndDuringItsSync(Runnable meanwhile) {
        // getPassportApiUrl blocks while this class lock is held, which is the state sync(true)
        // waits for. So meanwhile runs before the favourites are posted. Leaving the block
        // releases the sync.
        synchronized (ConfigFile.class) {
            row(0, "cat").findViewById(R.id.favorite).performClick();
            TestApp.waitFor("the sync under way", () -> sync(true));
            meanwhile.run();
        }
    }

    private void translate(String text, int entries) {
        OfflineTest.tapTranslate(activity, text);
        // entries is the total expected after this translation, e.g. 2 for the second text.
        TestApp.waitFor("translation of " + text, () -> History.get().getElements(activity).size() == entries);
    }

    static void idle() {
        // Runs the main-looper tasks due within the next 300 ms, so UI work posted with a short
        // delay is done too.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    private Toolbar toolbar() {
        return activity.findViewById(R.id.toolbarMain);
    }

    private void drawer(int title) {
        drawer(activity, title);
    }

    /** Taps a drawer item as the user does. */
    static void drawer(Activity activity, int title) {
        // Drawer rows are maps. The first whose KEY_TITLE equals the resource string is clicked
        // with its position and id. If none matches, the test fails.
        ListView list = activity.findViewById(R.id.viewDrawer).findViewById(R.id.listViewDrawerMenu);
        String name = activity.getString(title);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof Map && name.equals(((Map<?, ?>) row).get(MySimpleAdapter.KEY_TITLE))) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        fail("no drawer item " + name);
    }

    private void tab(int title) {
        // The label is found ignoring case, and the click goes to its parent, the view that holds
        // the label.
        View tab = withText(activity.findViewById(R.id.sliding_tabs), activity.getString(title));
        ((View) tab.getParent()).performClick();
        idle();
    }

    private HistoryFragment page(int page) {
        // The pages are child fragments of the "HISTORY" fragment. A tag ending in ":0" or ":1"
        // picks the page by its pager position.
        Fragment paged = activity.getSupportFragmentManager().findFragmentByTag("HISTORY");
        for (Fragment f : paged.getChildFragmentManager().getFragments())
            if (f.getTag().endsWith(":" + page))
                return (HistoryFragment) f;
        throw new AssertionError("no page " + page);
    }

    /** The sources of the rows on the screen of a page. */
    private List<String> sources(int page) {
        idle();
        ListView list = page(page).lvHistory;
        List<String> out = new ArrayList<>();
        // A hidden list yields no sources, so the empty state reads as an empty list. Only the
        // attached child views are read, not every adapter item.
        if (list.isShown())
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView source = list.getChildAt(i).findViewById(R.id.source);
                if (source != null)
                    out.add(source.getText().toString());
            }
        return out;
    }

    private View row(int page, String source) {
        ListView list = page(page).lvHistory;
        for (int i = 0; i < list.getChildCount(); i++) {
            // Children without a source view are skipped; a missing row throws an AssertionError.
            TextView text = list.getChildAt(i).findViewById(R.id.source);
            if (text != null && text.getText().toString().equals(source))
                return list.getChildAt(i);
        }
        throw new AssertionError("no row " + source);
    }

    private void rowMenu(View row, int item) {
        row.findViewById(R.id.history_item_menu).performClick();
        idle();
        // The row menu opens as the latest popup window. Its first AdapterView is searched for an
        // item whose text equals the resource string.
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        AdapterView<?> menu = (AdapterView<?>) find(popup.getContentView(), AdapterView.class);
        String name = activity.getString(item);
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (name.equals(String.valueOf(menu.getAdapter().getItem(i)))) {
                menu.performItemClick(menu.getChildAt(i), i, i);
                idle();
                return;
            }
        fail("no row menu item " + name);
    }

    private static void button(int which) {
        // The latest dialog must be an appcompat AlertDialog, or the cast fails.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    /**
     * Depth-first search that returns the first TextView whose text matches ignoring case, or
     * null.
     */
    static View withText(View view, String text) {
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static View find(View view, Class<?> type) {
        if (type.isInstance(view))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** A sync under way; with waitingToSend, one blocked on the app's settings as it is about to post the favourites. */
    private static boolean sync(boolean waitingToSend) {
        // Checks every live thread's stack. Any thread inside Synchronize.synchronize counts. With
        // waitingToSend it must also be BLOCKED inside getPassportApiUrl, i.e. held by the lock
        // that starCatAndDuringItsSync takes.
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            String stack = asList(t.getValue()).toString();
            if (stack.contains(Synchronize.class.getName() + ".synchronize") && (!waitingToSend
                    || t.getKey().getState() == Thread.State.BLOCKED && stack.contains("getPassportApiUrl")))
                return true;
        }
        return false;
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        // Static field, so set takes null as its target.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Signs in as the account screen does: the passport server's token, stored as the app stores it. */
    private static String signIn(String user, String password) throws Exception {
        LocalServers.start();
        // Form body for the password grant. The JSON reply is stored as the token file and as the
        // current token, and its access_token is returned.
        String json = post("/Token", null, "grant_type=password&username=" + user + "&password=" + password);
        PromtPassportUtils.writeTokenFile(json, TestApp.context());
        PromtPassportUtils.setPromtToken(TestApp.context(), json);
        return new org.json.JSONObject(json).getString("access_token");
    }

    /** The account's favourites on the passport server. */
    private static String cloudFavorites(String token) {
        try {
            // Posts an empty favourites list with merge set; only the reply is used, as the
            // account's favourites.
            return post("/Favorites", token, "{\"merge\":true,\"favorites\":[]}");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String post(String request, String token, String body) throws Exception {
        // The base URL comes from the app's settings, so the request reaches the same server the
        // app talks to.
        HttpURLConnection c = (HttpURLConnection) new URL(ConfigFile.getPassportApiUrl(TestApp.context()) + request).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        if (token != null)
            c.setRequestProperty("Authorization", "Bearer " + token);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        // Any status other than 200 fails the test before the body is read.
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the reply in 4096-byte chunks until read returns -1, then decodes it as
            // UTF-8.
            for (int n; (n = in.read(buffer)) > 0; )
                data.write(buffer, 0, n);
            return data.toString("UTF-8");
        }
    }
}
