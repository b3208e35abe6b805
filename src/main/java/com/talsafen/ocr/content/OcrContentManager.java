package com.talsafen.ocr.content;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.talsafen.content.engine.LanguagePackHelper;
import com.talsafen.content.engine.LanguagePackInfo;
import com.talsafen.content.engine.LanguagePackInfoHandler;
import com.talsafen.content.engine.OfflineDirectionInfo;
import com.talsafen.ocr.OcrDataActivity;
import com.talsafen.promtservicelib.DataLocationManager;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.R;
import com.talsafen.promtservicelib.configfile.ConfigFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.xml.parsers.SAXParserFactory;

/**
 * OCR language data of the app: where Tesseract finds it, what is installed (rebuilt from the
 * preferences "PREF_OCR_DATA", see OcrLanguageData), what the content server offers (the OCR data
 * of the directions of the content catalogue, each with the files of its config.xml) and the
 * install queue worked through by OcrInstallerService.
 */
public class OcrContentManager {
	private static final String TAG = "OcrContentManager";

	public enum OcrState {
		NotInstalled,
		Installing,
		Installed,
		Updating,
		HasUpdate
	}

	static final String PREFS_NAME = "PREF_OCR_DATA";
	private static final String TRAINEDDATA = ".traineddata";

	private static volatile List<OcrLanguageData> serverOcrData = null;
	private static final ConcurrentLinkedQueue<OcrLanguageData> installingOcrData = new ConcurrentLinkedQueue<OcrLanguageData>();

	/**
	 * The folder given to Tesseract as its data path; the data itself lies in its "tessdata"
	 * sub-folder (getTessDataDir).
	 */
	public static String getOcrDir(Context context) {
		return DataLocationManager.getDataLocationPath(context) + "/ocr";
	}

	public static String getTessDataDir(Context context) {
		return getOcrDir(context) + "/tessdata";
	}

	// ---------------------------------------------------------------- installed data

