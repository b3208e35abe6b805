package com.talsafen.promtservicelib.phrasebook;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.talsafen.content.engine.LanguagePackHelper;
import com.talsafen.content.engine.LanguagePackInfo;
import com.talsafen.content.engine.LanguagePackInfoHandler;
import com.talsafen.content.engine.OfflineDirectionInfo;
import com.talsafen.promtservicelib.DataLocationManager;
import com.talsafen.promtservicelib.Dialogs;
import com.talsafen.promtservicelib.PMTNetUtils;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.PhraseBook;
import com.talsafen.promtservicelib.R;
import com.talsafen.promtservicelib.configfile.ConfigFile;
import com.talsafen.push.PromtPush;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.xml.parsers.SAXParserFactory;

/**
 * Phrase books of the app: the installed ones, the ones the content server offers, the install
 * queue worked through by PhraseBookInstallerService, and the opened books.
 *
 * What is installed is read back from local data: every key "&lt;database name&gt;ver" of the
 * preferences "PromtPhraseBookPref" (written by the installers, with "&lt;database name&gt;&lt;file
 * type&gt;size") whose database exists and names its language pair in its META table (see
 * PhraseBook). The server list is built from the content catalogue
 * (LanguagePackHelper.getContentUrl()): the phrase books of its directions, each with the files
 * of its config.xml.
 */
public class PhraseBookHelper {
	private static final String TAG = "PhraseBookHelper";

	public interface ISelectPhraseBookListener {
		void onSelectPhraseBook(PhraseBook.Lang lang);
	}

	private static final String PREFS_NAME = "PromtPhraseBookPref";
	private static final String PREF_SOURCE = "pmt_source";
	private static final String PREF_TARGET = "pmt_target";
	private static final String VER_SUFFIX = "ver";
	private static final String SIZE_SUFFIX = "size";
	private static final String TYPE_TEXT = "pbtext";
	private static final String TYPE_AUDIO = "pbaudio";

	private static final Object lock = new Object();
	private static List<PhraseBookInfo> installedPhraseBooks = null;
	private static final Map<PhraseBook.Lang, PhraseBook> openedPhraseBooks = new HashMap<PhraseBook.Lang, PhraseBook>();
	private static volatile List<PhraseBookInfo> serverPhraseBooks = null;
	private static final ConcurrentLinkedQueue<PhraseBookInfo> installingPhraseBooks = new ConcurrentLinkedQueue<PhraseBookInfo>();
	private static volatile boolean checkUpdatePhraseBook = false;

	private static boolean freeVersion = true;
	private static boolean showInstallDialog = true;
	private static boolean corporateVersion = false;

	// ---------------------------------------------------------------- installed phrase books

	/**
	 * A new list on every call; empty when nothing is installed.
	 */
	public static List<PhraseBookInfo> getInstalledPhraseBook(Context context) {
		synchronized (lock) {
			if (installedPhraseBooks == null) {
				installedPhraseBooks = readInstalledPhraseBooks(context);
			}
			return new ArrayList<PhraseBookInfo>(installedPhraseBooks);
		}
	}

