/*
 * Background service that watches the clipboard and posts a notification with the translation of
 * each newly copied text. Where the platform clip-change listener is used, ClipboardListener
 * reacts to changes; otherwise a minimum-priority thread polls the clipboard once a second, and a
 * screen on/off receiver pauses and resumes it. Either path hands the text to runNewNotification,
 * which translates it on its own thread through the static SvcTranslate stored by start() and then
 * replaces the single notification. start() must have set the translator before clipboard text
 * arrives, because every translation goes through it.
 */
package com.talsafen.services;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.talsafen.analytics.Tracker;
import com.talsafen.offlinelib.PMTApplication;
import com.talsafen.offlinelib.R;
import com.talsafen.promtservicelib.NotificationBuilderFactory;
import com.talsafen.promtservicelib.PMTNetUtils;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.Pair;
import com.talsafen.promtservicelib.PromtServiceException;
import com.talsafen.promtservicelib.Slid;
import com.talsafen.promtservicelib.sourcelogs.SourceLogs;
import com.talsafen.promtservicelib.sourcelogs.SourceLogsHandler;

public class InterceptClipboardService extends Service {

	private final static String LOG_TAG = InterceptClipboardService.class.getSimpleName();
	/**
	 * Brands for which the clip-change listener is used on API level 18; other devices at that
	 * level fall back to polling. Compared case-insensitively with Build.BRAND.
	 */
	private static final String[] _SUPPORT_BRANDS_API18 = new String[] {
			"sony",
	};
	
	/**
	 * Translation backend supplied by the caller of start(); the service calls translate from
	 * worker threads and isOffline only when reporting tracker events.
	 */
	public interface SvcTranslate {
		ClipboardTranslateResult translate(final Context context, final String prefix_string, final String source_text, final String template) throws PromtServiceException;
		int getActiveDirId();
		public boolean isOffline();
	}
	
	/**
	 * Static so the translator given to start() reaches the service instance the system creates
	 * later; reads and writes go through _lock because it is set on the caller's thread and read
	 * on translation threads.
	 */
	private static SvcTranslate _translator = null;
	private final static Object _lock = new Object();
	private ClipboardListener clipboardListener;

	/**
	 * One fixed id, so each new translation replaces the previous notification and removeNotify
	 * cancels whichever one is showing.
	 */
	private final int NOTIFY_ID = 4096;
	/**
	 * Ends the polling loop: set on screen off and in onDestroy, cleared only by the screen-on
	 * receiver just before it starts a new poll thread.
	 */
	private volatile boolean stopProcess = false;
	/**
	 * Incremented each time a poll thread is started; a poll thread leaves its loop once a newer
	 * one has been started.
	 */
	private volatile int pollGeneration = 0;
	private BroadcastReceiver powerScreenReceiver = null;
	
	/**
	 * Suffix appended to the package name to form the close action; onStartCommand matches it with
	 * contains.
	 */
	private static final String ACTION_CLOSE_NOTIFY	= ".ACTION_CLOSE_NOTIFY";
	
	public static boolean isSupport() {
	    return true;
	}
	