	/**
	 * A new list on every call; empty when nothing is installed.
	 */
	public static List<OcrLanguageData> getInstalledOcrData(Context context) {
		List<OcrLanguageData> result = new ArrayList<OcrLanguageData>();
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			String key = entry.getKey();
			if (!key.endsWith(OcrLanguageData.LANG_PREF) || !(entry.getValue() instanceof String))
				continue;
			String lang = key.substring(0, key.length() - OcrLanguageData.LANG_PREF.length());
			if (lang.isEmpty())
				continue;
			String id = (String) entry.getValue();
			OcrLanguageData data = new OcrLanguageData(id, lang,
					prefs.getString(lang + OcrLanguageData.VER_SUFF, ""), getServerUrl(lang));
			List<OcrLanguageData.FileInfo> files = new ArrayList<OcrLanguageData.FileInfo>();
			for (String fileName : getInstalledFiles(prefs, lang)) {
				files.add(new OcrLanguageData.FileInfo(fileName, null,
						prefs.getFloat(key + fileName, 0), 0));
			}
			data.setFiles(files);
			data.setState(OcrState.Installed);
			result.add(data);
		}
		Collections.sort(result, new Comparator<OcrLanguageData>() {
			@Override
			public int compare(OcrLanguageData a, OcrLanguageData b) {
				return a.getLang().compareTo(b.getLang());
			}
		});
		return result;
	}

	private static List<String> getInstalledFiles(SharedPreferences prefs, String lang) {
		List<String> files = new ArrayList<String>();
		for (String fileName : prefs.getString(lang + OcrLanguageData.FILES_SUFF, "").split(";")) {
			if (!fileName.isEmpty())
				files.add(fileName);
		}
		return files;
	}

	/**
	 * Where the content server keeps the data of a language, so that installed data can be looked
	 * up there again.
	 */
	private static String getServerUrl(String lang) {
		try {
			return ConfigFile.getContentUrl() + "/offlinedict/android/ocr/" + lang;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Whether the data of a Tesseract language (Slid.OCRPrefix(), e.g. "rus") is installed: it is
	 * recorded and its traineddata file is in place.
	 */
	public static boolean isInstalledOcrData(Context context, String ocrPrefix) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (!prefs.contains(ocrPrefix + OcrLanguageData.LANG_PREF))
			return false;
		return new File(getTessDataDir(context), ocrPrefix + TRAINEDDATA).exists();
	}

	/**
	 * Deletes the files and preference keys of the languages and marks them NotInstalled; false
	 * when some file could not be deleted. Not on the UI thread.
	 */
	public static boolean uninstallingOcrData(Context context, List<OcrLanguageData> list) {
		boolean result = true;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		for (OcrLanguageData data : new ArrayList<OcrLanguageData>(list)) {
			String lang = data.getLang();
			String langKey = lang + OcrLanguageData.LANG_PREF;
			List<String> files = getInstalledFiles(prefs, lang);
			if (files.isEmpty() && data.getFiles() != null) {
				for (OcrLanguageData.FileInfo file : data.getFiles())
					files.add(file.getFileName());
			}

			SharedPreferences.Editor editor = prefs.edit();
			for (String fileName : files) {
				File file = new File(getTessDataDir(context), fileName);
				if (file.exists() && !file.delete())
					result = false;
				editor.remove(langKey + fileName);
				if (fileName.contains(TRAINEDDATA))
					editor.remove(fileName);
			}
			editor.remove(langKey)
					.remove(lang + OcrLanguageData.VER_SUFF)
					.remove(lang + OcrLanguageData.FILES_SUFF)
					.commit();
			data.setState(OcrState.NotInstalled);

			List<OcrLanguageData> server = serverOcrData;
			if (server != null) {
				for (OcrLanguageData serverData : server) {
					if (serverData.equals(data))
						serverData.setState(OcrState.NotInstalled);
				}
			}
		}
		return result;
	}

	// ---------------------------------------------------------------- server data

	/**
	 * Null until a check has read the server list.
	 */
	public static List<OcrLanguageData> getServerOcrData() {
		return serverOcrData;
	}

	/**
	 * checkForNewOcrData with the app's content catalogue.
	 */
	public static void checkForNewOcrData(Context context, Runnable onChecked) {
		checkForNewOcrData(context, LanguagePackHelper.getContentUrl(), onChecked);
	}

	/**
	 * Reads the server list from the content catalogue at catalogueUrl (blocking; not on the UI
	 * thread): the OCR data of its directions, each language once, with the files of its
	 * config.xml. Each entry is marked NotInstalled, Installed, or HasUpdate when the installed
	 * version differs. On failure the previous list is kept. onChecked, if given, runs afterwards
	 * on this thread.
	 */
	public static void checkForNewOcrData(Context context, String catalogueUrl, Runnable onChecked) {
		try {
			LanguagePackInfoHandler handler = new LanguagePackInfoHandler(3, context.getString(R.string.app_market),
					context.getString(R.string.app_loc), catalogueUrl);
			PMTUtils.executeContentTry(catalogueUrl, "GET", SAXParserFactory.newInstance().newSAXParser(), handler);
			if (handler.isOk()) {
				List<OcrLanguageData> installed = getInstalledOcrData(context);
				List<OcrLanguageData> list = new ArrayList<OcrLanguageData>();
				for (LanguagePackInfo pack : handler.getLanguagePacks()) {
					for (OfflineDirectionInfo dir : pack.getOfflineDirs()) {
						OcrLanguageData data = dir.getOcrData();
						if (data == null || list.contains(data))
							continue;
						OcrLanguageDataHandler config = new OcrLanguageDataHandler(data);
						try {
							PMTUtils.executeContentTry(data.getUrl() + "/config.xml", "GET", SAXParserFactory.newInstance().newSAXParser(), config);
						} catch (Exception e) {
							Log.w(TAG, "no config for OCR data " + data, e);
						}
						// Without its files the data can not be installed, so it is not offered.
						if (!config.isOk())
							continue;
						data.setFiles(config.getFiles());
						int index = installed.indexOf(data);
						if (index < 0)
							data.setState(OcrState.NotInstalled);
						else if (installed.get(index).getVersion().equals(data.getVersion()))
							data.setState(OcrState.Installed);
						else
							data.setState(OcrState.HasUpdate);
						list.add(data);
					}
				}
				serverOcrData = list;
			}
		} catch (Exception e) {
			Log.e(TAG, "checkForNewOcrData", e);
		}
		if (onChecked != null)
			onChecked.run();
	}

	// ---------------------------------------------------------------- install

	/**
	 * Queues the languages (the list is copied; callers clear theirs) and starts
	 * OcrInstallerService, which works through the queue.
	 */
	public static void installOcrData(Context context, List<OcrLanguageData> list) {
		for (OcrLanguageData data : new ArrayList<OcrLanguageData>(list)) {
			if (!installingOcrData.contains(data))
				installingOcrData.add(data);
		}
		context.startService(new Intent(context, OcrInstallerService.class));
	}

	public static boolean hasInstallingOcr() {
		return !installingOcrData.isEmpty();
	}

	/**
	 * The install queue; the head is the language being installed.
	 */
	static ConcurrentLinkedQueue<OcrLanguageData> getInstallingOcrData() {
		return installingOcrData;
	}

	/**
	 * Says that the photo language has no OCR data and offers the OCR data screen, on its tab of
	 * all languages.
	 */
	public static void installOcrDataActivity(final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(R.string.ocr_install_data_msg);
		builder.setCancelable(true);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				Intent intent = new Intent(activity, OcrDataActivity.class);
				intent.putExtra(OcrDataActivity.DEF_TAB, 1);
				activity.startActivity(intent);
			}
		});
		builder.show();
	}
}