	private static List<PhraseBookInfo> readInstalledPhraseBooks(Context context) {
		List<PhraseBookInfo> result = new ArrayList<PhraseBookInfo>();
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			String key = entry.getKey();
			if (!key.endsWith(VER_SUFFIX) || !(entry.getValue() instanceof String))
				continue;
			String textFileName = key.substring(0, key.length() - VER_SUFFIX.length());
			if (textFileName.isEmpty())
				continue;
			File dbFile = DataLocationManager.getDatabasePath(context, textFileName);
			if (!dbFile.exists())
				continue;
			String[] pair = readLanguagePair(dbFile);
			if (pair == null)
				continue;

			PhraseBookInfo info = new PhraseBookInfo(pair[0], pair[1], (String) entry.getValue(), getServerUrl(pair[0], pair[1]));
			info.setTextFileName(textFileName);
			List<PhraseBookInfo.FileInfo> files = new ArrayList<PhraseBookInfo.FileInfo>();
			if (prefs.contains(textFileName + TYPE_TEXT + SIZE_SUFFIX))
				files.add(new PhraseBookInfo.FileInfo(textFileName, null, TYPE_TEXT, prefs.getFloat(textFileName + TYPE_TEXT + SIZE_SUFFIX, 0), 0));
			if (prefs.contains(textFileName + TYPE_AUDIO + SIZE_SUFFIX))
				files.add(new PhraseBookInfo.FileInfo(info.getAudioFileName(), null, TYPE_AUDIO, prefs.getFloat(textFileName + TYPE_AUDIO + SIZE_SUFFIX, 0), 0));
			info.setFiles(files);
			info.setState(PhraseBookInfo.PhraseBookState.Installed);
			if (!result.contains(info))
				result.add(info);
		}
		Collections.sort(result, new Comparator<PhraseBookInfo>() {
			@Override
			public int compare(PhraseBookInfo a, PhraseBookInfo b) {
				return a.toString().compareTo(b.toString());
			}
		});
		return result;
	}

	/**
	 * {source, target} from the META table of a phrase-book database; null if it has none.
	 */
	private static String[] readLanguagePair(File dbFile) {
		SQLiteDatabase db = null;
		try {
			db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null,
					SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			String source = readMeta(db, "source");
			String target = readMeta(db, "target");
			if (source == null || source.isEmpty() || target == null || target.isEmpty())
				return null;
			return new String[] { source, target };
		} catch (Exception e) {
			Log.w(TAG, "not a phrase book: " + dbFile, e);
			return null;
		} finally {
			if (db != null)
				db.close();
		}
	}

	private static String readMeta(SQLiteDatabase db, String name) {
		Cursor c = db.rawQuery("SELECT value FROM META WHERE name = ?", new String[] { name });
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * Where the content server keeps the phrase book of a pair, so that an installed book can be
	 * looked up there again.
	 */
	private static String getServerUrl(String source, String target) {
		try {
			return ConfigFile.getContentUrl() + "/offlinedict/android/pb/" + source + "-" + target;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Drops the cached installed list and the opened books; the next call reads them again.
	 */
	public static void updateInstalledPhrasebooks() {
		synchronized (lock) {
			installedPhraseBooks = null;
			openedPhraseBooks.clear();
		}
	}

	/**
	 * Null when the pair is not installed.
	 */
	public static PhraseBookInfo getInstalledPhraseBookInfo(Context context, String source, String target) {
		if (source == null || target == null)
			return null;
		for (PhraseBookInfo info : getInstalledPhraseBook(context)) {
			if (info.getSource().equalsIgnoreCase(source) && info.getTarget().equalsIgnoreCase(target))
				return info;
		}
		return null;
	}

	public static boolean hasInstalledPhraseBook(Context context) {
		return !getInstalledPhraseBook(context).isEmpty();
	}

	public static boolean hasInstalledPhraseBook(Context context, String source, String target) {
		return getInstalledPhraseBookInfo(context, source, target) != null;
	}

	// ---------------------------------------------------------------- opened phrase books

	/**
	 * The installed book of the pair, opened once and kept until the installed list changes; null
	 * when it is not installed or cannot be read.
	 */
	public static PhraseBook getPhraseBook(Context context, PhraseBook.Lang lang) {
		if (lang == null)
			return null;
		synchronized (lock) {
			PhraseBook phraseBook = openedPhraseBooks.get(lang);
			if (phraseBook != null)
				return phraseBook;
		}
		PhraseBookInfo info = getInstalledPhraseBookInfo(context, lang.getSource(), lang.getTarget());
		if (info == null)
			return null;
		PhraseBook phraseBook;
		try {
			phraseBook = new PhraseBook(context, info);
		} catch (Exception e) {
			Log.e(TAG, "getPhraseBook(" + lang + ")", e);
			return null;
		}
		synchronized (lock) {
			openedPhraseBooks.put(lang, phraseBook);
		}
		return phraseBook;
	}

	/**
	 * The book last chosen (prefs pmt_source/pmt_target) if it is installed, else the first
	 * installed one; null when none is installed. With firstInstalled the choice is ignored.
	 */
	public static PhraseBook getDefaultPhraseBook(Context context, boolean firstInstalled) {
		if (!firstInstalled) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			PhraseBook phraseBook = getPhraseBook(context,
					PhraseBook.Lang.parseLang(prefs.getString(PREF_SOURCE, null), prefs.getString(PREF_TARGET, null)));
			if (phraseBook != null)
				return phraseBook;
		}
		for (PhraseBookInfo info : getInstalledPhraseBook(context)) {
			PhraseBook phraseBook = getPhraseBook(context, PhraseBook.Lang.parseLang(info.getSource(), info.getTarget()));
			if (phraseBook != null)
				return phraseBook;
		}
		return null;
	}

	/**
	 * A chooser over the installed books; the chosen pair is saved as the default and handed to
	 * the listener.
	 */
	public static void selectPhraseBook(final Context context, final ISelectPhraseBookListener listener) {
		final List<PhraseBookInfo> installed = getInstalledPhraseBook(context);
		if (installed.isEmpty())
			return;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		PhraseBookInfo current = getInstalledPhraseBookInfo(context, prefs.getString(PREF_SOURCE, null), prefs.getString(PREF_TARGET, null));
		String[] titles = new String[installed.size()];
		for (int i = 0; i < titles.length; i++)
			titles[i] = installed.get(i).getTitle(context.getResources());

		new AlertDialog.Builder(context)
				.setTitle(R.string.pb_select_title)
				.setSingleChoiceItems(titles, current != null ? installed.indexOf(current) : -1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						PhraseBookInfo info = installed.get(which);
						PhraseBook.Lang lang = PhraseBook.Lang.parseLang(info.getSource(), info.getTarget());
						context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
								.putString(PREF_SOURCE, info.getSource())
								.putString(PREF_TARGET, info.getTarget())
								.commit();
						if (listener != null)
							listener.onSelectPhraseBook(lang);
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	// ---------------------------------------------------------------- server list, updates

	/**
	 * Null until a check has read the server list.
	 */
	public static List<PhraseBookInfo> getServerPhraseBooks() {
		return serverPhraseBooks;
	}

	public static boolean isCheckUpdatePhraseBook() {
		return checkUpdatePhraseBook;
	}

	/**
	 * Update checks go only over a connected network that is not roaming.
	 */
	public static boolean isShowUpdate(Context context) {
		try {
			return PMTNetUtils.isNetworkConnected(context) && !PMTNetUtils.isRoaming(context);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Reads the server list (blocking; not on the UI thread). Each offered book is marked
	 * NotInstalled, Installed, or HasUpdate when the installed version differs. On failure the
	 * previous list is kept. onChecked, if given, runs afterwards on this thread.
	 */
	public static void checkForNewPhraseBook(Context context, Runnable onChecked) {
		checkUpdatePhraseBook = true;
		try {
			List<PhraseBookInfo> list = loadServerPhraseBooks(context, LanguagePackHelper.getContentUrl());
			if (list != null) {
				for (PhraseBookInfo info : list) {
					PhraseBookInfo installed = getInstalledPhraseBookInfo(context, info.getSource(), info.getTarget());
					if (installed == null)
						info.setState(PhraseBookInfo.PhraseBookState.NotInstalled);
					else if (installed.getVersion().equals(info.getVersion()))
						info.setState(PhraseBookInfo.PhraseBookState.Installed);
					else
						info.setState(PhraseBookInfo.PhraseBookState.HasUpdate);
				}
				serverPhraseBooks = list;
			}
		} catch (Exception e) {
			Log.e(TAG, "checkForNewPhraseBook", e);
		}
		if (onChecked != null)
			onChecked.run();
	}

	/**
	 * checkForNewPhraseBook on a background thread of low priority.
	 */
	public static void runCheckForNewPhraseBook(Context context, final Runnable onChecked) {
		checkUpdatePhraseBook = true;
		final Context appContext = context.getApplicationContext();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				checkForNewPhraseBook(appContext, onChecked);
			}
		});
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	/**
	 * The phrase books of the catalogue's directions (each pair once) whose config.xml could be
	 * read; null when the catalogue cannot be read.
	 */
	private static List<PhraseBookInfo> loadServerPhraseBooks(Context context, String catalogueUrl) throws Exception {
		LanguagePackInfoHandler handler = new LanguagePackInfoHandler(3, context.getString(R.string.app_market),
				context.getString(R.string.app_loc), catalogueUrl);
		PMTUtils.executeContentTry(catalogueUrl, "GET", SAXParserFactory.newInstance().newSAXParser(), handler);
		if (!handler.isOk())
			return null;

		List<PhraseBookInfo> result = new ArrayList<PhraseBookInfo>();
		for (LanguagePackInfo pack : handler.getLanguagePacks()) {
			for (OfflineDirectionInfo dir : pack.getOfflineDirs()) {
				PhraseBookInfo info = dir.getPhraseBook();
				if (info == null || result.contains(info))
					continue;
				PhraseBookConfigHandler config = new PhraseBookConfigHandler(info);
				try {
					PMTUtils.executeContentTry(info.getUrl() + "/config.xml", "GET", SAXParserFactory.newInstance().newSAXParser(), config);
				} catch (Exception e) {
					Log.w(TAG, "no config for phrase book " + info, e);
				}
				// Without its files a book can not be installed, so it is not offered.
				if (config.isOk()) {
					info.setFiles(config.getFiles());
					result.add(info);
				}
			}
		}
		return result;
	}

	/**
	 * Offers to update the installed books whose server version differs; shows nothing when there
	 * is none or an install is running.
	 */
	public static void showUpdatePhraseBookMessage(final Activity activity) {
		List<PhraseBookInfo> server = getServerPhraseBooks();
		if (server == null || hasInstallingPhraseBook())
			return;
		final List<PhraseBookInfo> updates = new ArrayList<PhraseBookInfo>();
		StringBuilder titles = new StringBuilder();
		for (PhraseBookInfo info : server) {
			PhraseBookInfo installed = getInstalledPhraseBookInfo(activity, info.getSource(), info.getTarget());
			if (installed != null && !installed.getVersion().equals(info.getVersion())) {
				updates.add(info);
				if (titles.length() > 0)
					titles.append(", ");
				titles.append(info.getTitle(activity.getResources()));
			}
		}
		if (updates.isEmpty())
			return;

		Dialogs.show(activity, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					for (PhraseBookInfo info : updates)
						info.setState(PhraseBookInfo.PhraseBookState.Updating);
					installPhraseBook(activity, updates);
				}
			}
		}, activity.getString(R.string.attention),
				String.format(activity.getString(R.string.pb_update_message), titles.toString()),
				new String[] { activity.getString(R.string.update), activity.getString(R.string.cancel) });
	}

	// ---------------------------------------------------------------- install, uninstall

	/**
	 * Queues the books (the list is copied; callers clear theirs) and starts
	 * PhraseBookInstallerService, which works through the queue.
	 */
	public static void installPhraseBook(Context context, List<PhraseBookInfo> phraseBooks) {
		for (PhraseBookInfo info : new ArrayList<PhraseBookInfo>(phraseBooks)) {
			if (!installingPhraseBooks.contains(info))
				installingPhraseBooks.add(info);
		}
		context.startService(new Intent(context, PhraseBookInstallerService.class));
	}

	public static boolean hasInstallingPhraseBook() {
		return !installingPhraseBooks.isEmpty();
	}

	/**
	 * The install queue; the head is the book being installed.
	 */
	public static Queue<PhraseBookInfo> getInstallingPhraseBooks() {
		return installingPhraseBooks;
	}

	/**
	 * Deletes the databases, audio folders and preference keys of the books and marks them
	 * NotInstalled; false when some file could not be deleted. Not on the UI thread.
	 */
	public static boolean uninstallingPhraseBook(Context context, List<PhraseBookInfo> phraseBooks) {
		boolean result = true;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		for (PhraseBookInfo info : new ArrayList<PhraseBookInfo>(phraseBooks)) {
			String textFileName = info.getTextFileName();
			File dbFile = DataLocationManager.getDatabasePath(context, textFileName);
			if (dbFile.exists() && !dbFile.delete())
				result = false;
			new File(dbFile.getPath() + "-journal").delete();

			File audio = new File(getAudioDirectory(context), info.getAudioFileName());
			if (audio.exists()) {
				PMTUtils.deleteDirectory(audio);
				if (audio.exists())
					result = false;
			}

			prefs.edit()
					.remove(textFileName + VER_SUFFIX)
					.remove(textFileName + TYPE_TEXT + SIZE_SUFFIX)
					.remove(textFileName + TYPE_AUDIO + SIZE_SUFFIX)
					.commit();
			info.setState(PhraseBookInfo.PhraseBookState.NotInstalled);

			List<PhraseBookInfo> server = serverPhraseBooks;
			if (server != null) {
				for (PhraseBookInfo serverInfo : server) {
					if (serverInfo.equals(info))
						serverInfo.setState(PhraseBookInfo.PhraseBookState.NotInstalled);
				}
			}
		}
		updateInstalledPhrasebooks();
		return result;
	}

	/**
	 * Reads a local config.xml (the format of PhraseBookConfigHandler) into info.
	 */
	public static void parseConfig(String filePath, PhraseBookInfo info) {
		try {
			PhraseBookConfigHandler handler = new PhraseBookConfigHandler(info);
			SAXParserFactory.newInstance().newSAXParser().parse(new File(filePath), handler);
			if (handler.isOk())
				info.setFiles(handler.getFiles());
		} catch (Exception e) {
			Log.e(TAG, "parseConfig(" + filePath + ")", e);
		}
	}

	/**
	 * Root of the phrase-book audio folders, beside the other app data.
	 */
	public static String getAudioDirectory(Context context) {
		return DataLocationManager.getDataLocationPath(context) + "/pbaudio";
	}

	/**
	 * One push channel per installed phrase book.
	 */
	public static String[] getPbPushChannels(Context context) {
		List<PhraseBookInfo> installed = getInstalledPhraseBook(context);
		String[] channels = new String[installed.size()];
		for (int i = 0; i < channels.length; i++)
			channels[i] = PromtPush.getChannelId(installed.get(i).toString(), PromtPush.ComponentType.PhraseBook, true);
		return channels;
	}

	// ---------------------------------------------------------------- edition flags

	/**
	 * In the free edition the install progress is shown without a percentage.
	 */
	public static boolean isFreeVersion() {
		return freeVersion;
	}

	public static void setIsFreeVersion(boolean isFreeVersion) {
		freeVersion = isFreeVersion;
	}

	public static void setShowInstallDialog(boolean show) {
		showInstallDialog = show;
	}

	public static void setIsCorporateVersion(boolean isCorporateVersion) {
		corporateVersion = isCorporateVersion;
	}
}