	/**
	 * Reads the user's opt-in flag; a missing preference or any exception counts as off.
	 */
	public static boolean checkSettings(final Context context){
		try{
			final SharedPreferences sharedPrefs = context.getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);
			return sharedPrefs.getBoolean("PREF_INTERCEPT_CLIPBOARD", false);
		} catch(Exception e){}
		return false;
	}
	
	protected static void log(final String msg) {
		if (msg != null) Log.d(LOG_TAG, msg);
		else Log.d(LOG_TAG, "log(): msg = null");
	}
	
	protected static void log(final Exception e) {
		if (e != null) log(e.toString());
		else log("log(): e = null");
	}
	
	protected static void setTranslator(SvcTranslate translator) {
		synchronized(_lock) {
			_translator = translator;
		}
	}
	
	protected SvcTranslate getTranslator() {
		synchronized(_lock) {
			return _translator;
		}
	}
	
	protected int getActiveDirId() {
		return getTranslator().getActiveDirId();
	}
	
	protected ClipboardTranslateResult translate(final Context context, final String prefix_string, final String source_text, final String template) throws PromtServiceException {
		return getTranslator().translate(context, prefix_string, source_text, template);
	}
	
	/**
	 * Stores the translator even when the service is not started, then starts the service only if
	 * the opt-in preference is on. Failures are logged, never thrown to the caller.
	 */
	public static void start(final Context context, SvcTranslate translator) {
	    start(context, translator, InterceptClipboardService.class);
	}

	/** start, for the service class that the manifest declares. */
	static void start(final Context context, SvcTranslate translator, Class<? extends InterceptClipboardService> service) {
	    log("start");
	    try {
	    	setTranslator(translator);
	    	if (isSupport() && InterceptClipboardService.checkSettings(context)) {
	    		Intent i = new Intent(context, service);
	    		context.startService(i);
	    	}
	    } catch(Exception e) {
	    	log(e);
	    }
	}
	
	public static void stop(final Context context) {
	    stop(context, InterceptClipboardService.class);
	}

	static void stop(final Context context, Class<? extends InterceptClipboardService> service) {
	    log("stop");
	    try {
            Intent i = new Intent(context, service);
            context.stopService(i);
	    } catch(Exception e) {
	    	log(e);
	    }
	}

	/**
	 * Returning null means the service can only be started, not bound.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	

	/**
	 * Whole seconds of the last handled listener event, used to drop bursts of change events.
	 */
	long oldTime = 0;
	private static final long TIME_CHECK_CLIPBOARD = 1000;
	
	/**
	 * Shared between the polling thread and the handler that reads the clipboard: newText is the
	 * latest clipboard text, oldText the text already handled.
	 */
	volatile String oldText;
	volatile String newText = "";

	/**
	 * Used where the platform listener is available; each accepted change starts a translation
	 * thread, so the callback itself returns quickly.
	 */
	@SuppressLint("NewApi")
	class ClipboardListener implements ClipboardManager.OnPrimaryClipChangedListener {
	   
    	@Override
		public void onPrimaryClipChanged() {
    		final String clipboardText = PMTUtils.getClipboardText(getApplicationContext(), true);
			if (clipboardText == null) return;
			// ignore repeated events within the same second
    		final long cur_time = System.currentTimeMillis()/1000;
    		// For example, events at 12500 ms and 12900 ms both give 12, so the second is dropped;
    		// one at 13100 ms gives 13 and is handled.
    		if (oldTime == cur_time) return;
    		oldTime = cur_time;
    		
    		log("ClipboardManager => onPrimaryClipChanged()");

    		try {
    			runNewNotification(clipboardText);
    		} catch (Exception e) {
    			log(e);
    		}
		}
	};
	
	/**
	 * Builds and posts the translation notification; returns without posting if either text is
	 * null, and logs instead of throwing on failure.
	 */
	@SuppressLint("InlinedApi")
	public void createNotify(final Context context, final String fromWord, final String toWord) {
		if (fromWord == null) return;
		if (toWord == null) return;
		try {
			final NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationCompat.Builder builder = NotificationBuilderFactory.createBuilder(context);
	
			builder.setSmallIcon(R.drawable.statusbaricon);
			builder.setContentTitle(fromWord);
			builder.setContentText(toWord);
			builder.setTicker(context.getString(R.string.notify_intercept_clipboard_ticker));
			builder.setAutoCancel(true);
			
			// Expanded text and the share and close actions are added only on API 16 and above;
			// older versions get only the basic content and tap action.
			if (Build.VERSION.SDK_INT >= 16) {
				final NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
				bigTextStyle.bigText(toWord);
				builder.setStyle(bigTextStyle);
	
				final Intent intent_share1 = PMTUtils.getShareIntent(context, toWord, false);
				final PendingIntent pIntent_share = PendingIntent.getActivity(context, 0, intent_share1, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				builder.addAction (R.drawable.ic_noti_share, context.getString(R.string.notify_action_share), pIntent_share);
				
				// Close action targets this service; onStartCommand recognizes the action and
				// cancels the notification.
				Intent intentActionClose = new Intent(context, getClass());
				intentActionClose.setAction(getPackageName()+ACTION_CLOSE_NOTIFY);
				PendingIntent pIntent_close = PendingIntent.getService(context, 0, intentActionClose, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				builder.addAction (R.drawable.ic_noti_close, context.getString(R.string.close), pIntent_close);
			}
			
			// Tapping the notification opens the share intent for the original text with the
			// TRANSLATE extra set to 1.
			final Intent intent_share2 = PMTUtils.getShareIntent(context, fromWord, true);
			intent_share2.putExtra("com.talsafen.offline.extra.TRANSLATE", 1);
			PendingIntent pIntent_main = PendingIntent.getActivity(context, 0, intent_share2, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			builder.setContentIntent(pIntent_main);
			
			manager.notify(NOTIFY_ID, builder.build());
		} catch (Exception e) {
			log(e);
		}
	}
	
	public void removeNotify() {
		try {
			final NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			manager.cancel(NOTIFY_ID);
		} catch (Exception e) {
			log(e);
		}
	}
	
	/**
	 * Created only in the polling mode chosen by onCreate; screen off pauses polling and screen on
	 * can restart it.
	 */
	private void initReceiver() {
		powerScreenReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (null == intent) return;
				
				String action = intent.getAction();
				if (null == action) return;
				
				if (action.equalsIgnoreCase(Intent.ACTION_SCREEN_ON)) {
					log("ACTION_SCREEN_ON");
					// The flag is cleared first because runProcessClipboardChanged returns
					// immediately while stopProcess is true; each restart creates a new poll
					// thread and handler.
					if (android.os.Build.VERSION.SDK_INT < 11 || android.os.Build.VERSION.SDK_INT == 18) {
						stopProcess = false;
						runProcessClipboardChanged();	
					}
				}
				else if (action.equalsIgnoreCase(Intent.ACTION_SCREEN_OFF)) {
					log("ACTION_SCREEN_OFF");
					stopProcess = true;
				}
			}
	    };
	}
	
	/**
	 * True only when Build.BRAND equals an entry of _SUPPORT_BRANDS_API18 ignoring case; an empty
	 * brand or any exception yields false.
	 */
	private boolean isSupportBrandApi18() {
		try {
			final String brand = android.os.Build.BRAND.toString();
			if (brand != null && brand.length() > 0) 
				for (final String s : _SUPPORT_BRANDS_API18) {
					if (brand.equalsIgnoreCase(s)) return true;
				}
		} catch(Exception ex) {}
		return false;
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate() {
		super.onCreate();
		log("onCreate()");
		try {
			// clipboard listener where usable, otherwise poll the clipboard while the screen is on
			boolean is_api18 = android.os.Build.VERSION.SDK_INT == 18;
			// On API 18 the listener is used only for listed brands; on other levels the choice
			// depends on PMTUtils.isAPI11plus.
			if (is_api18 ? isSupportBrandApi18() : PMTUtils.isAPI11plus()) {
			    final ClipboardManager clipboardManager = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
				clipboardListener = new ClipboardListener();
				clipboardManager.addPrimaryClipChangedListener(clipboardListener);
			} else {
				// Polling starts immediately, before the receiver is registered, so the first
				// check does not wait for a screen-on broadcast.
				runProcessClipboardChanged();
				initReceiver();
				IntentFilter filter = new IntentFilter();
				filter.addAction(Intent.ACTION_SCREEN_ON);
				filter.addAction(Intent.ACTION_SCREEN_OFF);
				registerReceiver(powerScreenReceiver, filter);	
			}
		}catch(Exception e) {
			log(e);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onDestroy() {
		super.onDestroy();
		log("onDestroy()");
		// Set before unregistering anything so the polling thread leaves its loop at its next
		// check.
		stopProcess = true;
		try {
			// Only the mechanism chosen in onCreate was registered, so each is removed only if its
			// field was set.
			if (clipboardListener != null) {
				final ClipboardManager clipboardManager = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
				clipboardManager.removePrimaryClipChangedListener(clipboardListener);
			}
			if (powerScreenReceiver != null) 
				unregisterReceiver(powerScreenReceiver);
		} catch(Exception e) {
			log(e);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		log("onStartCommand(" + intent + ", " + flags + ", " + startId + ")");
		try {
			if (intent != null) {
				String action = intent.getAction();
				// Any intent carrying the close action cancels the notification; the service
				// itself keeps running.
				if (null != action && action.contains(ACTION_CLOSE_NOTIFY)) {
					removeNotify();	
				}
			}
		} catch(Exception e) {
			log(e);
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Translates one clipboard text on a new minimum-priority thread and, on success, replaces the
	 * notification; every failure is only logged.
	 */
	private void runNewNotification(final String original) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				String translation = null;
	    		try {
	    			log("getClipboardText() = " + original);
		    		// Skips text while the application's data location is changing, and skips
		    		// empty text, URLs and numbers.
		    		if (((PMTApplication)getApplication()).isDataLocationChanging()) return;
		    		if (original == null) return;
		    		if (original.equalsIgnoreCase("")) return;
		    		if (PMTNetUtils.isURL(original)) return;
		    		if (PMTUtils.isNumber(original)) return;
	
		    		String tpl = "General";
		    		int type_in = 0;
		    		int type_out = 0;
		    		String pfxString = null;
					try {
			    		final SharedPreferences sharedPrefs = 
			    				getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);
						String tpl_ = sharedPrefs.getString("PREF_TPL_2", null);
						if (tpl_ != null) tpl = tpl_;
						type_in = sharedPrefs.getInt("PREF_IN_LANG", -1);
						type_out = sharedPrefs.getInt("PREF_OUT_LANG", 0);
						// A prefix is built only when both language ids are set: the defaults -1
						// and 0 leave pfxString null, which is passed to translate as is. The
						// template falls back to "General".
						if (type_in >= 0 && type_out > 0)
							pfxString = Slid.PrefixFromDirId(Slid.MakeDirId(Slid.FromId(type_in), Slid.FromId(type_out)));
					}catch(Exception e) {
						log(e);
					}
		
					// Marks the request source as clipboard before translating.
					SourceLogsHandler.setSourceLog(SourceLogs.CLIPBOARD);
					Tracker.getActiveScreen();
					Tracker.init(4, getApplicationContext());
					
					// Up to two attempts: a null or empty translation moves to the next attempt, a
					// non-empty one ends the thread after the notification; an exception from
					// translate ends it through the outer catch.
					for (int tryNum = 0; tryNum < 2; tryNum++) {
						ClipboardTranslateResult translateResult = translate(getApplicationContext(), pfxString, original, tpl);
						
						translation = translateResult.translation;
						
						if (translation != null) {
							if (!translation.equalsIgnoreCase("")) {
								// Cancels the previous notification before the new one is posted.
								removeNotify();
	
								try { 
									// report the translation to the tracker
									String source_str = PMTUtils.getLangMarker(Slid.GetSource(translateResult.prefix).Id());
									String target_str = PMTUtils.getLangMarker(Slid.GetTarget(translateResult.prefix).Id());
									Tracker.eventInterceptClipboard(translation.length());
									if (translateResult.isWord){
										Tracker.eventTranslateWord(translation, tpl, source_str, target_str, String.format("%s-%s", PMTUtils.getLangMarker(Slid.FromId(type_in).Id()),  PMTUtils.getLangMarker(Slid.FromId(type_out).Id())),getTranslator().isOffline());
									}else{
										Tracker.eventTranslateText(translation, tpl, source_str, target_str, String.format("%s-%s", PMTUtils.getLangMarker(Slid.FromId(type_in).Id()),  PMTUtils.getLangMarker(Slid.FromId(type_out).Id())),getTranslator().isOffline());	
									}
									Tracker.endSession();
								} catch(Exception e) {
									log(e);
								}
								
					    		try {
									log("createNotify()");
									createNotify(getApplicationContext(), original, translation);
								} catch (Exception e) {
									log(e);
								}
								
								return;
							} else log("Error. Recreate class Translator");
						}
					}
					// Reached when both attempts gave null or empty text.
					log("Error unknown");
	    		} catch(Exception e) {
	    			log(e);
	    		}
			}
		});

		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}
	
	/**
	 * Starts a polling thread that, every TIME_CHECK_CLIPBOARD ms until stopProcess is set,
	 * compares the clipboard text with the last handled text and translates on change. Does
	 * nothing while stopProcess is true.
	 */
	private void runProcessClipboardChanged() {
		if (stopProcess)
			return;

		log("runProcessClipboardChanged()");
		final int generation = ++pollGeneration;
		// onCreate and onReceive call this on the main thread, so the handler built here reads the
		// clipboard there rather than on the polling thread.
		final Handler handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				try {
					Pair<String, Boolean> pairRes = PMTUtils.getClipboardTextPro(getApplicationContext(), true);
					String clipboardTxt = pairRes.left;
					if (clipboardTxt != null) {
						newText = clipboardTxt;
						Boolean empty = pairRes.right;
						
						// When the pair's right value is true, oldText is set to the new text, so
						// the polling loop sees no change and starts no translation for it.
						if (empty) {
							oldText = newText;
						} else {
							return true;
						}
					} else {
						return false;
					}
				} catch (Exception e) {
					log(e);
				}
				return false;
			}
		});

		// Seeded from the current clipboard, with null treated as empty, so text already copied
		// when polling starts is not translated.
		newText = PMTUtils.getClipboardText(getApplicationContext(), true);
		if (newText == null) {
			newText = "";
		}

		Thread thread = new Thread(new Runnable() {

			public void run() {
				oldText = newText;
				while (!stopProcess && generation == pollGeneration) {
					try {
						// Queues a clipboard read on the handler; sendEmptyMessage returns true
						// when the message was queued.
						Boolean flag = handler.sendEmptyMessage(0);
						final String current = newText;
						if (flag && current != null) {
							// For example, with oldText "cat" and the clipboard now "dog", the
							// texts differ, a translation of "dog" is started and oldText becomes
							// "dog"; the next tick sees no change.
							if (oldText != null && !oldText.toString().equals(current.toString())) {
								log("runNewNotification()");
								runNewNotification(current);
							}
							oldText = new String(current.toString());
						}
					} catch (Exception e) {
						log(e);
					}
					try {
						// An interrupt is only logged; the loop continues until stopProcess is
						// set.
						Thread.sleep(TIME_CHECK_CLIPBOARD);
					} catch (InterruptedException e) {
						log(e);
					}
				}
			}
		});

		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}
}
