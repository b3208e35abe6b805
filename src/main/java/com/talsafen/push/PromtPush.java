package com.talsafen.push;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The app's side of push messages.
 *
 * A push arrives (PromtOneSignalReceiver) with a JSON payload; parseMessage turns it into local
 * broadcasts that the open screens listen to:
 * - "PushData" (a message to show) becomes PromtParseReceiver.BROADCAST_PUSH_MSG with the String
 *   extra "Promt.PushData"; the receiving screen calls showPushMessageDlg with it;
 * - "action" alone becomes BROADCAST_PUSH_ACTION with the String extra "action".
 * An action is written "type:value", type being "url" (open the value in a browser), "market"
 * (open the store page of the package in value) or "screen" (open the drawer screen whose
 * analytics name is value); getActionId and getActionUrl split it.
 *
 * The push message data (PushData) is either plain text or a JSON object with "title",
 * "message" and optionally "action" (same form as above).
 *
 * Subscriptions are kept as channels (push tags): "news" and "sales" from the user's choices and
 * the channels of installed content (getChannelId). They are stored in this app's preferences
 * (file "PromtPush").
 */
public class PromtPush {

    private static final String TAG = "PromtPush";

    public static final String BROADCAST_PUSH_ACTION = PromtPush.class.getName() + "_push_action";

    /** Extra of BROADCAST_PUSH_ACTION and of a launch intent opened from a push. */
    private static final String EXTRA_ACTION = "action";

    private static final String PREFS_NAME = "PromtPush";
    private static final String PREF_CHANNELS = "channels";

    private static final String CHANNEL_NEWS = "news";
    private static final String CHANNEL_SALES = "sales";

    /**
     * Kind of installed content a channel belongs to (the spelling "Purchage" is the callers').
     */
    public enum ComponentType {
        Purchage,
        Translator,
        PhraseBook,
        OfflineDict
    }

