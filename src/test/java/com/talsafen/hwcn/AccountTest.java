package com.talsafen.hwcn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.talsafen.content.ContentActivity;
import com.talsafen.offlinelib.R;
import com.talsafen.offlinelib.account.AccountInfoFragment;
import com.talsafen.offlinelib.account.AccountLoginFragment;
import com.talsafen.pmtappfree.HwAccountActivity;
import com.talsafen.promtservicelib.Favorites;
import com.talsafen.promtservicelib.HistoryElement;
import com.talsafen.promtservicelib.passport.PromtPassportUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import org.json.JSONObject;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The account screen (Promt Passport sign-in) and the subscriptions, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /** A user of the sign-in server signs in, sees who is signed in, and signs out to the login again. */
    @Test
    public void signInShowsAccountAndSignOutReturnsToLogin() {
        HwAccountActivity account = openAccount();
        // A fresh screen must start on the login page, or later checks for a return to it would
        // prove nothing.
        assertTrue(page(account) instanceof AccountLoginFragment);
        // The login is given in mixed case here; the refused test below fails with a lower-case
        // login and a differently cased password, so only the password's case decides.
        signIn(account, "User@Example.com", "secret");
        assertTrue(texts(account).contains("Signed in as Test User"));
        assertTrue(PromtPassportUtils.isSignedIn(account));

        account.findViewById(R.id.buttonSignOut).performClick();
        // Sign-out finishes asynchronously, so the page is polled rather than read at once.
        TestApp.waitFor("the login page", () -> page(account) instanceof AccountLoginFragment);
        assertFalse(PromtPassportUtils.isSignedIn(account));
        // Signing out must also drop the stored token, not only the signed-in flag.
        assertNull(PromtPassportUtils.readTokenFile(account));
    }

    /**
     * Refused sign-ins: a wrong password and an unknown user show auth_error; Facebook and VK, whose sign-in
     * reports no account, leave the login as it is. Nobody is signed in, and the favourites stay.
     */
    @Test
    public void refusedSignInsKeepTheLogin() {
        HwAccountActivity account = openAccount();
        HistoryElement star = new HistoryElement();
        star.key = "cat";
        star.short_translation = "chat";
        Favorites.get().add(account, star, 100);
        // Each pair is one refused login: a wrong-case password, then an unknown account.
        for (String[] login : new String[][] {{"user@example.com", "Secret"}, {"nobody@example.com", "secret"}}) {
            // Cleared per attempt so that the toast found next belongs to this attempt and not the
            // one before.
            ShadowToast.reset();
            type(account, login[0], login[1]);
            account.findViewById(R.id.buttonPromt).performClick();
            TestApp.waitFor("the error", () -> ShadowToast.getLatestToast() != null);
            assertEquals(account.getString(R.string.auth_error), ShadowToast.getTextOfLatestToast());
            // The page is checked after a pause, so a late switch to the account page would still
            // fail the test.
            TestApp.settle(100);
            assertTrue(page(account) instanceof AccountLoginFragment);
        }
        account.findViewById(R.id.buttonFacebook).performClick();
        account.findViewById(R.id.buttonVkontakte).performClick();
        TestApp.settle(300);
        assertTrue(page(account) instanceof AccountLoginFragment);
        // The favourite added above must survive every refused attempt, so a failed sign-in clears
        // no user data.
        assertFalse(PromtPassportUtils.isSignedIn(account));
        // the favourites are the user's still
        assertEquals(1, Favorites.get().getElements(account).size());
    }

    /** Signed in without a subscription: both subscriptions are offered, and buying one comes back cancelled. */
    @Test
    public void subscriptionsOfferedAndPurchaseFails() {
        HwAccountActivity account = openAccount();
        signIn(account, "second@example.com", "password2");
        // The offers load after sign-in, so the test waits for the last of them before reading all
        // texts.
        TestApp.waitFor("the offers", () -> texts(account).contains("Subscription for 1 year, 699.00 RUB"));
        List<String> texts = texts(account);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("No subscription", "Subscribe",
                "Subscription for 1 month, 99.00 RUB", "Subscription for 1 year, 699.00 RUB")));

        ViewGroup offers = account.findViewById(R.id.layoutOffers);
        // One child per offer: the monthly and the yearly subscription.
        assertEquals(2, offers.getChildCount());
        // Buying the first offer must come back with the purchase error and leave the user
        // unsubscribed.
        offers.getChildAt(0).performClick();
        String failed = account.getString(R.string.account_error_purchase);
        TestApp.waitFor("the purchase", () -> texts(account).contains(failed));
        assertFalse(PromtPassportUtils.isSubscribed(account));
        assertTrue(texts(account).contains("No subscription"));
    }

    /**
     * The subscription comes from the token alone: an expired one is none (offers shown), one that has not
     * expired is active (no offers).
     */
    @Test
    public void subscriptionFromTheToken() throws Exception {
        // -1 gives a token that expired a day ago, 30 one that runs thirty more days.
        for (long days : new long[] {-1, 30}) {
            // 86400000 ms is one day, so expirationDate is now plus days times a day.
            JSONObject token = new JSONObject().put("access_token", "a").put("refresh_token", "r")
                    .put("userName", "Test User").put("payProductInfo", new JSONObject().put("payProvider", "Huawei")
                            .put("productId", "com.talsafen.subs1")
                            .put("expirationDate", System.currentTimeMillis() + days * 86400000L));
            // The token is stored before the screen starts, so the screen has only the token to go
            // on.
            PromtPassportUtils.setPromtToken(TestApp.context(), token.toString());
            HwAccountActivity account = (HwAccountActivity) ContentScreenTest.start(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("promtone://premium")).setClass(TestApp.context(), HwAccountActivity.class));
            TestApp.settle(300);
            // With days = -1 the check expects no subscription and two offers; with days = 30 it
            // expects an active one and no offers.
            boolean active = days > 0;
            assertEquals(active, PromtPassportUtils.isSubscribed(account));
            assertTrue(texts(account).contains(active ? "Premium subscription is active" : "No subscription"));
            assertEquals(active ? 0 : 2, ((ViewGroup) account.findViewById(R.id.layoutOffers)).getChildCount());
        }
    }

    /** Launcher - drawer: Offline - the language packs - the premium banner (promtone://premium). */
    static HwAccountActivity openAccount() {
        ContentActivity content = ContentScreenTest.openContentScreen();
        content.findViewById(R.id.premiumBanner).performClick();
        // The banner click starts an implicit intent; resolving it through the package manager
        // finds the activity that answers it.
        Intent premium = next(content);
        ResolveInfo info = content.getPackageManager().resolveActivity(premium, 0);
        // The class is set from the resolved activity so the test starts exactly what the system
        // would.
        premium.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        HwAccountActivity account = (HwAccountActivity) ContentScreenTest.start(premium);
        // Runs the queued main-thread work so the first page is in place before the caller looks.
        ShadowLooper.idleMainLooper();
        return account;
    }

    static void type(HwAccountActivity account, String login, String password) {
        ((EditText) account.findViewById(R.id.editLogin)).setText(login);
        ((EditText) account.findViewById(R.id.editPassword)).setText(password);
    }

    /** Signs in with the login button; waits for the account page. */
    static void signIn(HwAccountActivity account, String login, String password) {
        type(account, login, password);
        account.findViewById(R.id.buttonPromt).performClick();
        TestApp.waitFor("the account page", () -> page(account) instanceof AccountInfoFragment);
    }

    static List<String> texts(Activity activity) {
        return TestApp.texts(activity.getWindow().getDecorView());
    }

    static Fragment page(HwAccountActivity account) {
        return account.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The next activity act started, past the permission requests of the launcher. */
    static Intent next(Activity act) {
        // Half a second of main-looper time lets the launcher start everything it starts on
        // opening.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent i;
        // Each call removes one started intent; permission requests are skipped, and null means
        // nothing else was started.
        do
            i = shadowOf(act).getNextStartedActivity();
        while (i != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction()));
        return i;
    }
}
