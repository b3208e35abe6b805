/*
 * Drives the app under Robolectric through four user paths: a copied word that becomes a
 * notification with its translation, closing that notification and the copies that produce none,
 * the PROCESS_TEXT popup, and a push message that opens a screen. Each clipboard test first writes
 * the intercept preference and starts the app. It then takes the clipboard service from the
 * application's recorded service starts and runs it by hand, because Robolectric records
 * startService without running it. Notifications are read back by a fixed id through the shadow
 * NotificationManager, and PendingIntents are read through the intents they saved.
 */
package com.talsafen.hwcn;

import static com.talsafen.hwcn.TestApp.context;
import static com.talsafen.hwcn.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.huawei.hms.analytics.HiAnalytics;
import com.talsafen.pmtappfree.HwTRRUActivity;
import com.talsafen.pmtappfree.TextActivityONE;
import com.talsafen.push.PromtParseReceiver;
import com.talsafen.push.PromtPush;
import com.talsafen.services.InterceptClipboardServiceONE;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

/** Clipboard translation, the PROCESS_TEXT window and push messages. */
@RunWith(RobolectricTestRunner.class)
public class ClipboardPushTest {

    /**
     * The notification id under which the tests look up the clipboard translation.
     */
    private static final int NOTIFY_ID = 4096;

