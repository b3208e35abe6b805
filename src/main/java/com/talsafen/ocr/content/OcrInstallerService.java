/*
 * Works on the IntentService worker thread against the queue shared with OcrContentManager: it
 * peeks the head, installs it and only then polls it, so screens see that language as being
 * installed throughout. Each language goes through download, unzip, copy into tessdata, then
 * preference writes. Every target file and preference key written is recorded in
 * installedElements, so rollBack can undo a failed or stopped language. The receiver sets
 * stopInstalling from the main thread, and the worker loops check it between steps and buffers.
 */
package com.talsafen.ocr.content;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.talsafen.ocr.OcrDataActivity;
import com.talsafen.ocr.content.OcrContentManager.OcrState;
import com.talsafen.promtservicelib.NotificationBuilderFactory;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Installs the OCR data queued by OcrContentManager.installOcrData, one language after another:
 * downloads each file's zip from the content server (resuming a partial download), unzips it and
 * copies the file into OcrContentManager.getTessDataDir, then records the language in the
 * preferences "PREF_OCR_DATA" (see OcrLanguageData). ACTION_STOP stops it and rolls back the
 * language being installed. When the queue is done it broadcasts ACTION_INSTALLED with
 * EXTRA_INSTALLED = not stopped.
 */
public class OcrInstallerService extends IntentService {
	private static final String TAG = "OcrInstallerService";

	public static final String EXTRA_INSTALLED = "EXTRA_INSTALLED";
	public static final String ACTION_INSTALLED = OcrInstallerService.class.getName() + ".ACTION_INSTALLED";
	public static final String ACTION_STOP = OcrInstallerService.class.getName() + ".ACTION_STOP";

	private static final int NOTIFY_ID = 1100;
	private static final int NOTIFY_DONE_ID = 1101;

	/**
	 * Atomic because the receiver sets it on the main thread while the worker thread reads it.
	 */
	private final AtomicBoolean stopInstalling = new AtomicBoolean(false);
	private SharedPreferences prefs;
	/**
	 * Target Files and preference-key Strings in the order written, rebuilt for each language;
	 * rollBack deletes the files and removes the keys.
	 */
	private List<Object> installedElements;
	private File downloadDirectory;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notify;
	private String currentContentText;
	/**
	 * maxProgress is the total zip bytes of the current language, currentProgress the bytes
	 * counted so far, and reportedPercent the last 10-percent step shown.
	 */
	private long maxProgress;
	private long currentProgress;
	private int reportedPercent;

	public OcrInstallerService() {
		super("OcrInstallerService");
	}

	/**
	 * Only raises the flag, so a buffer being downloaded or copied finishes before the worker
	 * notices.
	 */
	private BroadcastReceiver _stopInstallingReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			stopInstalling.set(true);
			Toast.makeText(context, R.string.alert_stop_install_ocr, Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Stop requests are heard only while the service exists, between onCreate and onDestroy.
		registerReceiver(_stopInstallingReceiver, new IntentFilter(ACTION_STOP));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(_stopInstallingReceiver);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Languages queued while an earlier intent ran were installed by it.
		if (OcrContentManager.getInstallingOcrData().isEmpty())
			return;
		// Reset for each intent, so a stop from an earlier intent does not skip newly queued
		// languages.
		stopInstalling.set(false);
		prefs = getSharedPreferences(OcrContentManager.PREFS_NAME, Context.MODE_PRIVATE);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notify = null;
		boolean anyFailed = false;
		// Emptied first, so zips resumed by tryToDownloadFile come only from retries within this
		// run.
		downloadDirectory = new File(PMTUtils.getExternalCacheDir(getApplicationContext()) + "/ocr/");
		try {
			if (downloadDirectory.exists()) {
				emptyDirectory(downloadDirectory);
			} else {
				downloadDirectory.mkdirs();
			}

			while (true) {
				// Peek rather than poll, so the head stays queued while it installs and
				// installOcrData in the manager does not queue it again.
				OcrLanguageData data = OcrContentManager.getInstallingOcrData().peek();
				if (data == null)
					break;
				if (!stopInstalling.get()) {
					installedElements = new ArrayList<Object>();
					boolean success = false;
					try {
						// Short-circuit: nothing is copied unless every zip downloaded and
						// unzipped.
						success = downloadOcrData(data) && installOcrData(data);
					} catch (Exception e) {
						Log.e(TAG, "install " + data, e);
					}
					emptyDirectory(downloadDirectory);
					// A stop that arrives during the final step still counts as a failure, so the
					// language is rolled back.
					success = success && !stopInstalling.get();
					// True when nothing was written yet and an earlier install is recorded, e.g. a
					// failed update download; the old files are untouched, so the state becomes
					// HasUpdate.
					boolean keptOld = !success && installedElements.isEmpty()
							&& prefs.contains(data.getLang() + OcrLanguageData.LANG_PREF);
					if (!success) {
						rollBack();
						anyFailed = true;
					}
					data.setState(success ? OcrState.Installed : keptOld ? OcrState.HasUpdate : OcrState.NotInstalled);
				} else {
					data.setState(OcrState.NotInstalled);
				}
				OcrContentManager.getInstallingOcrData().poll();
			}
			// Succeeds only because the directory was just emptied.
			downloadDirectory.delete();
		} finally {
			// Whatever happened, the queue must not stay filled, or the screens keep showing an
			// install in progress.
			for (OcrLanguageData data : OcrContentManager.getInstallingOcrData()) {
				if (data.getState() != OcrState.Installed)
					data.setState(OcrState.NotInstalled);
			}
			OcrContentManager.getInstallingOcrData().clear();

			notificationManager.cancel(NOTIFY_ID);
			stopForeground(true);
			// Shown only when no language failed and no stop was asked.
			if (!stopInstalling.get() && !anyFailed)
				showDoneNotification();

			Intent broadcastIntent = new Intent(ACTION_INSTALLED);
			// Only a stop makes this false; failed languages still report true.
			broadcastIntent.putExtra(EXTRA_INSTALLED, !stopInstalling.get());
			sendBroadcast(broadcastIntent);
		}
	}

