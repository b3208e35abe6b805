package com.talsafen.promtservicelib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.talsafen.analytics.Tracker;

/**
 * Message boxes, progress boxes and the "rate the app" reminder.
 * <p>
 * A message box has up to three buttons: buttons[0] answers DialogInterface.BUTTON_POSITIVE (-1),
 * buttons[1] BUTTON_NEGATIVE (-2) and buttons[2] BUTTON_NEUTRAL (-3). With no buttons it is closed
 * with Back or a tap outside. Any thread may call show: the box is built on the UI thread.
 */
public class Dialogs {

	/**
	 * Set once the roaming question has been asked in this process, so it is asked only once.
	 */
	public static boolean isShowRoamingDlg = false;

	/**
	 * Translations after which the rate reminder comes (again, after "Later").
	 */
	private static final int RATE_DIALOG_TRANSLATIONS = 20;
	private static final String PREFS_NAME = "PMT_FREE_SHARED_PREF_NAME";
	private static final String PREF_FEEDBACK_COUNTER = "PREF_FEEDBACK_COUNTER";
	private static final String PREF_FEEDBACK_NORATE_VERSION = "PREF_FEEDBACK_NORATE_VERSION";

	public static void show(Context context, DialogInterface.OnClickListener listener,
							int titleId, int messageId, int[] buttonIds) {
		show(context, listener, context.getString(titleId), context.getString(messageId), true, getStrings(context, buttonIds));
	}

	public static void show(Context context, DialogInterface.OnClickListener listener,
							String title, int messageId, int[] buttonIds) {
		show(context, listener, title, context.getString(messageId), true, getStrings(context, buttonIds));
	}

	/**
	 * A message with a single OK button.
	 */
	public static void show(Context context, DialogInterface.OnClickListener listener,
							String title, int messageId) {
		show(context, listener, title, messageId, new int[] { android.R.string.ok });
	}

	public static void show(Context context, DialogInterface.OnClickListener listener,
							String title, String message, String[] buttons) {
		show(context, listener, title, message, true, buttons);
	}

	/**
	 * An empty title shows no title. A null listener only closes the box.
	 */
	public static void show(final Context context, final DialogInterface.OnClickListener listener,
							final String title, final String message, final boolean cancelable, final String[] buttons) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A finishing activity can no longer show a window.
				if (context instanceof Activity && ((Activity) context).isFinishing())
					return;
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					if (title != null && title.length() > 0)
						builder.setTitle(title);
					builder.setMessage(message);
					builder.setCancelable(cancelable);
					if (buttons != null) {
						if (buttons.length > 0)
							builder.setPositiveButton(buttons[0], listener);
						if (buttons.length > 1)
							builder.setNegativeButton(buttons[1], listener);
						if (buttons.length > 2)
							builder.setNeutralButton(buttons[2], listener);
					}
					builder.show();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public static ProgressDialog showProgress(Context context) {
		return showProgress(context, null, context.getString(R.string.dialogs_please_wait));
	}

	public static ProgressDialog showProgress(Context context, int messageId) {
		return showProgress(context, null, context.getString(messageId));
	}

	public static ProgressDialog showProgress(Context context, int titleId, int messageId) {
		return showProgress(context, context.getString(titleId), context.getString(messageId));
	}

	/**
	 * An endless progress box that Back does not close; closeProgress closes it. Must be called
	 * on the UI thread.
	 */
	private static ProgressDialog showProgress(Context context, String title, String message) {
		ProgressDialog dialog = new ProgressDialog(context);
		if (title != null)
			dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		try {
			dialog.show();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return dialog;
	}

	/**
	 * Closes a box from showProgress. Any thread may call it; null or a closed box is ignored.
	 */
	public static void closeProgress(ProgressDialog dialog) {
		if (dialog == null)
			return;
		try {
			// Dialog.dismiss moves itself to the dialog's own thread.
			dialog.dismiss();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks the user to rate the app once RATE_DIALOG_TRANSLATIONS translations have been made
	 * (TranslatorFragment counts them in PREF_FEEDBACK_COUNTER). "Rate" opens the store and ends
	 * the reminders, as rating from the help screen does (PREF_FEEDBACK_NORATE_VERSION = 1);
	 * "No, thanks" ends them for this version (PREF_FEEDBACK_NORATE_VERSION = the version name,
	 * as sending feedback does); "Later" or Back starts the count again.
	 */
	public static void tryShowRateDialog(final Activity activity) {
		final SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs.getInt(PREF_FEEDBACK_COUNTER, 0) < RATE_DIALOG_TRANSLATIONS)
			return;

		String version = "";
		try {
			PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (Exception e) {
		}
		final String versionName = version;
		// The help screen stores an int (rated) or a String (feedback sent for that version)
		// under the same key, so it is read untyped.
		Object noRate = prefs.getAll().get(PREF_FEEDBACK_NORATE_VERSION);
		if (noRate instanceof Integer || (noRate instanceof String && noRate.equals(versionName)))
			return;

		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences.Editor ed = prefs.edit();
				if (which == DialogInterface.BUTTON_POSITIVE) {
					Tracker.eventFeedbackRiminderAppstore();
					PMTUtils.startOutActivity(activity, PMTUtils.getPlayMarketIntent(activity));
					ed.putInt(PREF_FEEDBACK_NORATE_VERSION, 1);
				} else if (which == DialogInterface.BUTTON_NEUTRAL) {
					Tracker.eventFeedbackRiminderNoThanks();
					ed.putString(PREF_FEEDBACK_NORATE_VERSION, versionName);
				} else {
					Tracker.eventFeedbackRiminderPostpone();
					ed.putInt(PREF_FEEDBACK_COUNTER, 0);
				}
				ed.commit();
			}
		};

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.rate_dialog_title);
			builder.setMessage(R.string.rate_dialog_message);
			builder.setPositiveButton(R.string.rate_dialog_rate, listener);
			builder.setNegativeButton(R.string.rate_dialog_later, listener);
			builder.setNeutralButton(R.string.rate_dialog_never, listener);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
				}
			});
			builder.show();
			Tracker.eventFeedbackRiminderOpen();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	private static String[] getStrings(Context context, int[] ids) {
		if (ids == null)
			return null;
		String[] strings = new String[ids.length];
		for (int i = 0; i < ids.length; i++)
			strings[i] = context.getString(ids[i]);
		return strings;
	}

	private static void runOnUiThread(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			new Handler(Looper.getMainLooper()).post(r);
	}
}