    /**
     * Writes the preference the launcher reads before it starts the clipboard service. commit()
     * writes synchronously, so the value is stored before the next TestApp.start().
     */
    private static void setIntercept(boolean on) {
        context().getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE).edit()
                .putBoolean("PREF_INTERCEPT_CLIPBOARD", on).commit();
    }

    /** The clipboard service the launcher started, created as the system does; null when none was started. */
    private static InterceptClipboardServiceONE startedClipboardService() {
        // Drains the queue of recorded service starts in order, so starts ahead of the clipboard
        // one are consumed and skipped. The first InterceptClipboardServiceONE intent is built
        // into a service and taken through onCreate and onStartCommand with flags 0 and startId 1.
        for (Intent i; (i = shadowOf((Application) context()).getNextStartedService()) != null; )
            if (i.getComponent().getClassName().equals(InterceptClipboardServiceONE.class.getName()))
                return Robolectric.buildService(InterceptClipboardServiceONE.class, i).create().startCommand(0, 1).get();
        // Reached only once the queue is empty, so a second call after a match finds nothing new.
        return null;
    }

    private static void copy(String text) {
        context().getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("copied", text));
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf(context().getSystemService(NotificationManager.class));
    }

    @Test
    public void copiedTextGivesNotificationWithItsTranslation() {
        setIntercept(true);
        TestApp.start();
        // Besides proving the start, this runs the service's create and start steps, and it does
        // so before anything is copied.
        assertNotNull("clipboard service started with the app", startedClipboardService());
        copy("house");
        // The notification appears asynchronously, so the test waits for it before reading it.
        // Copying "house" must give the title "house" and a text containing "maison".
        waitFor("the notification", () -> notifications().getNotification(NOTIFY_ID) != null);
        Notification n = notifications().getNotification(NOTIFY_ID);
        assertEquals("house", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString(),
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("maison"));
        // Two actions: the second is the Close action, whose intent the next test sends back to
        // the service.
        assertEquals(2, n.actions.length);
        // Android 12+ refuses a PendingIntent without a mutability flag (Robolectric does not check it)
        for (PendingIntent p : new PendingIntent[] {n.contentIntent, n.actions[0].actionIntent, n.actions[1].actionIntent})
            assertTrue(shadowOf(p).isImmutable());
        // the translation reaches the tracker
        List<Bundle> events = HiAnalytics.getInstance(context()).getEvents("Translate");
        // Only the newest Translate event is checked, so events logged earlier in the run do not
        // matter.
        assertEquals("maison", events.get(events.size() - 1).getString("label"));
        // tapping it opens the translator with the copied text
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_SEND, tap.getAction());
        assertEquals(HwTRRUActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("house", tap.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void closeRemovesTheNotificationAndLinksNumbersAndSwitchedOffAreNotTranslated() throws Exception {
        setIntercept(true);
        TestApp.start();
        // The instance is kept here so the close intent can be delivered to it directly, as the
        // system would deliver a PendingIntent aimed at a service.
        InterceptClipboardServiceONE service = startedClipboardService();
        copy("dog");
        waitFor("the notification", () -> notifications().getNotification(NOTIFY_ID) != null);
        Notification n = notifications().getNotification(NOTIFY_ID);
        // Close sends the service its close action
        Intent close = shadowOf(n.actions[1].actionIntent).getSavedIntent();
        // startId 2 follows the 1 used when the service was started.
        service.onStartCommand(close, 0, 2);
        assertNull(notifications().getNotification(NOTIFY_ID));
        // A URL and a number are copied in turn. Close has already removed the earlier
        // notification, so any notification found here would be new.
        for (String text : new String[] {"http://example.com/page", "12345"}) {
            // Sleeps to just past the next whole second. For example, at 12.300 s it sleeps 1010 −
            // 300 = 710 ms and wakes at 13.010 s, so each copy lands in a different second from
            // the change before it.
            Thread.sleep(1010 - System.currentTimeMillis() % 1000); // the service takes one change a second
            copy(text);
            // No notification is expected, so there is nothing to wait for: the test settles for
            // the time one would have taken to appear.
            TestApp.settle(1000);
            assertNull(text, notifications().getNotification(NOTIFY_ID));
        }
        // switched off in the settings, the next start starts no service
        setIntercept(false);
        TestApp.start();
        assertNull(startedClipboardService());
    }

    @Test
    public void processTextShowsItsTranslationInTheSmallWindow() {
        LocalServers.start(); // the app need not be open
        Intent intent = new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
                .putExtra(Intent.EXTRA_PROCESS_TEXT, "house");
        // Resolving through the package manager proves that TextActivityONE is the activity
        // offered for selected plain text. The resolved class name is then set on the same intent,
        // so the activity is built with the extras the system would pass.
        String name = context().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        assertEquals(TextActivityONE.class.getName(), name);
        TextActivityONE activity = Robolectric.buildActivity(TextActivityONE.class,
                intent.setClassName(context(), name)).setup().get();
        WebView result = activity.findViewById(R.id.resWebView);
        // The translation is written into the WebView with loadDataWithBaseURL. Waiting for the
        // last such call gives the page, which for "house" must contain the Russian word.
        waitFor("the translation", () -> shadowOf(result).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf(result).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("дом"));
        // "Open in the app" hands the text to the translator
        activity.findViewById(R.id.btnRun).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(HwTRRUActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("house", open.getStringExtra(Intent.EXTRA_TEXT));
        // After handing the text on, the small window finishes itself.
        assertTrue(activity.isFinishing());
    }

    /** A push message "News" with that text and action, as the running screen shows it. */
    static AlertDialog push(HwTRRUActivity activity, String text, String action) throws Exception {
        // The payload nests: title and message are serialized as a JSON string under PushData,
        // next to the action field, which is the shape parseMessage takes.
        JSONObject message = new JSONObject().put("title", "News").put("message", text);
        PromtPush.parseMessage(context(), new JSONObject().put("PushData", message.toString())
                .put("action", action));
        // On a device the screen's receiver gets the message with the activity as its context;
        // Robolectric hands receivers their ContextImpl, so the test passes the activity as the receiver does.
        Intent pushed = shadowOf((Application) context()).getBroadcastIntents().stream()
                .filter(i -> PromtParseReceiver.BROADCAST_PUSH_MSG.equals(i.getAction())).reduce((a, b) -> b).get();
        // reduce((a, b) -> b) keeps the last broadcast with the push action, so pushes sent by
        // earlier calls are passed over. Its Promt.PushData extra is handed back in with the
        // intent.
        PromtPush.showPushMessageDlg(activity, pushed, pushed.getStringExtra("Promt.PushData"));
        // showPushMessageDlg shows an android.app.AlertDialog, which the shadow records as the
        // latest one.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void pushWithScreenActionOpensThatScreen() throws Exception {
        HwTRRUActivity activity = TestApp.start().get();
        AlertDialog dialog = push(activity, "Your history", "screen:History");
        assertEquals("News", shadowOf(dialog).getTitle().toString());
        assertEquals("Your history", shadowOf(dialog).getMessage().toString());
        // The history fragment is absent before the tap, so finding it afterwards shows that the
        // screen action created it.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("HISTORY"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The fragment transaction runs later on the main thread, so the test waits until the
        // fragment is both added and visible.
        waitFor("the history screen", () -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag("HISTORY");
            return f != null && f.isVisible();
        });
    }
}
