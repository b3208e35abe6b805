package com.talsafen.promtservicelib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;

import com.talsafen.tts.PromtTTS;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.SAXParser;

/**
 * Static helpers shared by the whole app: device and API checks, languages, clipboard, sharing,
 * outside activities, files and zips, content downloads, and the ids used by the licence check
 * and the offline dictionary binding.
 */
public class PMTUtils {

	/**
	 * Salt of the licence-cache obfuscator (AESObfuscator in BaseLicenseActivity). Changing it
	 * makes every cached licence response unreadable, so a new check is made.
	 */
	public static final byte[] SALT = new byte[] {
			-46, 65, 30, -128, -103, -57, 74, -64, 51, 88,
			-95, -45, 77, -117, -36, -113, -11, 32, -64, 89
	};

	/**
	 * Request code of shareTextForResult. The activity only re-reports its screen when the share
	 * sheet returns.
	 */
	public static final int SHARE_TEXT_REQUEST_CODE = 111;

	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 30000;

	/**
	 * The copy of the content pack list shipped in the assets (see executeContentFromAssets).
	 */
	private static final String CONTENT_LIST_ASSET = "content/offlinedict/android/mobileContentOne4.xml";

	/**
	 * A language pair as Slid ids.
	 */
	public static class Direction {
		public int srcLid;
		public int tgtLid;

		public Direction(int srcLid, int tgtLid) {
			this.srcLid = srcLid;
			this.tgtLid = tgtLid;
		}

		/**
		 * The two language names from the Langs resource, for example "English - Russian".
		 */
		public String getTitle(Resources res) {
			return String.format("%s - %s", getLangName(res, srcLid), getLangName(res, tgtLid));
		}
	}

	/**
	 * The name of a language from the Langs resource, or its upper-case code when it has none.
	 */
	private static String getLangName(Resources res, int lid) {
		TypedArray ar = res.obtainTypedArray(R.array.Langs);
		try {
			for (int i = 0; i < ar.length(); ++i) {
				int id = ar.getResourceId(i, 0);
				if (id > 0) {
					String[] arr = res.getStringArray(id);
					if (Integer.parseInt(arr[0]) == lid)
						return arr[1];
				}
			}
		} finally {
			ar.recycle();
		}
		return Slid.FromId(lid).RFCPrefix().toUpperCase(Locale.US);
	}

	// ---------------------------------------------------------------- device