	private boolean downloadOcrData(OcrLanguageData data) throws IOException, InterruptedException {
		// With no file list there is nothing to fetch, so this counts as a failure.
		if (data.getFiles() == null || data.getFiles().isEmpty())
			return false;
		updateNotification(R.string.ocr_downloading, data.getTitle(this), true);
		// The sum over all files, so the percent covers the whole language; zero sizes leave the
		// bar indeterminate.
		maxProgress = data.getZipFileSize();
		currentProgress = 0;
		reportedPercent = 0;

		List<File> zipFiles = new ArrayList<File>();
		for (OcrLanguageData.FileInfo fileInfo : data.getFiles()) {
			// The unzipped file lands in downloadDirectory under its own name, where
			// installOcrData looks for it.
			File zipFile = new File(downloadDirectory, fileInfo.getFileName() + ".zip");
			if (!downloadFile(fileInfo.getFileUrl(), zipFile))
				return false;
			zipFiles.add(zipFile);
		}

		updateNotification(R.string.ocr_unzipping, data.getTitle(this), false);
		for (File zipFile : zipFiles) {
			PMTUtils.unZip(zipFile, downloadDirectory.getAbsolutePath());
			zipFile.delete();
			if (stopInstalling.get())
				return false;
		}
		return true;
	}

	/**
	 * Retries until the file is complete, the service is stopped (false) or the server does not
	 * have the file (false): after 5 s when the host is unknown, after 1 s on other errors.
	 */
	private boolean downloadFile(String url, File file) throws InterruptedException {
		while (!stopInstalling.get()) {
			try {
				tryToDownloadFile(url, file);
				// A stopped download returns normally, so the flag turns it into false here.
				return !stopInstalling.get();
			} catch (UnknownHostException e) {
				Thread.sleep(5000);
			} catch (FileNotFoundException e) {
				Log.e(TAG, "not on the server: " + url);
				return false;
			} catch (IOException e) {
				Log.w(TAG, "download " + url, e);
				Thread.sleep(1000);
			}
		}
		return false;
	}

