/*
 * Runs install requests for one language pack on the IntentService worker thread, one request at a
 * time. Each request names a pack position. The service chooses which parts to handle from the
 * pack's task and selection: offline directions, phrasebooks, dictionary, and two OCR sets. For
 * each part it downloads zip files over HTTP, resuming and retrying as needed, then unpacks and
 * installs them and reports the outcome to LanguagePackHelper. The download and copy loops update
 * the shared fields currentProgress, maxProgress and currentPercent. These fields feed a
 * foreground notification and ACTION_PROGRESS broadcasts. A stop broadcast arrives on the main
 * thread and sets the AtomicBoolean that the download, copy and unpack loops poll.
 */
package com.talsafen.content.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.talsafen.content.ContentActivity;
import com.talsafen.content.R;
import com.talsafen.content.engine.Const;
import com.talsafen.content.engine.FileInfo;
import com.talsafen.content.engine.ILanguagePack;
import com.talsafen.content.engine.ILanguagePack.EContentState;
import com.talsafen.content.engine.ILanguagePack.ETask;
import com.talsafen.content.engine.IOfflineDirection;
import com.talsafen.content.engine.InAppBillingException;
import com.talsafen.content.engine.LanguagePackHelper;
import com.talsafen.content.engine.LanguagePackHelper.EHelperState;
import com.talsafen.content.engine.LanguagePackInfo;
import com.talsafen.content.engine.OfflineDictionaryConfigHandler;
import com.talsafen.content.engine.OfflineDictionaryController;
import com.talsafen.content.engine.OfflineDictionaryInfo;
import com.talsafen.content.engine.OfflineDirectionInfo;
import com.talsafen.ocr.content.OcrContentManager;
import com.talsafen.ocr.content.OcrLanguageData;
import com.talsafen.promtservicelib.DataLocationManager;
import com.talsafen.promtservicelib.NotificationBuilderFactory;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.phrasebook.PhraseBookHelper;
import com.talsafen.promtservicelib.phrasebook.PhraseBookInfo;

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
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.xml.sax.SAXException;

/**
 * As an IntentService, onHandleIntent handles queued intents one after another on a single worker
 * thread, while the broadcast receiver and lifecycle callbacks run on the main thread; the
 * AtomicBoolean flag and the two synchronized notification methods are where those threads meet.
 */
public class ContentInstallerService extends IntentService {

	private static final String TAG = ContentInstallerService.class.getSimpleName();

	/**
	 * Boolean extra; when true, start asks LanguagePackHelper to reload pack details before it
	 * reads the pack's part states, and a failure there is only logged, so the install still
	 * proceeds.
	 */
	public static final String EXTRA_LOAD_DETAILS = "EXTRA_LOAD_DETAILS";

	/**
	 * Percent carried by ACTION_PROGRESS; updateNotification sends -1 along with a new status
	 * text, while updateProgress and the progress query send currentPercent.
	 */
	public static final String EXTRA_PERCENT = "EXTRA_PERCENT";
	/**
	 * Position of the pack in LanguagePackHelper; start drops a request whose intent lacks it,
	 * since the default is -1.
	 */
	public static final String EXTRA_POS = "EXTRA_POS";
	public static final String EXTRA_TEXT = "EXTRA_TEXT";
	/**
	 * Put on the notification's activity intent together with the content URL taken from
	 * LanguagePackHelper.
	 */
	public static final String EXTRA_URL = "EXTRA_URL";

	/**
	 * Notification ids are this base plus the request counter, and one more for the finish
	 * notification of the same request.
	 */
	private static final int NOTIFY_BASE_ID = 10000;

    /**
     * Actions the receiver registered in onCreate listens for: stop the running install, or answer
     * with one ACTION_PROGRESS broadcast of the cached state.
     */
    public static final String ACTION_STOP = ContentInstallerService.class.getName() + ".ACTION_STOP";
    public static final String ACTION_GET_PROGRESS = ContentInstallerService.class.getName() + ".ACTION_GET_PROGRESS";
	public static final String ACTION_INSTALLED = ContentInstallerService.class.getName() + ".ACTION_INSTALLED";
	public static final String ACTION_UNINSTALLED = ContentInstallerService.class.getName() + ".ACTION_UNINSTALLED";
	public static final String ACTION_UPDATED = ContentInstallerService.class.getName() + ".ACTION_UPDATED";
	/**
	 * Broadcast to the UI carrying EXTRA_POS, EXTRA_PERCENT and EXTRA_TEXT.
	 */
	public static final String ACTION_PROGRESS = ContentInstallerService.class.getName() + ".ACTION_PROGRESS";

	/**
	 * How updateNotification draws the bar: None ends the job with a dismissible notification and
	 * no bar, Infinite shows an indeterminate bar, Finite shows an empty bar out of 100.
	 */
	private enum ENotifyProgress {
		None,
		Infinite,
		Finite
	}

	/**
	 * Request counter; onHandleIntent passes it to start as startId and adds 2 afterwards, because
	 * one request may use notifyId and notifyId + 1. Example: the first request uses 10000 and
	 * 10001, the second uses 10002 and 10003.
	 */
	private int counter = 0;

	/**
	 * Percent shown to the user, from 0 to 100; updateProgress raises it in steps of 5, and each
	 * download method resets it to 0.
	 */
	private int currentPercent;

