package com.talsafen.hwcn;

import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talsafen.content.engine.LanguagePackHelper;
import com.talsafen.offlinelib.tutorial.TutorialActivity;
import com.talsafen.pmtappfree.HwTRRUActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** What the tests share: the program's start as a phone does it, and waiting for its threads. */
public final class TestApp {
    private TestApp() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The state the first-run tutorial leaves once the user accepted the licence and ended it. */
    public static void tutorialDone() {
        context().getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE).edit()
                .putBoolean("PREF_LICENSE", true).commit();
        TutorialActivity.setTutorialShown(context());
    }

    /** The manifest's launcher intent, as a phone's launcher sends it. */
    public static Intent launcherIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context().getPackageName());
        String name = context().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        return intent.setClassName(context(), name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** Starts the servers and the launcher past the tutorial; waits until the translator is ready. */
    public static ActivityController<HwTRRUActivity> start() {
        LocalServers.start();
        tutorialDone();
        ActivityController<HwTRRUActivity> controller =
                Robolectric.buildActivity(HwTRRUActivity.class, launcherIntent()).setup();
        waitFor("translator ready", () -> {
            View spinner = controller.get().findViewById(com.talsafen.offlinelib.R.id.spinnerOutDir);
            return spinner != null && ((android.widget.Spinner) spinner).getCount() > 0;
        });
        return controller;
    }

    /** Runs the main looper while the app's worker threads and the servers do their part. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Lets queued work run for a while (for checking that something did not happen). */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts of the visible TextViews under view. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }

    /**
     * A slow network: the content server's address is held for at most 10 s, so a check of the
     * server waits; interrupt the returned thread to let the check go on.
     */
    public static Thread slowContentServer() throws Exception {
        Field f = LanguagePackHelper.class.getDeclaredField("_lockContentUrl");
        f.setAccessible(true);
        Object lock = f.get(null);
        CountDownLatch held = new CountDownLatch(1);
        Thread slow = new Thread(() -> {
            synchronized (lock) {
                held.countDown();
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    // the server answers
                }
            }
        });
        slow.start();
        held.await();
        return slow;
    }
}