	private void tryToDownloadFile(String downloadUrl, File file) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
		OutputStream output = null;
		try {
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			connection.setRequestProperty("Connection", "close");
			// For example, 300000 bytes on disk send "bytes=300000-", and a 206 answer carries the
			// rest.
			long resumeFrom = file.exists() ? file.length() : 0;
			if (resumeFrom > 0)
				connection.setRequestProperty("Range", "bytes=" + resumeFrom + "-");

			int response = connection.getResponseCode();
			// 416 means the range starts at or past the end of the file.
			if (response == 416 && resumeFrom > 0)
				return; // the partial file is already complete
			if (response == HttpURLConnection.HTTP_NOT_FOUND)
				throw new FileNotFoundException(downloadUrl);
			if (response != HttpURLConnection.HTTP_OK && response != HttpURLConnection.HTTP_PARTIAL)
				throw new IOException("Invalid HTTP response " + response);

			// A server that ignores the range sends the whole file again: start it anew.
			boolean append = response == HttpURLConnection.HTTP_PARTIAL;
			// Bytes already on disk are counted so the percent reflects the whole file.
			if (append)
				addProgress(resumeFrom);
			InputStream input = new BufferedInputStream(connection.getInputStream());
			// On a 200 answer append is false and the partial file is overwritten from the start.
			output = new BufferedOutputStream(new FileOutputStream(file, append));
			byte[] buffer = new byte[65536];
			int read;
			while ((read = input.read(buffer)) != -1) {
				output.write(buffer, 0, read);
				addProgress(read);
				// The partial zip left here is removed when the language ends.
				if (stopInstalling.get())
					break;
			}
			input.close();
		} finally {
			if (output != null)
				output.close();
			connection.disconnect();
		}
	}

	/**
	 * Copies the unzipped files into the tessdata folder and records the language, in the same
	 * preference layout as ContentInstallerService.
	 */
	private boolean installOcrData(OcrLanguageData data) throws IOException {
		updateNotification(R.string.ocr_installing, data.getTitle(this), false);
		File tessDataDir = new File(OcrContentManager.getTessDataDir(this));
		if (!tessDataDir.exists())
			tessDataDir.mkdirs();

		String langKey = data.getLang() + OcrLanguageData.LANG_PREF;
		StringBuilder files = new StringBuilder();
		for (OcrLanguageData.FileInfo fileInfo : data.getFiles()) {
			File target = new File(tessDataDir, fileInfo.getFileName());
			// Recorded before copying, so a partly copied target is deleted on rollBack too.
			installedElements.add(target);
			copyFile(new File(downloadDirectory, fileInfo.getFileName()), target);
			if (stopInstalling.get())
				return false;

			// fileSize autoboxes to Float, so putPref stores it with putFloat.
			putPref(langKey + fileInfo.getFileName(), fileInfo.getFileSize());
			if (fileInfo.getFileName().contains(".traineddata"))
				putPref(fileInfo.getFileName(), "");
			if (files.length() > 0)
				files.append(";");
			files.append(fileInfo.getFileName());
		}
		putPref(data.getLang() + OcrLanguageData.VER_SUFF, data.getVersion());
		putPref(data.getLang() + OcrLanguageData.FILES_SUFF, files.toString());
		// Written last: the manager treats a language as installed only by this key, so it appears
		// only after the version and file list are stored.
		putPref(langKey, data.getId());
		return true;
	}

	private void putPref(String key, Object value) {
		// Values are Float or String only; each key is committed at once and then recorded for
		// rollBack.
		if (value instanceof Float)
			prefs.edit().putFloat(key, (Float) value).commit();
		else
			prefs.edit().putString(key, (String) value).commit();
		installedElements.add(key);
	}

	private void copyFile(File from, File to) throws IOException {
		InputStream input = new FileInputStream(from);
		OutputStream output = new FileOutputStream(to);
		try {
			byte[] buffer = new byte[65536];
			int length;
			while ((length = input.read(buffer)) > 0) {
				output.write(buffer, 0, length);
				if (stopInstalling.get())
					break;
			}
		} finally {
			input.close();
			output.close();
		}
	}

	/**
	 * Removes keys by name, so on a failed update a key that overwrote the old install's key is
	 * removed too and the old record goes with it.
	 */
	private void rollBack() {
		for (Object obj : installedElements) {
			if (obj instanceof File)
				((File) obj).delete();
			else if (obj instanceof String)
				prefs.edit().remove((String) obj).commit();
		}
		installedElements.clear();
	}

	/**
	 * Recurses into subfolders but leaves the given directory itself in place.
	 */
	private void emptyDirectory(File directory) {
		File[] files = directory.listFiles();
		if (files == null)
			return;
		for (File file : files) {
			if (file.isDirectory())
				emptyDirectory(file);
			file.delete();
		}
	}

	private void updateNotification(int messageId, String title, boolean withProgress) {
		try {
			currentContentText = getString(messageId);
			// notify is reset to null for each intent, so the first update of an intent builds the
			// builder and enters the foreground.
			if (notify == null) {
				Intent appIntent = new Intent(this, OcrDataActivity.class);
				appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				notify = NotificationBuilderFactory.createBuilder(this);
				notify.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, appIntent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
				notify.setSmallIcon(android.R.drawable.stat_sys_download);
				notify.setOngoing(true);
				startForeground(NOTIFY_ID, notify.build());
			}
			notify.setContentTitle(title);
			notify.setContentText(currentContentText);
			// Indeterminate while unzipping or installing, or when the size is unknown.
			notify.setProgress(100, 0, !withProgress || maxProgress <= 0);
			notificationManager.notify(NOTIFY_ID, notify.build());
		} catch (Exception e) {
			Log.w(TAG, "updateNotification", e);
		}
	}

	/**
	 * Shows the progress in steps of 10 percent; nothing when the download size is unknown.
	 */
	private void addProgress(long bytes) {
		currentProgress += bytes;
		if (notify == null || maxProgress <= 0)
			return;
		// Example: maxProgress 2000000 and currentProgress 700000 give 35, reportedPercent becomes
		// 30, and the next update comes at 40.
		int percent = (int) Math.min(100, 100 * currentProgress / maxProgress);
		if (percent >= reportedPercent + 10) {
			reportedPercent = percent - percent % 10;
			notify.setProgress(100, percent, false);
			notify.setContentText(currentContentText + " " + percent + "%");
			notificationManager.notify(NOTIFY_ID, notify.build());
		}
	}

	private void showDoneNotification() {
		try {
			Intent appIntent = new Intent(this, OcrDataActivity.class);
			appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			NotificationCompat.Builder done = NotificationBuilderFactory.createBuilder(this);
			done.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, appIntent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			done.setSmallIcon(android.R.drawable.stat_sys_download_done);
			done.setContentTitle(getString(R.string.ocr_data_title));
			done.setContentText(getString(R.string.ocr_succes_install));
			done.setAutoCancel(true);
			notificationManager.notify(NOTIFY_DONE_ID, done.build());
		} catch (Exception e) {
			Log.w(TAG, "showDoneNotification", e);
		}
	}
}