	/**
	 * Position of the pack being handled; it is also written into every progress broadcast and
	 * into the notification's activity intent.
	 */
	int currentPos;
	/**
	 * Units done and units expected for the current step: bytes while downloading, directory
	 * entries while copying phrasebook audio.
	 */
	private long currentProgress;
	private String currentTitle;
	private String currentContentText;
	private long maxProgress;
	/**
	 * Id under which the running job posts and updates its notification.
	 */
	private int notifyId;
	private NotificationManager notificationManager;
    /**
     * Set from the main thread by ACTION_STOP or onDestroy and cleared at the start of each
     * request; the worker's loops read it between chunks, files and parts.
     */
    private AtomicBoolean stopInstalling;
    private BroadcastReceiver stopInstallingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	Log.d(TAG, "BroadcastReceiver = " + intent.getAction());
            final String action = intent.getAction();
            // A stop only raises the flag and redraws the notification; the worker notices at its
            // next check, so a read or write already in progress finishes first.
            if (action.equals(ACTION_STOP)) {
                // загрузка остановлена.
                stopInstalling.set(true);
                updateNotification(ENotifyProgress.Infinite, R.string.content_canceling, currentTitle, false, true);
			}
			else if (action.equals(ACTION_GET_PROGRESS)) {
				// сообщаем о прогрессе в UI
				Intent intentProgress = new Intent(ACTION_PROGRESS);
				// Answers with the cached values so a screen opened mid-install can show the state
				// without waiting for the next 5% step.
				intentProgress.putExtra(EXTRA_POS, currentPos);
				intentProgress.putExtra(EXTRA_PERCENT, currentPercent);
				intentProgress.putExtra(EXTRA_TEXT, currentContentText);
				sendBroadcast(intentProgress);
			}
        }
    };
	/**
	 * start sets this before each part so that part's first notification also shows a ticker; each
	 * download method clears it right after that notification.
	 */
	private boolean isTicker;
	/**
	 * Builder for the current job's notification; setting it to null makes the next
	 * updateNotification build a new one, which start uses for the separate finish notification.
	 */
	private NotificationCompat.Builder notify;

	public ContentInstallerService() {
		// The worker thread of an IntentService takes a name; the class's simple name is used.
		this(ContentInstallerService.class.getSimpleName());
	}

	public ContentInstallerService(String name) {
		super(name);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Log.d(TAG, "onCreate()");

        // Created before the receiver is registered, since the receiver dereferences it on
        // ACTION_STOP.
        stopInstalling = new AtomicBoolean(false);
        
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        IntentFilter filter = new IntentFilter(ACTION_STOP);
        filter.addAction(ACTION_GET_PROGRESS);
        // Registered for the service's whole lifetime; without it, neither stop requests nor
        // progress queries reach the service.
        registerReceiver(stopInstallingReceiver, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy()");
		// Unregistering pairs with the registration in onCreate; raising the flag afterwards makes
		// a job still running on the worker leave its loops.
		unregisterReceiver(stopInstallingReceiver);
		stopInstallingReceiver = null;
        stopInstalling.set(true);
	}

	/**
	 * Copies a file, or a directory tree recursively. For a directory, the progress fields count
	 * its entries, but the recursive call overwrites both fields, so the loop saves the count
	 * before the call and restores the entry total after it. Example: with 4 entries whose second
	 * is a folder of 10 files, progress is set back to 2 of 4 after that folder, not left at 10 of
	 * 10.
	 */
	private void copyAudioContent(File srcFolder, File trgFolder) throws IOException {
		if (srcFolder.isDirectory()) {
			if (!trgFolder.exists()) {
				trgFolder.mkdirs();
			}

			String[] srcContent = srcFolder.list();
			currentProgress = 0;
			maxProgress = srcContent.length;
			for (String name : srcContent) {
				// A stop here leaves the target tree partly copied.
				if (stopInstalling.get()) {
					return;
				}
				long done = currentProgress;
				copyAudioContent(new File(srcFolder, name), new File(trgFolder, name));
				currentProgress = done + 1;
				maxProgress = srcContent.length;
				updateProgress();
			}
		} else {
			try {
				// copyStream closes the stream it is given, including when the copy fails.
				copyStream(new FileInputStream(srcFolder), trgFolder);
			} catch (IOException ex) {
				Log.e(TAG, "copyAudioContent()", ex);
				throw ex;
			}
		}
	}

	private void copyDataBase(String dbName, String fileName) throws IOException {
		// The destination comes from this class's getDatabasePath override, and FileOutputStream
		// truncates any file already there.
		copyStream(new FileInputStream(fileName), getDatabasePath(dbName));
	}

	/**
	 * Copies is into target and closes both; a stop request ends the copy early.
	 */
	private void copyStream(InputStream is, File target) throws IOException {
		OutputStream os = null;
		try {
			os = new FileOutputStream(target);
			byte[] buff = new byte[1024];
			int len;
			// The stop check comes after the write, so the chunk already read is kept, and the
			// partial target is still flushed and closed by the steps below.
			while ((len = is.read(buff)) > 0) {
				os.write(buff, 0, len);
				// прерываем копирование, если остановлено
				if (stopInstalling.get()) {
					// отказались от инсталяции
					break;
				}
			}
			os.flush();
		} finally {
			if (os != null) {
				os.close();
			}
			// The input is closed even when opening the output failed, so callers hand ownership
			// of the stream to this method.
			is.close();
		}

	}

	/**
	 * Copies one downloaded OCR file into the tessdata directory from OcrContentManager, keeping
	 * its file name.
	 */
	private void copyOcrFile(String fileName, String fileSrc) throws IOException {
		InputStream is = new FileInputStream(fileSrc);

		File dbFile = new File(OcrContentManager.getTessDataDir(this) + "/" + fileName);
		// Any error while creating the parent directory is ignored, and the copy is attempted
		// regardless.
		try {
			File dbDirectory = new File(dbFile.getParent());
			if (!dbDirectory.exists()) {
				dbDirectory.mkdirs();
			}
		} catch (Exception e) { }

		copyStream(is, dbFile);
	}

	/**
	 * Fetches the dictionary files for the pack into downloadingFolder and then unpacks them. It
	 * returns false when stopped, or when the file list is empty, because unpackFiles rejects an
	 * empty list. OfflineDictionaryController supplies the list in one of two ways, depending on
	 * whether an update exists.
	 */
	private boolean downloadDictionary(File downloadingFolder, LanguagePackInfo langPack)
			throws InAppBillingException, IOException, InterruptedException, TimeoutException, SAXException {
		OfflineDictionaryInfo dictInfo = LanguagePackHelper.getDictionaryInfo();
		List<OfflineDictionaryConfigHandler.DictFileInfo> fileInfoList;

		String langTitle = langPack.getTitle();

		// The ticker flag set by start is used for this first notification of the part only.
		updateNotification(ENotifyProgress.Infinite, R.string.dictionary_downloading, langTitle, isTicker, true);
		isTicker = false;

		//удаляем папку и качаем всё занаво
		if (dictInfo.hasUpdate()) {
			List<OfflineDictionaryConfigHandler.DictFileInfo> filesCurrent =
					OfflineDictionaryController.getCurrentListFileInfo(this, dictInfo.getFiles());
			List<OfflineDictionaryConfigHandler.DictFileInfo> filesActual =
					OfflineDictionaryController.getActualListFileInfo(this, dictInfo.getFiles(langPack));

			// Adds each file the pack needs that the current list lacks, so the download covers
			// the union of both lists.
			for (OfflineDictionaryConfigHandler.DictFileInfo actualFile : filesActual) {
				if (-1 == filesCurrent.indexOf(actualFile)) {
					filesCurrent.add(actualFile);
				}
			}

			for (OfflineDictionaryConfigHandler.DictFileInfo actualFile : filesActual) {
				if (-1 == filesCurrent.indexOf(actualFile)) {
					filesCurrent.add(actualFile);
				}
			}

			fileInfoList = filesCurrent;
			PMTUtils.deleteDirectory(downloadingFolder);
		} else {
			//если файлов нет
			if (dictInfo.getFiles(langPack) == null) {
				//загружаем
				LanguagePackHelper.loadDetailsLangPack(this, false, true, false);
			}

			//загружаем только недостающие файлы
			fileInfoList = OfflineDictionaryController.getActualListFileInfo(this, dictInfo.getFiles(langPack));
		}

		if (!downloadingFolder.exists()) {
			downloadingFolder.mkdirs();
		}

		List<File> zipFiles = new ArrayList<File>();

		currentProgress = 0;
		currentPercent = 0;
		maxProgress = 0;
		// The bar's total is the sum of the zip sizes in the list; config.xml is not part of it.
		for (FileInfo fileInfo : fileInfoList) {
			maxProgress += fileInfo.getZipFileSize();
		}

		//config.xml файл
		try {
			File cfgFile = new File(downloadingFolder.getPath() + "/config.xml");
			if (cfgFile.exists()) {
				cfgFile.delete();
			}
			//download
			downloadFile(dictInfo.getVersionAndURL().getUrl().concat("/config.xml"), cfgFile);
		}
		catch (Exception ex) {
			Log.e(TAG, "dowloadDictionary()", ex);
		}

		// Each file is saved as name.zip; the stop check after each one leaves the zips downloaded
		// so far on disk.
		for (OfflineDictionaryConfigHandler.DictFileInfo fileInfo : fileInfoList) {
			File zipFile = new File(downloadingFolder, fileInfo.getFileName().concat(".zip"));
			downloadFile(fileInfo.getFileUrl(dictInfo.getVersionAndURL().getUrl()), zipFile);
			zipFiles.add(zipFile);

			if (stopInstalling.get()) {
				return false;
			}
		}

		return unpackFiles(langTitle, R.string.dictionary_unzipping, zipFiles);
	}

	/**
	 * Repeats attempts until one completes, a FileNotFoundException occurs, or a stop is
	 * requested, and returns normally in each of these cases. The only exception it throws is
	 * InterruptedException from its waits. Because a failed attempt leaves its partial file, the
	 * next attempt resumes from that file's length.
	 */
	private void downloadFile(String url, File fileName) throws InterruptedException {
		boolean isDownloaded = false;

		while (!isDownloaded) {
			// Check if downloading should be stopped
			if (stopInstalling.get()) {
				break;
			}

			// Counted as done unless one of the catches below marks the attempt failed.
			isDownloaded = true;

			try {
				tryToDownloadFile(url, fileName);
			} catch (UnknownHostException e) {
				// Host may be down or there may be no Internet connection, wait 5 sec and try again
				isDownloaded = false;
				// An unknown host waits five seconds before the next attempt, with no limit on the
				// number of attempts.
				Thread.sleep(5000);
			} catch (FileNotFoundException e) {
				// tryToDownloadFile throws this for HTTP codes other than 200, 206 and 416, so
				// such a file is given up without another attempt.
				break;
			} catch (Exception ex) {
				Log.e(TAG, "downloadFile()", ex);
				isDownloaded = false;
				// Any other failure, such as a read timeout, is logged and retried after one
				// second, again with no limit.
				Thread.sleep(1000);
			}
		}
	}

	/**
	 * Follows the same steps as the phrasebook download. A null info returns false. The bar's
	 * total is the info's zip size. Each file goes to downloadingFolder as name.zip, and
	 * unpackFiles runs after the last one.
	 */
	private boolean downloadOcr(File downloadingFolder, OcrLanguageData ocrInfo)
			throws IOException, InterruptedException {
		if (null == ocrInfo) {
			return false;
		}

		String langTitle = ocrInfo.getTitle(this.getApplicationContext());

		updateNotification(ENotifyProgress.Infinite, R.string.ocr_downloading, langTitle, isTicker, true);
		isTicker = false;

		if (!downloadingFolder.exists()) {
			downloadingFolder.mkdirs();
		}

		List<File> zipFiles = new ArrayList<File>();

		currentProgress = 0;
		currentPercent = 0;
		maxProgress = ocrInfo.getZipFileSize();

		for (OcrLanguageData.FileInfo fileInfo : ocrInfo.getFiles()) {
			File zipFile = new File(downloadingFolder, fileInfo.getFileName().concat(".zip"));
			downloadFile(fileInfo.getFileUrl(), zipFile);
			zipFiles.add(zipFile);

			if (stopInstalling.get()) {
				return false;
			}
		}

		return unpackFiles(langTitle, R.string.ocr_unzipping, zipFiles);
	}

	/**
	 * Saves the direction's zips under a subfolder named by its direction code, sorted by file
	 * type: dictionary files go to dicts, topic files to topics, memory files to mems, and
	 * anything else directly into the code folder. Because unpackFiles extracts each zip beside
	 * itself, this sorting decides where the content ends up.
	 */
	private boolean downloadOfflineDirection(File downloadingFolder, OfflineDirectionInfo dirInfo)
			throws IOException, InterruptedException {
		if (null == dirInfo) {
			return false;
		}

		String langTitle = dirInfo.getTitle(getResources());

		updateNotification(ENotifyProgress.Infinite, R.string.content_downloading, langTitle, isTicker, true);
		isTicker = false;

		List<File> zipFiles = new ArrayList<File>();

		currentProgress = 0;
		currentPercent = 0;
		maxProgress = dirInfo.getZipFilesSize();

		File destFolder = new File(downloadingFolder.getPath().concat(File.separator).concat(dirInfo.getDirCode()));
		if (!destFolder.exists()) {
			destFolder.mkdirs();
		}

		for (FileInfo fileInfo : dirInfo.getFiles()) {
			File destZipFolder;

			String ft = fileInfo.getFileType();
			if (ft.equalsIgnoreCase(IOfflineDirection.EFileType.DICTIONARY.toString())) {
				destZipFolder = new File(destFolder.getPath().concat("/dicts"));
			} else if (ft.equalsIgnoreCase(IOfflineDirection.EFileType.TOPIC.toString())) {
				destZipFolder = new File(destFolder.getPath().concat("/topics"));
			} else if (ft.equalsIgnoreCase(IOfflineDirection.EFileType.MEMORY.toString())) {
				destZipFolder = new File(destFolder.getPath().concat("/mems"));
			} else {
				destZipFolder = destFolder;
			}

			if (!destZipFolder.exists()) {
				destZipFolder.mkdirs();
			}

			File zipFile = new File(destZipFolder, fileInfo.getFileName().concat(".zip"));

			// File URLs are resolved against the direction's own base URL.
			downloadFile(fileInfo.getFileUrl(dirInfo.getUrl()), zipFile);
			zipFiles.add(zipFile);

			if (stopInstalling.get()) {
				return false;
			}
		}

		return unpackFiles(langTitle, R.string.content_unzipping, zipFiles);
	}

	/**
	 * Downloads a phrasebook's zips into downloadingFolder and unpacks them; a null info returns
	 * false without any notification.
	 */
	private boolean downloadPhraseBook(File downloadingFolder, PhraseBookInfo pbInfo)
			throws IOException, InterruptedException {
		if (null == pbInfo) {
			return false;
		}

		String langTitle = pbInfo.getTitle(getResources());

		updateNotification(ENotifyProgress.Infinite, R.string.pb_downloading, langTitle, isTicker, true);
		isTicker = false;

		if (!downloadingFolder.exists()) {
			downloadingFolder.mkdirs();
		}

		List<File> zipFiles = new ArrayList<File>();

		currentProgress = 0;
		currentPercent = 0;
		maxProgress = pbInfo.getZipFileSize();

		for (PhraseBookInfo.FileInfo fileInfo : pbInfo.getFiles()) {
			File zipFile = new File(downloadingFolder, fileInfo.getFileName().concat(".zip"));
			downloadFile(fileInfo.getFileUrl(), zipFile);
			zipFiles.add(zipFile);

			if (stopInstalling.get()) {
				return false;
			}
		}

		return unpackFiles(langTitle, R.string.pb_unzipping, zipFiles);
	}

	/**
	 * Copies each downloaded OCR file into place and records it in the PREF_OCR_DATA preferences.
	 * The version, file list and id keys are written only after every file has been copied, so a
	 * stop or an IOException returns false and leaves them unwritten.
	 */
	private boolean installOcr(File downloadingFolder, OcrLanguageData ocrInfo) {
		String langTitle = ocrInfo.getTitle(this.getApplicationContext());

		// Free versions show an indeterminate bar and the rest show an empty bar out of 100;
		// copyStream reports no progress, so that bar stays at its start during the copy.
		updateNotification(
				PhraseBookHelper.isFreeVersion() ? ENotifyProgress.Infinite : ENotifyProgress.Finite, 
				R.string.pb_installing, langTitle, false, true);

		SharedPreferences prefs = getSharedPreferences("PREF_OCR_DATA", Context.MODE_PRIVATE);

		try {
			String sPrefId = ocrInfo.getLang() + OcrLanguageData.LANG_PREF;
			String sFiles = "";

			for (OcrLanguageData.FileInfo fileInfo : ocrInfo.getFiles()) {
				copyOcrFile(fileInfo.getFileName(), downloadingFolder.getAbsolutePath() + "/" + fileInfo.getFileName());

				// The file size is stored under the language, then LANG_PREF, then the file name,
				// joined together.
				prefs.edit().putFloat(sPrefId + fileInfo.getFileName(), fileInfo.getFileSize()).commit();

				// Builds a semicolon-separated list; for example, a.traineddata followed by b.dat
				// gives a.traineddata;b.dat.
				if (!sFiles.isEmpty()) {
					sFiles += ";";
				}
				sFiles += fileInfo.getFileName();

				// A file whose name contains .traineddata also gets an empty string stored under
				// its bare file name.
				if (fileInfo.getFileName().contains(".traineddata")) {
					prefs.edit().putString(
							fileInfo.getFileName(),
							"").commit();
				}

				if (stopInstalling.get()) {
					return false;
				}
			}

			// Each preference edit is committed on its own, synchronously.
			prefs.edit().putString(ocrInfo.getLang() + OcrLanguageData.VER_SUFF, ocrInfo.getVersion()).commit();
			prefs.edit().putString(ocrInfo.getLang() + OcrLanguageData.FILES_SUFF, sFiles).commit();
			prefs.edit().putString(sPrefId, ocrInfo.getId()).commit();

			ocrInfo.setState(OcrContentManager.OcrState.Installed);

			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Installs by file type. A pbtext file becomes the database named by the text file name. A
	 * pbaudio folder is copied recursively into the phrasebook audio directory under the audio
	 * file name. Every type gets its size recorded under the text file name plus the type plus
	 * "size". The version, the Installed state and the helper's installed list are updated only
	 * when the loop ends without a stop.
	 */
	private boolean installPhraseBook(File downloadingFolder, PhraseBookInfo pbInfo) throws IOException {
		String langTitle = pbInfo.getTitle(getResources());

		updateNotification(
				PhraseBookHelper.isFreeVersion() ? ENotifyProgress.Infinite : ENotifyProgress.Finite, 
				R.string.pb_installing, langTitle, false, true);

		SharedPreferences prefs = getSharedPreferences("PromtPhraseBookPref", Context.MODE_PRIVATE);

		for (PhraseBookInfo.FileInfo fileInfo : pbInfo.getFiles()) {
			if (fileInfo.getFileType().equalsIgnoreCase("pbtext")) {
				copyDataBase(pbInfo.getTextFileName(), downloadingFolder.getAbsolutePath()
						.concat(File.separator).concat(fileInfo.getFileName()));
			} else if (fileInfo.getFileType().equalsIgnoreCase("pbaudio")) {
				File srcFolder = new File(downloadingFolder.getAbsolutePath()
						.concat(File.separator).concat(fileInfo.getFileName()));
				File trgFolder = new File(PhraseBookHelper.getAudioDirectory(this)
						.concat(File.separator).concat(pbInfo.getAudioFileName()));
				// Reset because the audio copy reuses the progress fields for entry counts, and
				// updateProgress compares against this value.
				currentPercent = 0;
				copyAudioContent(srcFolder, trgFolder);
			}
			// Example key: a text file name enru with type pbaudio gives enrupbaudiosize.
			prefs.edit().putFloat(pbInfo.getTextFileName()
					.concat(fileInfo.getFileType()).concat("size"), fileInfo.getFileSize()).commit();

			if (stopInstalling.get()) {
				return false;
			}
		}

		prefs.edit().putString(pbInfo.getTextFileName()
				+ "ver", pbInfo.getVersion()).commit();

		pbInfo.setState(PhraseBookInfo.PhraseBookState.Installed);

		PhraseBookHelper.updateInstalledPhrasebooks();
		
		return true;
	}

	/**
	 * While the pack is updating, returns false unless its first OCR part has updates. Otherwise
	 * it loads the server OCR list if none is loaded yet. It then downloads and installs each
	 * entry whose id matches the pack's first OCR id, ignoring case, and that is not yet
	 * installed. It returns true only if at least one entry was downloaded and every downloaded
	 * entry was installed.
	 */
	private boolean old_startDownloadOcr1(LanguagePackInfo langPack)
			throws IOException, InterruptedException {
		//if updating -> has updates
		if ((langPack.getState() == ILanguagePack.EContentState.Updating)
				&& (langPack.getOcr1State() != ILanguagePack.EContentState.HasUpdates)) {
			return false;
		}

		File downloadingFolder = new File(Const.getFolderDownload(this, 4));

		String langId = langPack.getOcr1Id();

		if (OcrContentManager.getServerOcrData() == null) {
			//проверить на сервере наличие пакетов OCR
			OcrContentManager.checkForNewOcrData(
					this, LanguagePackHelper.getContentUrl(), null);
		}

		int all = 0;
		int succedes = 0;

		for (OcrLanguageData ocrInfo : OcrContentManager.getServerOcrData()) {
			//если указан ii_code (там где Source)
			//загружаем и инсталируем только OCR в Source
			if (langId.equalsIgnoreCase(ocrInfo.getId())) {
				if ((ocrInfo != null)
						&& (ocrInfo.getState() != OcrContentManager.OcrState.Installed)) {
					//если прошёл download
					if (downloadOcr(downloadingFolder, ocrInfo)) {
						all++;
						//устанавливаем
						if (installOcr(downloadingFolder, ocrInfo)) {
							succedes++;
						}
					}
				}
			}
		}

		if (all > 0) {
			PMTUtils.deleteDirectory(downloadingFolder);
			if (all == succedes) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Same steps as old_startDownloadOcr1, using the pack's second OCR id and state.
	 */
	private boolean old_startDownloadOcr2(LanguagePackInfo langPack)
			throws IOException, InterruptedException {
		//if updating -> has updates
		if ((langPack.getState() == ILanguagePack.EContentState.Updating)
				&& (langPack.getOcr2State() != ILanguagePack.EContentState.HasUpdates)) {
			return false;
		}

		File downloadingFolder = new File(Const.getFolderDownload(this, 4));

		String langId = langPack.getOcr2Id();

		if (OcrContentManager.getServerOcrData() == null) {
			//проверить на сервере наличие пакетов OCR
			OcrContentManager.checkForNewOcrData(
					this, LanguagePackHelper.getContentUrl(), null);
		}

		int all = 0;
		int succedes = 0;

		for (OcrLanguageData ocrInfo : OcrContentManager.getServerOcrData()) {
			//если указан ii_code (там где Source)
			//загружаем и инсталируем только OCR в Source
			if (langId.equalsIgnoreCase(ocrInfo.getId())) {
				if ((ocrInfo != null)
						&& (ocrInfo.getState() != OcrContentManager.OcrState.Installed)) {
					//если прошёл download
					if (downloadOcr(downloadingFolder, ocrInfo)) {
						all++;
						//устанавливаем
						if (installOcr(downloadingFolder, ocrInfo)) {
							succedes++;
						}
					}
				}
			}
		}

		if (all > 0) {
			PMTUtils.deleteDirectory(downloadingFolder);
			if (all == succedes) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Handles one request: it resolves the pack, decides which parts to run, runs them, posts a
	 * finish notification, and then reports to LanguagePackHelper.finishInstalling. A null intent,
	 * a missing position or an unknown pack returns early, with no notification and no report.
	 */
	private void start(Intent intent, int startId) {
		notify = null;
		// notifyId is fixed per request from startId, and the finish notification later moves it
		// to notifyId + 1.
		notifyId = NOTIFY_BASE_ID + startId;

		if (intent == null) {
			return;
		}

		currentPos = intent.getIntExtra(EXTRA_POS, -1);
		if (currentPos == -1) {
			return;
		}

		LanguagePackInfo langPack = LanguagePackHelper.getLanguagePack(currentPos);
		if (langPack == null) {
			return;
		}

		boolean isStarted = false;
		boolean isFail = false;

		if (intent.getBooleanExtra(EXTRA_LOAD_DETAILS, false)) {
			Log.d(TAG, "EXTRA_LOAD_DETAILS");
			//получаем с сервера данные об установленных языковых парах и возможных обновлениях
			try {
				LanguagePackHelper.loadDetailsLangPack(this, false, false, false);
			} catch (Exception ex) {
				Log.e(TAG, "loadDetailsLangPack()", ex);
			}
		}

		ETask task = langPack.getTask();

		// инициализация состояния частей пакета
		// 1 - dirs
		boolean isSelectedDirs = langPack.isSelectedDirs();

		EContentState dirsState = EContentState.None;
		if (isSelectedDirs) {
			dirsState = langPack.getDirsState();
		}

		// 2 - phrasebooks
		boolean isSelectedPhrasebooks = langPack.isSelectedPhrasebooks();
		EContentState phrasebooksState = EContentState.None;
		if (isSelectedPhrasebooks) {
			phrasebooksState = langPack.getPhrasebookState();
		}

		// 3 - dictionary
		boolean isSelectedDictionary = langPack.isSelectedDictionary();
		EContentState dictionaryState = EContentState.None;
		if (isSelectedDictionary) {
			dictionaryState = langPack.getDictionaryState();
		}

		// 4 - ocr1
		boolean isSelectedOcr1 = langPack.isSelectedOcr1();
		EContentState ocr1State = EContentState.None;
		if (isSelectedOcr1) {
			ocr1State = langPack.getOcr1State();
		}

		// 5 - ocr2
		boolean isSelectedOcr2 = langPack.isSelectedOcr2();
		EContentState ocr2State = EContentState.None;

		if (isSelectedOcr2) {
			ocr2State = langPack.getOcr2State();
		}

		// ----------------------------------------------------------------
		// можно начинать установку/обновление
		// проверяем кого устанавливать
		boolean doDirs = false;
		if (isSelectedDirs && dirsState != EContentState.None) {
			doDirs = true;
		}

		boolean doPhrasebooks = false;
		boolean doDictionaries = false;
		boolean doOcr1 = false;
		boolean doOcr2 = false;

		// A single-part task turns on only its own part. With All, every selected part is turned
		// on, and doDirs then depends on the selection alone, without the state check above.
		if (task != ETask.All) {
			//доустанавливаем или обновляем
			doPhrasebooks = (task == ETask.Phrasebooks);
			doDictionaries = (task == ETask.Dictionaries);
			doOcr1 = (task == ETask.Ocr1);
			doOcr2 = (task == ETask.Ocr2);
		}
		else {
			doPhrasebooks = isSelectedPhrasebooks;
			doDictionaries = isSelectedDictionary;
			doOcr1 = isSelectedOcr1;
			doOcr2 = isSelectedOcr2;
			doDirs = isSelectedDirs;
		}

		// For a single-part task, notifications show the part's name instead of the pack title.
		String langTitle = langPack.getTitle();
		if (task == ETask.Phrasebooks) {
			langTitle = getString(R.string.details_phrasebooks);
		}
		else if (task == ETask.Dictionaries) {
			langTitle = getString(R.string.details_dictionary);
		}
		else if (task == ETask.Ocr1) {
			langTitle = getString(R.string.details_ocr);
		}
		else if (task == ETask.Ocr2) {
			langTitle = getString(R.string.details_ocr);
		}

		try {
			// г) устанавливаем состояние помощника - выполнение действия
			LanguagePackHelper.setHelperState(EHelperState.RunAction);
			// Cases fall through. All runs directions first, then continues into phrasebooks,
			// dictionary, OCR 1 and OCR 2, while a single-part task enters at its own case and
			// breaks after it. Example: All with only the dictionary selected passes the other
			// parts through their do flags and installs the dictionary. A break taken on a stop
			// leaves the whole switch.
			switch (task) {
				case Dirs:
					if (stopInstalling.get()) {
						// ничего не делаем
						break;
					}

					isTicker = true;
					if (startDownloadDirs(langPack)) {
						langPack.setDirsState(EContentState.Installed);
						isStarted = true;
					}
					break;
				case All:
					if (stopInstalling.get()) {
						// ничего не делаем
						break;
					}

					isTicker = true;
					// Only the directions part sets isStarted, which finishInstalling receives.
					if (doDirs && startDownloadDirs(langPack)) {
						langPack.setDirsState(EContentState.Installed);
						isStarted = true;
					}

				case Phrasebooks:
					if (stopInstalling.get()) {
						// ничего не делаем
						break;
					}

					isTicker = true;
					if (doPhrasebooks && startDownloadPhrasebooks(langPack)) {
						langPack.setPhrasebookState(EContentState.Installed);
						langPack.setNewPhrasebook(false);
					}

					// нет смысла проскакивать дальше ...
					if (task == ETask.Phrasebooks) break;

				case Dictionaries:
					if (stopInstalling.get()) {
						// ничего не делаем
						break;
					}

					isTicker = true;
					if (doDictionaries && startDownloadDictionary(langPack)) {
						langPack.setDictionaryState(EContentState.Installed);
						langPack.setNewDictionary(false);
					}

					// нет смысла проскакивать дальше ...
					if (task == ETask.Dictionaries) break;

				case Ocr1:
					if (stopInstalling.get()) {
						// ничего не делаем
						break;
					}

					isTicker = true;
					if (doOcr1 && startDownloadOcr1(langPack)) {
						langPack.setOcr1State(EContentState.Installed);
						langPack.setNewOcr1(false);
						LanguagePackHelper.updateOcrState(langPack.getOcr1Id(), EContentState.Installed);
					}

					// нет смысла проскакивать дальше ...
					if (task == ETask.Ocr1) break;

				case Ocr2:
					if (stopInstalling.get()) {
						// ничего не делаем
						break;
					}

					isTicker = true;
					if (doOcr2 && startDownloadOcr2(langPack)) {
						langPack.setOcr2State(EContentState.Installed);
						langPack.setNewOcr2(false);
						LanguagePackHelper.updateOcrState(langPack.getOcr2Id(), EContentState.Installed);
					}


					// нет смысла проскакивать дальше ...
					if (task == ETask.Ocr2) break;
			}

			// A stop counts as a failure and posts no finish notification; stopForeground(true) in
			// onHandleIntent then removes the canceling notification.
			if (stopInstalling.get()) {
				// ничего не делаем
				isFail = true;
			}
			else {
				// ----------------------------------------------------------------------------------
				// уведомляем о том, что все гладко прошло.
				notify = null;
				// Dropping the builder and moving to notifyId + 1 makes updateNotification build a
				// fresh, non-ongoing notification without startForeground, so it stays after
				// stopForeground(true) removes the job's foreground notification.
				notifyId++;
				updateNotification(ENotifyProgress.None, R.string.content_succes_install, langTitle, true, false);
			}

		}
		catch (Exception ex) {
			// Any exception in a part skips all later parts and posts a failure notification,
			// using the same fresh builder and next id.
			isFail = true;
			Log.e(TAG, "start()", ex);

			notify = null;
			notifyId++;
			updateNotification(ENotifyProgress.None, R.string.content_fail_install, langTitle, true, false);
		}
		finally {
			// h) устанавливаем состояние помощника - нет выполнения
			LanguagePackHelper.setHelperState(EHelperState.None);
		}

		//сообщаем что установка закончена
		LanguagePackHelper.finishInstalling(this, currentPos, isFail, isStarted);
	}

	/**
	 * During an update, the dictionary is skipped unless it has updates. The download folder is
	 * deleted after an install attempt whatever its result, but stays in place when the download
	 * returns false.
	 */
	private boolean startDownloadDictionary(LanguagePackInfo langPack)
			throws InAppBillingException, IOException, InterruptedException, TimeoutException, SAXException {

		if ((langPack.getState() == EContentState.Updating)
				&& langPack.getDictionaryState() != EContentState.HasUpdates) {
			return false;
		}

		File downloadingFolder = new File(Const.getFolderDownload(this, 3));

		if (downloadDictionary(downloadingFolder, langPack)) {
			boolean installed = OfflineDictionaryController.install(this, downloadingFolder, langPack);

			PMTUtils.deleteDirectory(downloadingFolder);

			return installed;
		}

		return false;
	}

	/**
	 * Downloads each direction in turn and stops at the first failed download; during an update,
	 * directions without updates count as done. Installing starts only when the count equals the
	 * number of directions. Example: with three directions where the second fails, the count is 1,
	 * so nothing is installed, yet the folder is still deleted. The result reflects what
	 * LanguagePackHelper.startInstalling returned.
	 */
	private boolean startDownloadDirs(LanguagePackInfo langPack) throws IOException, InterruptedException {
		boolean isStarted = false;

		File downloadingFolder = new File(Const.getFolderDownload(this, 1));

		int all = 0;

		for (OfflineDirectionInfo dirInfo : langPack.getOfflineDirs()) {
			boolean doUpdate = true;
			if (langPack.getDirsState() == EContentState.Updating) {
				doUpdate = dirInfo.hasUpdates();
			}

			if (doUpdate) {
				//если прошёл download
				if (downloadOfflineDirection(downloadingFolder, dirInfo)) {
					all++;
				}
				else {
					break;
				}
			}
			else {
				all++;
			}
		}

		if (all == langPack.getOfflineDirs().size()) {
			//устанавливаем
			updateNotification(ENotifyProgress.Infinite, R.string.content_installing, langPack.getTitle(), false, true);

			if (LanguagePackHelper.startInstalling(this, downloadingFolder, langPack)) {
				isStarted = true;
			}
		}

		if (all > 0) {
			PMTUtils.deleteDirectory(downloadingFolder);
		}

		return isStarted;
	}

	/**
	 * Same steps as startDownloadDirs, except that the update test reads the pack's overall state
	 * instead of its directions' state.
	 */
	private boolean startDownloadLangPacks(LanguagePackInfo langPack)
			throws IOException, InterruptedException {
		boolean isStarted = false;

		File downloadingFolder = new File(Const.getFolderDownload(this, 1));

		int all = 0;

		for (OfflineDirectionInfo dirInfo : langPack.getOfflineDirs()) {
			boolean doUpdate = true;
			if (langPack.getState() == EContentState.Updating) {
				doUpdate = dirInfo.hasUpdates();
			}

			if (doUpdate) {
				//если прошёл download
				if (downloadOfflineDirection(downloadingFolder, dirInfo)) {
					all++;
				}
				else {
					break;
				}
			} else {
				all++;
			}
		}

		if (all == langPack.getOfflineDirs().size()) {
			//устанавливаем
			updateNotification(ENotifyProgress.Infinite, R.string.content_installing, langPack.getTitle(), false, true);

			if (LanguagePackHelper.startInstalling(this, downloadingFolder, langPack)) {
				isStarted = true;
			}
		}

		if (all > 0) {
			PMTUtils.deleteDirectory(downloadingFolder);
		}

		return isStarted;
	}

	/**
	 * Like old_startDownloadOcr1, but takes the OCR data from the pack's own offline directions.
	 * Each direction's OCR id is matched against the pack's first OCR id, ignoring case. The
	 * server list is still loaded first when absent. The return value follows the same rule: true
	 * only if at least one download happened and every downloaded entry was installed.
	 */
	private boolean startDownloadOcr1(LanguagePackInfo langPack)
			throws IOException, InterruptedException {
		//if updating -> has updates
		if ((langPack.getState() == EContentState.Updating)
				&& (langPack.getOcr1State() != EContentState.HasUpdates)) {
			return false;
		}

		File downloadingFolder = new File(Const.getFolderDownload(this, 4));

		String langId = langPack.getOcr1Id();

		if (OcrContentManager.getServerOcrData() == null) {
			//проверить на сервере наличие пакетов OCR
			OcrContentManager.checkForNewOcrData(
					this, LanguagePackHelper.getContentUrl(), null);
		}

		OcrContentManager.getServerOcrData();

		OcrLanguageData ocrLangPack;

		int all = 0;
		int succedes = 0;

		//загружаем и устанавливаем OCR направлений, если ii_code совпадает с Ocr1
		for (OfflineDirectionInfo dirInfo : langPack.getOfflineDirs()) {
			if ((dirInfo.getOcrData() != null)
					&& (langId.equalsIgnoreCase(dirInfo.getOcrData().getId()))) {

				ocrLangPack = dirInfo.getOcrData();

				if ((ocrLangPack != null)
						&& (ocrLangPack.getState() != OcrContentManager.OcrState.Installed)) {
					//если прошёл download
					if (downloadOcr(downloadingFolder, ocrLangPack)) {
						all++;
						//устанавливаем
						if (installOcr(downloadingFolder, ocrLangPack)) {
							succedes++;
						}
					}
				}
			}
		}

		if (all > 0) {
			PMTUtils.deleteDirectory(downloadingFolder);
			if (all == succedes) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Same steps as startDownloadOcr1, using the pack's second OCR id and state.
	 */
	private boolean startDownloadOcr2(LanguagePackInfo langPack)
			throws IOException, InterruptedException {
		//if updating -> has updates
		if ((langPack.getState() == EContentState.Updating)
				&& (langPack.getOcr2State() != EContentState.HasUpdates)) {
			return false;
		}

		File downloadingFolder = new File(Const.getFolderDownload(this, 4));

		String langId = langPack.getOcr2Id();

		if (OcrContentManager.getServerOcrData() == null) {
			//проверить на сервере наличие пакетов OCR
			OcrContentManager.checkForNewOcrData(
					this, LanguagePackHelper.getContentUrl(), null);
		}

		OcrContentManager.getServerOcrData();

		OcrLanguageData ocrLangPack;

		int all = 0;
		int succedes = 0;

		//загружаем и устанавливаем OCR направлений, если ii_code совпадает с Ocr2
		for (OfflineDirectionInfo dirInfo : langPack.getOfflineDirs()) {
			if ((dirInfo.getOcrData() != null)
					&& (langId.equalsIgnoreCase(dirInfo.getOcrData().getId()))) {

				ocrLangPack = dirInfo.getOcrData();

				if ((ocrLangPack != null)
						&& (ocrLangPack.getState() != OcrContentManager.OcrState.Installed)) {
					//если прошёл download
					if (downloadOcr(downloadingFolder, ocrLangPack)) {
						all++;
						//устанавливаем
						if (installOcr(downloadingFolder, ocrLangPack)) {
							succedes++;
						}
					}
				}
			}
		}

		if (all > 0) {
			PMTUtils.deleteDirectory(downloadingFolder);
			if (all == succedes) {
				return true;
			}
		}

		return false;
	}




	/**
	 * Downloads and installs the phrasebook of each offline direction whose phrasebook is not yet
	 * installed. It returns true only if at least one was downloaded and every downloaded one was
	 * installed, so a pack whose phrasebooks are all installed already returns false.
	 */
	private boolean startDownloadPhrasebooks(LanguagePackInfo langPack)
			throws IOException, InterruptedException {
		//if updating -> has updates
		if ((langPack.getState() == EContentState.Updating)
				&& (langPack.getPhrasebookState() != EContentState.HasUpdates)) {
			return false;
		}

		File downloadingFolder = new File(Const.getFolderDownload(this, 2));

		int all = 0;
		int success = 0;

		for (OfflineDirectionInfo dirInfo : langPack.getOfflineDirs()) {
			PhraseBookInfo pbInfo = dirInfo.getPhraseBook();
			if ((pbInfo != null)
					&& (pbInfo.getState() != PhraseBookInfo.PhraseBookState.Installed)) {
				//если прошёл download
				if (downloadPhraseBook(downloadingFolder, pbInfo)) {
					all++;
					//устанавливаем
					if (installPhraseBook(downloadingFolder, pbInfo)) {
						success++;
					}
				}
			}
		}

		if (all > 0) {
			PMTUtils.deleteDirectory(downloadingFolder);
			if (all == success) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Makes one HTTP attempt with 30-second connect and read timeouts. When the file already
	 * exists, a Range header asks for the remainder from its length; for example, a 1000-byte
	 * partial file sends bytes=1000-.
	 */
	private void tryToDownloadFile(String url, File fileName) throws IOException {
		HttpURLConnection connection = null;
		BufferedInputStream input = null;
		BufferedOutputStream output = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			connection.setRequestProperty("Connection", "close");

			// download will be continued
			if (fileName.exists()) {
				connection.setRequestProperty("Range", "bytes=" + fileName.length() + "-");
			}
			// Download zip file and track progress
			byte buffer[] = new byte[4096];
			int count;
			// 416: the range starts at the end, the file is complete already. A 200 answer holds
			// the whole file, so it replaces the partial one; only a 206 part is appended.
			int responseCode = connection.getResponseCode();
			if (responseCode == 416) {
				return;
			}
			if (responseCode != 200 && responseCode != 206) {
				throw new FileNotFoundException("Invalid HTTP response " + responseCode);
			}
			input = new BufferedInputStream(connection.getInputStream());
			output = new BufferedOutputStream(new FileOutputStream(fileName, responseCode == 206), buffer.length);

			// Each chunk adds to currentProgress and may advance the bar; a stop leaves the bytes
			// written so far in the file.
			while ((count = input.read(buffer)) != -1) {
				if (stopInstalling.get()) {
					break;
				}
				output.write(buffer, 0, count);
				currentProgress += count;
				updateProgress();
			}
			input.close();

		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			// The output is flushed and closed in finally, so bytes written before an exception
			// stay on disk and the next attempt resumes after them.
			if (output != null) {
				output.flush();
				output.close();
			}
		}
	}

	/**
	 * Extracts each zip into the folder that holds it and then deletes the zip. A null or empty
	 * list returns false, and so does a stop between zips.
	 */
	private boolean unpackFiles(String langTitle, int warningMessage, List<File> zipFiles) throws IOException {
		if (null == zipFiles) {
			return false;
		}

		if (zipFiles.isEmpty()) {
			return false;
		}

		updateNotification(ENotifyProgress.Infinite, warningMessage, langTitle, false, true);

		for (File zipFile : zipFiles) {
			PMTUtils.unZip(zipFile, zipFile.getParent());
			zipFile.delete();
			if (stopInstalling.get()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Caches the title and text for progress queries, creates the builder on first use, then
	 * redraws the notification. The builder opens ContentActivity with the pack position and
	 * content URL, and FLAG_CANCEL_CURRENT replaces any earlier pending intent so these extras are
	 * current. If isOngoing is set when the builder is created, the service moves to the
	 * foreground under notifyId. Exceptions are printed and swallowed, so a notification failure
	 * does not stop an install.
	 */
	private synchronized void updateNotification(ENotifyProgress notificationProgress, int messId, String title,
									boolean isTicker, boolean isOngoing) {
		try {
			currentTitle = title;
			currentContentText = getString(messId);

			if (notify == null) {
				Intent notificationIntent = new Intent(this, ContentActivity.class);
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				notificationIntent.putExtra(EXTRA_POS, currentPos);
				notificationIntent.putExtra(EXTRA_URL, LanguagePackHelper.getContentUrl());
				NotificationCompat.Builder builder = NotificationBuilderFactory.createBuilder(this);
				builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.statusbaricon));
				builder.setSmallIcon(R.drawable.statusbaricon);
				builder.setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent,
						PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
				notify = builder;
				if (isOngoing) {
					startForeground(notifyId, this.notify.build());
				}
			}

			notify.setContentTitle((CharSequence) title);
			notify.setContentText((CharSequence) currentContentText);
			notify.setTicker(isTicker ? currentContentText : null);

			if (notificationProgress == ENotifyProgress.None) {
				//finish
				notify.setSmallIcon(R.drawable.statusbaricon);
				notify.setOngoing(false);
				notify.setAutoCancel(true);
				notify.setProgress(0, 0, false);
			}
			else {
				notify.setSmallIcon(R.drawable.statusbaricon);
				notify.setOngoing(true);
				notify.setAutoCancel(false);
				if (notificationProgress == ENotifyProgress.Infinite) {
					notify.setProgress(0, 0, true);
				}
				else if (notificationProgress == ENotifyProgress.Finite) {
					notify.setProgress(100, 0, false);
				}
			}

			// A change of status tells the UI with percent -1, meaning the broadcast carries new
			// text but no percent.
			if (!TextUtils.isEmpty(currentContentText)) {
				Intent intentProgress = new Intent(ACTION_PROGRESS);
				intentProgress.putExtra(EXTRA_POS, currentPos);
				intentProgress.putExtra(EXTRA_PERCENT, -1);
				intentProgress.putExtra(EXTRA_TEXT, currentContentText);
				sendBroadcast(intentProgress);
			}

			notificationManager.notify(notifyId, notify.build());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Raises the shown percent by 5 whenever it has not passed the real percent, capped at 100, so
	 * each call moves at most one step. Example: 120 of 1000 bytes gives 12, so a shown 10 becomes
	 * 15, and later calls do nothing until real progress reaches 15. Each step redraws the
	 * notification with the download icon and broadcasts the new percent.
	 */
	private synchronized void updateProgress() {
		int percent = (int) (currentProgress * 100 / maxProgress);
		if (currentPercent <= percent) {
			currentPercent += 5;
			if (currentPercent > 100) {
				currentPercent = 100;
			}

			if (notify != null) {
				notify.setProgress(100, currentPercent, false);
				notify.setContentText((CharSequence) (currentContentText + " " + String.valueOf(currentPercent) + "%"));
				notify.setSmallIcon(android.R.drawable.stat_sys_download);
				notificationManager.notify(notifyId, notify.build());
			}
			
			// сообщаем о прогрессе в UI
			Intent intent = new Intent(ACTION_PROGRESS);
			intent.putExtra(EXTRA_POS, currentPos);
			intent.putExtra(EXTRA_PERCENT, currentPercent);
			intent.putExtra(EXTRA_TEXT, currentContentText);
			sendBroadcast(intent);
		}
	}
	
	@Override
	public File getDatabasePath(String dbName) {
		// Routes database paths through DataLocationManager; copyDataBase relies on this to place
		// phrasebook text.
		return DataLocationManager.getDatabasePath(this, dbName);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The flag is cleared first, so a stop sent earlier does not cancel this request;
		// stopForeground(true) afterwards removes the job's ongoing notification.
		stopInstalling.set(false);
		start(intent, counter);
        stopForeground(true);
		counter += 2;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// Tells the system not to restart the service after killing it unless new start intents
		// are pending.
		return START_NOT_STICKY;
	}
}