    /**
     * Turns on push handling once the user has accepted the licence, and subscribes the
     * news and sales channels the user has chosen (both on unless turned off in the tutorial or
     * the settings: PMT_FREE_SHARED_PREF_NAME / PREF_PUSH_NEWS, PREF_PUSH_SALES).
     */
    public static void initialize(Context context) {
        SharedPreferences userPrefs = context.getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);
        setNewsChannel(context, userPrefs.getBoolean("PREF_PUSH_NEWS", true), false);
        setSalesChannel(context, userPrefs.getBoolean("PREF_PUSH_SALES", true), true);
    }

    /**
     * Handles the payload of a received push (its additional data).
     */
    public static void parseMessage(Context context, JSONObject data) {
        if (context == null || data == null)
            return;
        String pushData = data.optString(PromtOneSignalReceiver.KEY_PUSH_DATA, "");
        String action = data.optString(EXTRA_ACTION, "");
        if (!TextUtils.isEmpty(pushData)) {
            Intent intent = new Intent(PromtParseReceiver.BROADCAST_PUSH_MSG);
            intent.setPackage(context.getPackageName());
            intent.putExtra(PromtOneSignalReceiver.PROMT_KEY_PUSH_DATA, pushData);
            // The action then waits for the user's answer in the message dialog.
            if (!TextUtils.isEmpty(action))
                intent.putExtra(EXTRA_ACTION, action);
            context.sendBroadcast(intent);
        } else if (!TextUtils.isEmpty(action)) {
            sendAction(context, action);
        } else {
            Log.d(TAG, "parseMessage: nothing to do in " + data);
        }
    }

    /**
     * Shows the message of a push over the current screen. If the message carries an action,
     * the positive button runs it (through BROADCAST_PUSH_ACTION), otherwise the dialog only
     * closes. Nothing is shown when the context is not a running activity.
     */
    public static void showPushMessageDlg(final Context context, Intent intent, String data) {
        if (!(context instanceof Activity) || ((Activity) context).isFinishing() || TextUtils.isEmpty(data))
            return;

        String title = null;
        String message = data;
        String action = intent != null ? intent.getStringExtra(EXTRA_ACTION) : null;
        String text = data.trim();
        if (text.startsWith("{")) {
            try {
                JSONObject json = new JSONObject(text);
                title = json.optString("title", null);
                message = json.optString("message", "");
                if (json.has(EXTRA_ACTION))
                    action = json.optString(EXTRA_ACTION, null);
            } catch (JSONException e) {
                message = data;
            }
        }
        if (TextUtils.isEmpty(title))
            title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(true);
        if (!TextUtils.isEmpty(action)) {
            final String act = action;
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendAction(context, act);
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
        } else {
            builder.setPositiveButton(android.R.string.ok, null);
        }
        builder.show();
    }

    /**
     * @return the type of an action ("url", "market", "screen"...), "" when there is none
     */
    public static String getActionId(String action) {
        if (action == null)
            return "";
        int pos = action.indexOf(':');
        return (pos < 0 ? action : action.substring(0, pos)).trim();
    }

    /**
     * @return the value of an action (a URL, a package name, a screen name), "" when there is none
     */
    public static String getActionUrl(String action) {
        if (action == null)
            return "";
        int pos = action.indexOf(':');
        return pos < 0 ? "" : action.substring(pos + 1).trim();
    }

    /**
     * Logs that the app was opened from a push: the launch intent then carries the push message
     * or action.
     */
    public static void trackAppOpened(Intent intent) {
        if (intent == null || intent.getExtras() == null)
            return;
        Object pushData = intent.getExtras().get(PromtOneSignalReceiver.PROMT_KEY_PUSH_DATA);
        Object action = intent.getExtras().get(EXTRA_ACTION);
        if (pushData != null || action != null)
            Log.d(TAG, "app opened from push: " + (pushData != null ? pushData : action));
    }

    /**
     * Channel of one installed component, e.g. "phrasebook_en-ru" or, for content that is not
     * part of the app, "purchage_<content id>_ext". Channel names hold only letters, digits,
     * '-' and '_' (callers already turn dots into '-').
     */
    public static String getChannelId(String code, ComponentType type, boolean internal) {
        String name = type.name().toLowerCase(Locale.US) + "_" + (code == null ? "" : code.toLowerCase(Locale.US));
        if (!internal)
            name += "_ext";
        return name.replaceAll("[^a-z0-9_\\-]", "-");
    }

    /**
     * Subscribes the given channels (kept together with the ones subscribed before).
     */
    public static void registersChannels(Context context, String[] channels) {
        if (context == null || channels == null || channels.length == 0)
            return;
        Set<String> set = readChannels(context);
        for (String channel : channels) {
            if (!TextUtils.isEmpty(channel))
                set.add(channel);
        }
        writeChannels(context, set);
    }

    /**
     * Subscribes or unsubscribes the news channel. With update the change is written at once
     * (the caller goes on with it), otherwise in the background.
     */
    public static void setNewsChannel(Context context, boolean enable, boolean update) {
        setChannel(context, CHANNEL_NEWS, enable, update);
    }

    /**
     * Subscribes or unsubscribes the sales (discounts) channel; see setNewsChannel.
     */
    public static void setSalesChannel(Context context, boolean enable, boolean update) {
        setChannel(context, CHANNEL_SALES, enable, update);
    }

    private static void setChannel(Context context, String channel, boolean enable, boolean update) {
        if (context == null)
            return;
        Set<String> set = readChannels(context);
        if (enable)
            set.add(channel);
        else
            set.remove(channel);
        SharedPreferences.Editor editor = prefs(context).edit().putStringSet(PREF_CHANNELS, set);
        if (update)
            editor.commit();
        else
            editor.apply();
    }

    private static void sendAction(Context context, String action) {
        Intent intent = new Intent(BROADCAST_PUSH_ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_ACTION, action);
        context.sendBroadcast(intent);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static Set<String> readChannels(Context context) {
        // A copy: the set returned by getStringSet must not be changed.
        return new HashSet<String>(prefs(context).getStringSet(PREF_CHANNELS, new HashSet<String>()));
    }

    private static void writeChannels(Context context, Set<String> channels) {
        prefs(context).edit().putStringSet(PREF_CHANNELS, channels).apply();
    }
}
