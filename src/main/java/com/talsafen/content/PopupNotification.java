/*
 * Shows a temporary banner at the bottom of an activity about new or updated language content, and
 * remembers what was announced so the same set is not announced again. show() checks the cancel
 * flag and compares the installed-content list with the saved one. On the UI thread it adds a
 * frame to the decor root, slides it in and schedules close(true) after DELAY_CLOSING. Tapping the
 * banner closes it, opens ContentActivity and saves the current list to SharedPreferences. All
 * state is static, so only the latest banner is tracked across activities.
 */
package com.talsafen.content;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talsafen.content.engine.LanguagePackHelper;
import com.talsafen.content.engine.LanguagePackInfo;
import com.talsafen.content.engine.OfflineDictionaryInfo;
import com.talsafen.content.engine.OfflineDirectionInfo;
import com.talsafen.promtservicelib.phrasebook.PhraseBookInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PopupNotification {
    private static final String LOG_TAG = PopupNotification.class.getSimpleName();

    /**
     * Replaced on every shown banner; close() uses them to find and remove the latest one.
     */
    private static ViewGroup rootView;
    private static FrameLayout frame;
    /**
     * Set by every close() call, including the timed close and the tap, even when no banner is on
     * screen. The next show() clears it and returns without showing, so each close() suppresses
     * exactly one later show().
     */
    private static boolean cancel;

    public static final String PREF_NAME = PopupNotification.class.getSimpleName();
    /**
     * Holds the current content list joined with '|', as written by saveNotification().
     */
    public static final String PREF_LIST_INFO = "listInfo";
    public static final String PREF_LIST_DIRECTIONS = "listDirections";
    public static final String PREF_DIRECT_VERSION = "ver_";
    /**
     * Ten seconds in milliseconds before the banner closes itself.
     */
    public static final long DELAY_CLOSING = 10 * 1000;

    /**
     * Отменяет показать всплывающее уведомление
     */

    public static void close(boolean animate) {
        // The checks return early unless the frame is still attached to rootView and visible; any
        // exception is swallowed.
        try {
            cancel = true;
            if (rootView == null) {
                return;
            }
            if (frame == null) {
                return;
            }
            if (rootView.indexOfChild(frame) == -1) {
                return;
            }
            if (frame.getVisibility() != View.VISIBLE) {
                return;
            }
            Log.d(LOG_TAG, "close()");
            // The slide-out is started and the frame is removed in the same call.
            if (animate) {
                startAnimation(frame, false);
            }
            rootView.removeView(frame);
            rootView = null;
            frame = null;
        } catch (Exception e) {
        }
    }

    /**
     * Builds one string per installed item. Each offline direction gives
     * "dt:<direction>_<version>", plus "pb:<phrasebook>_<version>" when it has a phrasebook and
     * "ed:<direction>" when it has a dictionary. One "ed:<version>" entry is added for the general
     * dictionary. An exception stops collection but keeps the entries gathered so far. An empty
     * result becomes null, so callers test for null.
     */
    private static List<String> getCurrentListInfo() {
        ArrayList<String> currentList = new ArrayList<String>();
        try {
            final List<LanguagePackInfo> languagePacks = LanguagePackHelper.getLangPacksList();
            if (languagePacks != null) {
                for (LanguagePackInfo pack : languagePacks) {
                    for (OfflineDirectionInfo direct : pack.getOfflineDirs()) {
                        currentList.add(String.format("dt:%s_%s", direct.toString(), direct.getVersion()));
                        PhraseBookInfo pbi = direct.getPhraseBook();
                        if (pbi != null) {
                            currentList.add(String.format("pb:%s_%s", pbi.toString(), pbi.getVersion()));
                        }
                        if (direct.hasDictionary()) {
                            currentList.add(String.format("ed:%s", direct.toString()));
                        }
                    }
                }
            }
            OfflineDictionaryInfo ed = LanguagePackHelper.getDictionaryInfo();
            if (ed != null) {
                currentList.add(String.format("ed:%s", ed.getVersionAndURL().getVersion()));
            }
        } catch (Exception e) {
        }
        if (currentList.isEmpty()) {
            return null;
        }
        return currentList;
    }

    /**
     * Возвращает true, если текущий список установленных языковых пакетов был уже ранее отображен
     */
    private static boolean isNotificationRepeat(Context context) {
        // Returns false when nothing is saved, true when nothing is installed now, and otherwise
        // true only if every current entry is among the saved ones. Saved [a,b,c] with current
        // [a,c] is a repeat; current [a,d] is not. Removing content never triggers a banner, and
        // any exception means not a repeat.
        try {
            final SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, 0);
            final String oldListInfo = prefs.getString(PREF_LIST_INFO, null);
            if (TextUtils.isEmpty(oldListInfo)) {
                return false;
            }
            List<String> oldList = new ArrayList<String>();
            // TextUtils.split takes a regular expression, so the '|' separator used by join must
            // be escaped.
            oldList.addAll(Arrays.<String>asList(TextUtils.split(oldListInfo, "\\|")));
            if (oldList.isEmpty()) {
                return false;
            }
            final List<String> currentList = getCurrentListInfo();
            if (currentList == null) {
                return true;
            }
            if (currentList.isEmpty()) {
                return true;
            }
            // A current list longer than the saved one counts as new without comparing entries.
            if (currentList.size() > oldList.size()) {
                return false;
            }
            for (String itemCurrent : currentList) {
                boolean hasInfo = false;
                for (String itemSaved : oldList) {
                    if (itemSaved.equals(itemCurrent)) {
                        hasInfo = true;
                        break;
                    }
                }
                if (!hasInfo) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Runs only when the banner is tapped; a null list writes nothing and keeps the old value, and
     * commit() writes synchronously.
     */
    private static void saveNotification(Context context) {
        try {
            final SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, 0);
            final List<String> currentList = getCurrentListInfo();
            if (currentList != null) {
                prefs.edit().putString(PREF_LIST_INFO, TextUtils.join("|", currentList)).commit();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Отображает всплывающее уведомление
     */
    public static void show(final Activity activity, final LanguagePackHelper.EContentResult result) {
        // The cancel check comes first so a pending close() is consumed even when the later checks
        // would have stopped the show. The banner appears only over an active window, for a result
        // other than None, and when the content is not a repeat.
        try {
            if (cancel) {
                cancel = false;
                return;
            }
            if (activity == null) {
                return;
            }
            if (!activity.getWindow().isActive()) {
                return;
            }
            if (result == null) {
                return;
            }
            if (result == LanguagePackHelper.EContentResult.None) {
                return;
            }
            if (isNotificationRepeat(activity)) {
                return;
            }
            Log.d(LOG_TAG, "show(" + result + ")");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The frame is added straight to the decor's root so it floats over the
                        // activity's own layout.
                        rootView = (ViewGroup) activity.getWindow().getDecorView().getRootView();
                        frame = new FrameLayout(activity);
                        final View content = View.inflate(activity, R.layout.popup_notify, null);
                        TextView labelInfo = content.findViewById(R.id.labelInfo);
                        labelInfo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                close(false);
                                ContentActivity.start(activity);
                                saveNotification(activity);
                            }
                        });
                        // Any other non-None result keeps the general updates text.
                        int str = R.string.popup_updates;
                        switch (result) {
                            case NewLangPacks:
                                // текст
                                str = R.string.popup_new_lang_packs;
                                break;
                            case NewLangPacksAndUpdates:
                                // текст
                                str = R.string.popup_new_lang_pack_and_updates;
                                break;
                            default:
                                break;
                        }
                        // The string resource is parsed as HTML, so markup in it is rendered.
                        labelInfo.setText(Html.fromHtml(activity.getString(str)));
                        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                        // Centered at the bottom and raised 100 pixels, since layout margins are
                        // in pixels.
                        params.bottomMargin = 100;
                        frame.addView(content);
                        rootView.addView(
                                frame,
                                params
                        );
                        startAnimation(frame, true);
                        // Each banner gets its own Timer whose task posts close(true) to the UI
                        // thread. If the banner was already tapped away or replaced, only cancel
                        // is set.
                        final FrameLayout shownFrame = frame;
                        final Timer timer = new Timer(PopupNotification.class.getName());
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                try {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (frame == shownFrame) {
                                                close(true);
                                            } else {
                                                cancel = true;
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                }
                                timer.cancel();
                            }
                        }, DELAY_CLOSING);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Values are fractions of the view's own height: opening slides from 1 (one height below) to 0
     * (in place), and closing goes the other way, over 500 ms.
     */
    public static void startAnimation(View view, boolean open) {
        float start = 1;
        float end = 0;
        if (!open) {
            start = 0;
            end = 1;
        }
        try {
            TranslateAnimation anim = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, start,
                    Animation.RELATIVE_TO_SELF, end
            );
            anim.setDuration(500);
            anim.setFillAfter(true); // Needed to keep the result of the animation
            view.startAnimation(anim);
        } catch (Exception e) {
        }
    }
}