	/**
	 * A large or extra-large screen. A null context, as from a fragment not yet attached, is
	 * answered from the system configuration.
	 */
	public static boolean isTablet(Context context) {
		Resources res = context != null ? context.getResources() : Resources.getSystem();
		int size = res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isPortrait(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	public static boolean isAPI11plus() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean isAPI14plus() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	/**
	 * The platform action bar came with API 11.
	 */
	public static boolean hasActionBar() {
		return isAPI11plus();
	}

	public static int DipToPix(int dip, Context context) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
				context.getResources().getDisplayMetrics()));
	}

	public static void hideKeyboard(Context context, IBinder windowToken) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.hideSoftInputFromWindow(windowToken, 0);
	}

	/**
	 * A debuggable build of the app.
	 */
	public static boolean isDeveloperMode(Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * Whether speech can be recognised: a recognition service or an activity answering
	 * RecognizerIntent.ACTION_RECOGNIZE_SPEECH.
	 */
	public static boolean isRecognizeFeatureExist(Context context) {
		try {
			if (SpeechRecognizer.isRecognitionAvailable(context))
				return true;
			return !context.getPackageManager().queryIntentActivities(
					new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).isEmpty();
		} catch (Exception e) {
			return false;
		}
	}

	// ---------------------------------------------------------------- languages

	/**
	 * The Slid id of the user interface language. "zh" with a Taiwan or Hong Kong region is
	 * Traditional Chinese. A language the app does not know gives English.
	 */
	public static int getLocaleLang() {
		Locale locale = Locale.getDefault();
		// toLanguageTag gives the current ISO codes ("he", "id"), where getLanguage may give the
		// old ones ("iw", "in").
		String lang = locale.toLanguageTag().split("-")[0];
		if (lang.equalsIgnoreCase("zh")) {
			String country = locale.getCountry();
			if (country.equalsIgnoreCase("TW") || country.equalsIgnoreCase("HK"))
				return Slid.TChinese.Id();
			return Slid.Chinese.Id();
		}
		Slid slid = Slid.FromRFCPrefix(lang);
		if (slid == Slid.Unknown)
			return Slid.English.Id();
		return slid.Id();
	}

	public static Locale getLocaleToDirId(int lid) {
		return Slid.FromId(lid).Locale();
	}

	/**
	 * The language code of a Slid id, such as "en" or "zh-cn": the code TTSEngine speaks with
	 * and the tracker reports. TranslatorFragment passes Slid.RFCPrefix() to TTSEngine for the
	 * same purpose, so both give the same cache keys there.
	 */
	public static String getLangMarker(int lid) {
		return Slid.FromId(lid).RFCPrefix();
	}

	/**
	 * The Slid id of a language code such as "en" (config.xml, dir_internal). An unknown code
	 * gives Slid.Unknown's id, -1.
	 */
	public static int getLangCode(String code) {
		return Slid.FromRFCPrefix(code.trim()).Id();
	}

	/**
	 * lang is a language code as TTSEngine takes it ("en", "zh-cn").
	 */
	public static boolean isTTSLanguageAvailable(PromtTTS tts, String lang) {
		if (tts == null || lang == null)
			return false;
		try {
			String[] parts = lang.split("[-_]");
			Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(lang);
			return tts.isLanguageAvailable(locale) >= TextToSpeech.LANG_AVAILABLE;
		} catch (Exception e) {
			return false;
		}
	}

	// ---------------------------------------------------------------- clipboard

	/**
	 * The text of the first clipboard item, or null when there is none. With coerceToText the
	 * item is turned into text whatever it holds (a URI, an intent, HTML); without it only an
	 * item carrying text gives a result.
	 */
	public static String getClipboardText(Context context, boolean coerceToText) {
		try {
			ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			if (cm == null || !cm.hasPrimaryClip())
				return null;
			ClipData clip = cm.getPrimaryClip();
			if (clip == null || clip.getItemCount() == 0)
				return null;
			ClipData.Item item = clip.getItemAt(0);
			CharSequence text = coerceToText ? item.coerceToText(context) : item.getText();
			return text == null ? null : text.toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * left is getClipboardText's result; right is true when that text is empty or only white
	 * space, so the caller has nothing to translate.
	 */
	public static Pair<String, Boolean> getClipboardTextPro(Context context, boolean coerceToText) {
		String text = getClipboardText(context, coerceToText);
		return new Pair<String, Boolean>(text, text == null || text.trim().length() == 0);
	}

	public static void setClipboardText(Context context, String text) {
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		if (cm != null)
			cm.setPrimaryClip(ClipData.newPlainText(context.getPackageName(), text));
	}

	// ---------------------------------------------------------------- share, mail, store

	/**
	 * A text/plain ACTION_SEND of text. With toSelf it goes straight to this app's launcher
	 * activity, whose translator translates what it is sent; otherwise it is wrapped in the
	 * share sheet. From a context that is not an activity (a service, a notification) the intent
	 * starts a new task.
	 */
	public static Intent getShareIntent(Context context, String text, boolean toSelf) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, text);
		Intent intent = send;
		if (toSelf) {
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			ComponentName component = launch != null ? launch.getComponent() : null;
			if (component != null)
				send.setComponent(component);
			else
				send.setPackage(context.getPackageName());
		} else {
			intent = Intent.createChooser(send, null);
		}
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	public static void shareText(Context context, String text) {
		startOutActivity(context, getShareIntent(context, text, false));
	}

	/**
	 * Opens the share sheet for a result, so the activity learns (request code
	 * SHARE_TEXT_REQUEST_CODE) when the user comes back.
	 */
	public static void shareTextForResult(Activity activity, String text) {
		try {
			activity.startActivityForResult(getShareIntent(activity, text, false), SHARE_TEXT_REQUEST_CODE);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A mail to the support address (R.string.feedback_email) with the given subject and body.
	 */
	public static Intent getFeedbackIntent(Context context, String subject, String body) {
		String email = context.getString(R.string.feedback_email);
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		return intent;
	}

	/**
	 * The store page of this app.
	 */
	public static Intent getPlayMarketIntent(Context context) {
		return getPlayMarketIntent(context, context.getPackageName());
	}

	/**
	 * The store page of the app with the given package name.
	 */
	public static Intent getPlayMarketIntent(Context context, String packageName) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
	}

	/**
	 * Starts an activity of another app. From a context that is not an activity it starts a new
	 * task. Returns false when no app can take the intent.
	 */
	public static boolean startOutActivity(Context context, Intent intent) {
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

	// ---------------------------------------------------------------- text

	/**
	 * A number alone, such as "42", "-3.5" or "1 000,25" (spaces between digit groups allowed).
	 */
	public static boolean isNumber(String text) {
		if (text == null)
			return false;
		return text.trim().replaceAll("\\s", "").matches("[+-]?\\d+([.,]\\d+)*");
	}

	// ---------------------------------------------------------------- files

	/**
	 * The app's folder on the primary external storage, or the internal files folder when that
	 * storage is not available.
	 */
	public static String getExternalFilesDir(Context context) {
		File dir = context.getExternalFilesDir(null);
		if (dir == null)
			dir = context.getFilesDir();
		return dir.getAbsolutePath();
	}

	/**
	 * The app's folder on a removable card (a secondary external storage), or null when no card
	 * is mounted. Asking for it also creates it.
	 */
	public static String getExternalFilesDir2(Context context) {
		File[] dirs = context.getExternalFilesDirs(null);
		for (int i = 1; i < dirs.length; i++) {
			if (dirs[i] != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dirs[i])))
				return dirs[i].getAbsolutePath();
		}
		return null;
	}

	/**
	 * The app's cache folder on the primary external storage, or the internal cache folder when
	 * that storage is not available.
	 */
	public static String getExternalCacheDir(Context context) {
		File dir = context.getExternalCacheDir();
		if (dir == null)
			dir = context.getCacheDir();
		return dir.getAbsolutePath();
	}

	/**
	 * Deletes the folder with everything in it (or a single file). Returns false if something
	 * could not be deleted; a missing folder counts as deleted.
	 */
	public static boolean deleteDirectory(File dir) {
		if (dir == null || !dir.exists())
			return true;
		boolean result = true;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files)
				result &= deleteDirectory(file);
		}
		return dir.delete() && result;
	}

	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[16 * 1024];
		int read;
		while ((read = in.read(buffer)) != -1)
			out.write(buffer, 0, read);
		out.flush();
	}

	/** The rest of in as UTF-8 text. */
	public static String readString(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copyStream(in, out);
		return out.toString("UTF-8");
	}

	public static void unZip(File zipFile, String destDir) throws IOException {
		InputStream in = new BufferedInputStream(new FileInputStream(zipFile));
		try {
			unZip(in, destDir);
		} finally {
			in.close();
		}
	}

	/**
	 * Unpacks a zip stream into destDir, creating folders as needed and replacing files of the
	 * same name. The stream is read to its end but not closed. An entry that would land outside
	 * destDir throws.
	 */
	public static void unZip(InputStream in, String destDir) throws IOException {
		File dest = new File(destDir);
		String destPath = dest.getCanonicalPath() + File.separator;
		ZipInputStream zin = new ZipInputStream(in);
		ZipEntry entry;
		while ((entry = zin.getNextEntry()) != null) {
			File file = new File(dest, entry.getName());
			if (!file.getCanonicalPath().startsWith(destPath))
				throw new IOException("Zip entry outside the target folder: " + entry.getName());
			if (entry.isDirectory()) {
				file.mkdirs();
			} else {
				file.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(file);
				try {
					copyStream(zin, out);
				} finally {
					out.close();
				}
			}
			zin.closeEntry();
		}
	}

	// ---------------------------------------------------------------- content server

	private static HttpURLConnection openConnection(String url, String method) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		connection.setConnectTimeout(CONNECT_TIMEOUT);
		connection.setReadTimeout(READ_TIMEOUT);
		connection.setRequestProperty("Connection", "close");
		return connection;
	}

	/**
	 * Whether the server answers the request with 200, without reading the answer.
	 */
	public static boolean testContent(String url, String method) throws IOException {
		HttpURLConnection connection = openConnection(url, method);
		try {
			return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Requests url and parses the answer into handler. Any answer other than 200 throws
	 * IOException, so the caller can fall back to the assets.
	 */
	public static void executeContentTry(String url, String method, SAXParser parser, DefaultHandler handler)
			throws IOException, SAXException {
		HttpURLConnection connection = openConnection(url, method);
		try {
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + code + " for " + url);
			InputStream in = new BufferedInputStream(connection.getInputStream());
			try {
				parser.parse(in, handler);
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Parses the copy of the content pack list shipped in the assets.
	 */
	public static void executeContentFromAssets(Context context, SAXParser parser, DefaultHandler handler)
			throws IOException, SAXException {
		parseAsset(context, CONTENT_LIST_ASSET, parser, handler);
	}

	/**
	 * Parses the copy of a content server file shipped in the assets. The assets mirror the
	 * server: the asset path is the URL's path without its leading "/", so
	 * "http://host/content/offlinedict/x/config.xml" is the asset "content/offlinedict/x/config.xml".
	 */
	public static void executeContentFromAssets(Context context, String url, SAXParser parser, DefaultHandler handler)
			throws IOException, SAXException {
		String path = Uri.parse(url).getPath();
		if (path == null)
			throw new IOException("No path in " + url);
		while (path.startsWith("/"))
			path = path.substring(1);
		parseAsset(context, path, parser, handler);
	}

	private static void parseAsset(Context context, String asset, SAXParser parser, DefaultHandler handler)
			throws IOException, SAXException {
		InputStream in = context.getAssets().open(asset);
		try {
			parser.parse(in, handler);
		} finally {
			in.close();
		}
	}

	// ---------------------------------------------------------------- ids

	/**
	 * A SHA-256 hex digest of the device's ANDROID_ID, the device id of the licence-cache
	 * obfuscator.
	 */
	public static String getAndroidIdHash(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		byte[] digest = sha256(androidId == null ? "" : androidId);
		StringBuilder sb = new StringBuilder();
		for (byte b : digest)
			sb.append(String.format("%02x", b));
		return sb.toString();
	}

	/**
	 * The binding value that ties a content file to this app (OPTIONS.BINDING of the offline
	 * dictionary files): Base64 (standard alphabet, padded, no line breaks) of the SHA-256 digest
	 * of the UTF-8 bytes of packageName + "\n" + text. The same text gives the same value in the
	 * same app, on every device.
	 */
	public static String obfuscate(String text, Context context) {
		return Base64.encodeToString(sha256(context.getPackageName() + "\n" + text), Base64.NO_WRAP);
	}

	private static byte[] sha256(String text) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
		} catch (Exception e) {
			// SHA-256 and UTF-8 are always present.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Closes c, if there is one, and ignores an error in closing.
	 */
	public static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException ignored) {
			}
		}
	}
}
