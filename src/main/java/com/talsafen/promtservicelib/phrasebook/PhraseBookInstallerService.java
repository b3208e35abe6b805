/*
 * Installs the phrase books waiting in PhraseBookHelper's installing queue, handling one Intent at
 * a time on the IntentService worker thread. The book content comes from one of three places: the
 * bundled asset zip, a zip tree already in the cache directory, or per-book zip files downloaded
 * over HTTP with resume and retry and then unzipped. Text databases and audio folders are then
 * copied into place, and their sizes and version are saved in shared preferences. A stop broadcast
 * sets a shared flag that every copy and download loop checks. Files, directories and preference
 * keys created for the book in progress are kept so a stopped run can be rolled back. Progress
 * goes to a notification, or to UPDATE_ACTION broadcasts when SEND_PROGRESS is set, and an
 * ACTION_INSTALLED broadcast ends every completed run.
 */
package com.talsafen.promtservicelib.phrasebook;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.talsafen.promtservicelib.DataLocationManager;
import com.talsafen.promtservicelib.NotificationBuilderFactory;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.R;
import com.talsafen.push.PromtPush;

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

public class PhraseBookInstallerService extends IntentService {
	
	/**
	 * When true, progress goes out as UPDATE_ACTION broadcasts carrying the percent under
	 * UPDATE_EXTRA, and both the notifications and the stop toast are suppressed.
	 */
	public static boolean SEND_PROGRESS;
	public static final String UPDATE_ACTION = "com.talsafen.promtservicelib.phrasebook.PhraseBookInstallerService.update";
	public static final String UPDATE_EXTRA = "percent";
	
	private SharedPreferences prefs;
	/**
	 * Holds Files (databases, newly created directories) and Strings (preference keys); it is
	 * cleared before each book starts, so a rollback undoes only the last book whose install
	 * began.
	 */
	private List<Object> installedElements;
	/**
	 * Set by the receiver on the main thread and read on the worker thread; onHandleIntent
	 * replaces it at the start of each run, so a stop from an earlier run does not carry over.
	 */
	private AtomicBoolean stopInstalling = new AtomicBoolean(false);
	private File downloadDirectory;
	private boolean isTicker;
	/**
	 * Progress notifications use this id plus one; the id drops back to this value for the final
	 * success notification once the progress one is cancelled.
	 */
	private static final int NOTIFY_BASE_ID = 1000;
	private int notifyId;
	private NotificationCompat.Builder notify = null;
	private NotificationManager notificationManager;
	private String currentContentText;
	/**
	 * Progress units: currentPercent counts work done out of maxPercent (bytes while downloading,
	 * directory entries while copying audio), and currentProgress is the next 10 percent threshold
	 * to report.
	 */
	private long maxPercent;
	private long currentPercent;
	private int currentProgress;

	public static final String EXTRA_INSTALLED = "EXTRA_INSTALLED";
	public static final String EXTRA_LOCAL_INSTALL = "EXTRA_LOCAL_INSTALL";
	public static final String EXTRA_USER_INSTALL = "EXTRA_USER_INSTALL";
	public static final String ACTION_INSTALLED = PhraseBookInstallerService.class.getName() + ".ACTION_INSTALLED";
	public static final String ACTION_STOP = PhraseBookInstallerService.class.getName() + ".ACTION_STOP";


	public PhraseBookInstallerService() {
		this("PhraseBookInstallerService");
	}

	public PhraseBookInstallerService(String name) {
		super(name);
	}
	
	/**
	 * Routes database paths through DataLocationManager, so copyDataBase writes the text database
	 * to the location that class chooses.
	 */
	@Override
	public File getDatabasePath(String name) {
	    return DataLocationManager.getDatabasePath(this, name);
	}
	
	
	/**
	 * Copies a file or directory tree recursively, recording only directories it creates itself.
	 * Each directory level resets maxPercent to its own entry count, so the bar follows the most
	 * recently entered directory; with 4 entries, each copied entry adds 25%. A stop breaks out at
	 * once and can leave a partly written file.
	 */
	private void copyAudioContent(File fromDirectory, File toDirectory) throws IOException {
		if (fromDirectory.isDirectory()) {
			if (!toDirectory.exists()) {
				toDirectory.mkdirs();
				installedElements.add(toDirectory);
			}
			String[] fromLst = fromDirectory.list();
			// An empty directory sets maxPercent to 0, but the loop body never runs, so
			// updateProgress is not called with a zero divisor here.
			maxPercent = fromLst.length;
			currentPercent = 0;
			for (String path : fromLst) {
				copyAudioContent(new File(fromDirectory, path), new File(toDirectory, path));
				currentPercent+=1;
				updateProgress();
				if (stopInstalling.get()){
					break;
				}						
			}
			return;
		}
		
		InputStream input = new FileInputStream(fromDirectory);
		OutputStream output = new FileOutputStream(toDirectory);
		
		try {
			byte[] buffer = new byte[1024];
			int length;
			try {
				while ((length = input.read(buffer)) > 0) {
					output.write(buffer, 0, length);
					if (stopInstalling.get()){
						break;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		} finally {
			input.close();			
			output.flush();
			output.close();
		}
	}
	/**
	 * Copies the unpacked text database to getDatabasePath(databaseName) in 1 KB chunks, creating
	 * the parent folder first.
	 */
	private void copyDataBase(String databaseName, String databasePath)
			throws IOException {
		// Open local db as the input stream
		InputStream myInput = new FileInputStream(databasePath);
		OutputStream myOutput = null;
		try {
			// Open the empty db as the output stream
			File dbPath = getDatabasePath(databaseName);
			try {
				File dbDir = new File(dbPath.getParent());
				if (!dbDir.exists()) {
					dbDir.mkdirs();
				}
			} catch (Exception e) {
			}

			myOutput = new FileOutputStream(dbPath);
			// transfer bytes from the inputfile to the outputfile
			byte[] buffer = new byte[1024];
			int length;
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
				if (stopInstalling.get()){
					break;
				}
			}
			// Recorded even after a stop break, so a rollback deletes a partly written database.
			installedElements.add(dbPath);
			myOutput.flush();
		} finally {
			// Close the streams
			if (myOutput != null)
				myOutput.close();
			myInput.close();
		}
	}

	/**
	 * Retries until success or a stop, waiting 5 s after an unknown host and 1 s after any other
	 * error. A partial file left by a failed attempt is resumed by tryToDownloadFile through a
	 * Range request.
	 */
	private void downloadFile(String url, File file)
			throws InterruptedException {
		for (;;) {
			if (stopInstalling.get())
				break;
			try {
				tryToDownloadFile(url, file);
				break;
			} catch (UnknownHostException ex) {
				Thread.sleep(5000);
			} catch (FileNotFoundException ex) {
				// No such file on the server, or the file can't be written: trying again won't help.
				break;
			} catch (Exception e) {
				Thread.sleep(1000);
			}
		}
	}
	
	/**
	 * Deletes everything beneath the directory depth-first, leaving the directory itself in place.
	 */
	private void emptyDirectory(File directory){
		for (File file : directory.listFiles()) {
			if (file.isDirectory()){
				emptyDirectory(file);
				file.delete();
			} else {
				file.delete();
			}
		}
	}
	
	/**
	 * Downloads every zip of one book into the cache directory, then unzips each one there. Any
	 * exception or a stop returns false.
	 */
	private boolean downloadPhraseBook(PhraseBookInfo pbInfo) {

		try {
			// isTicker is true only for the first notification of a run, so only that one shows
			// ticker text.
			updateNotification(ENotifyProgress.Infinite, R.string.pb_downloading, pbInfo.getTitle(getResources()),isTicker,true);
			isTicker = false;
			List<File> downloadedFiles = new ArrayList<File>();
			currentPercent = 0;
			currentProgress = 0;
			// The book's total zip size is the denominator, so bytes from all of its files add up
			// to one 0–100 bar.
			maxPercent = pbInfo.getZipFileSize();
			for (PhraseBookInfo.FileInfo info : pbInfo.getFiles()) {
				File file = new File(downloadDirectory, info.getFileName()
						+ ".zip");
				downloadFile(info.getFileUrl(), file);
				// A file that downloadFile gave up on is still listed and passed to unZip.
				downloadedFiles.add(file);
				if (stopInstalling.get())
					return false;
			}
			
			updateNotification(ENotifyProgress.Infinite, R.string.pb_unzipping, pbInfo.getTitle(getResources()),false,true);
			
			for (File zipFile : downloadedFiles) {
				PMTUtils.unZip(zipFile, downloadDirectory.getAbsolutePath());
				if (stopInstalling.get())
					return false;
			}
			return true;
		} catch (Exception ex) {

		}
		return false;
	}
	/**
	 * Unzips into the cache directory, then fills each queued book from the config.xml in its
	 * folder; source en and target de read <cache>/phrasebook/en-de/config.xml.
	 */
	private boolean extractPhraseBook(InputStream inputStream) {

		try {
			PMTUtils.unZip(inputStream, downloadDirectory.getAbsolutePath());

			for (PhraseBookInfo info : PhraseBookHelper
					.getInstallingPhraseBooks())
				PhraseBookHelper.parseConfig(String.format("%s/%s-%s/config.xml",
						downloadDirectory.getAbsolutePath(), info.getSource(), info.getTarget()),
						info);
			return true;
		} catch (Exception ex) {

		}
		return false;
	}
	private boolean extractPhraseBook(String fileName) {

		try {			
			InputStream inputStream = new FileInputStream(fileName);
			return extractPhraseBook(inputStream);
		} catch (Exception ex) {

		}
		return false;
	}
	/**
	 * Uses the phrasebook.zip packaged in the app's assets.
	 */
	private boolean extractPhraseBook() {

		try {			
			InputStream inputStream = getAssets().open("phrasebook.zip");
			return extractPhraseBook(inputStream);
		} catch (Exception ex) {

		}
		return false;
	}	
	private boolean installPhraseBook(PhraseBookInfo info) {
		return installPhraseBook(info,downloadDirectory.getAbsolutePath());
	}	
	/**
	 * For each file entry, pbtext is copied as the book's database and pbaudio as a folder under
	 * the audio directory; other types copy nothing. Every entry still saves its size under text
	 * file name + type + "size" (name X with pbtext gives Xpbtextsize), and the version goes under
	 * X + "ver". It returns true even after a stop, so the caller checks the flag separately.
	 */
	private boolean installPhraseBook(PhraseBookInfo info, String downloadDirectory) {

		// The free version shows an indeterminate bar; the others show a 0–100 bar.
		updateNotification(PhraseBookHelper.isFreeVersion() ? ENotifyProgress.Infinite : ENotifyProgress.Finite,
				R.string.pb_installing, info.getTitle(getResources()),false,true);
		

		try {
			for (PhraseBookInfo.FileInfo file : info.getFiles()) {

				if (file.getFileType().equalsIgnoreCase("pbtext")) {
					copyDataBase(info.getTextFileName(), downloadDirectory +"/"+file.getFileName());
				} else if (file.getFileType().equalsIgnoreCase("pbaudio")) {
					File fromDirectory = new File(downloadDirectory +"/" + file.getFileName());
					File toDirectory = new File(PhraseBookHelper.getAudioDirectory(PhraseBookInstallerService.this) + "/" + info.getAudioFileName());
					// Resets the reporting threshold so the audio copy reports from 0% again.
					currentProgress = 0;
					copyAudioContent(fromDirectory, toDirectory);
				}				
				String key = info.getTextFileName() + file.getFileType() + "size";
				prefs.edit().putFloat(key, file.getFileSize()).commit();
				installedElements.add(key);
				
				if (stopInstalling.get())
					break;
			}
			String key = info.getTextFileName() + "ver";
			prefs.edit().putString(key, info.getVersion()).commit();
			installedElements.add(key);
			return true;

		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;

	}

	/**
	 * Registered in onCreate and removed in onDestroy; it runs on the main thread and only raises
	 * the flag, which the worker loops poll.
	 */
	private BroadcastReceiver _stopInstallingReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			stopInstalling.set(true);
			PhraseBookHelper.setIsCorporateVersion(false);
			
			if (!SEND_PROGRESS)
				Toast.makeText(context, R.string.alert_stop_install_pb,
						Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		registerReceiver(_stopInstallingReceiver,new IntentFilter(ACTION_STOP));
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(_stopInstallingReceiver);
	}

	/**
	 * If a partial file exists, a Range header asks for the rest; a file of 40000 bytes sends
	 * "bytes=40000-". A 206 reply appends to the file, while a 200 reply means the whole file was
	 * sent and overwrites it. For a 404, HttpURLConnection.getInputStream throws
	 * FileNotFoundException, which downloadFile treats as final.
	 */
	private void tryToDownloadFile(String downloadUrl, File file)
			throws IOException {

		HttpURLConnection connection = null;
		int HTTP_OK = 200;
		BufferedOutputStream outputStream = null;
		try {
			final URL url = new URL(downloadUrl);
			connection = (HttpURLConnection) url.openConnection();

			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setRequestProperty("Connection", "close");

			// Resume a partial download
			if (file.exists()) {
				connection.setRequestProperty("Range",
						"bytes=" + (file.length()) + "-");
			}

			byte[] data = new byte[100000];
			InputStream inputStream = new BufferedInputStream(
					connection.getInputStream());
			int response = connection.getResponseCode();
			if (response != HTTP_OK && response != 206) {
				throw new IOException("Invalid HTTP response " + response);

			}

			outputStream = new BufferedOutputStream(new FileOutputStream(file,
					response == 206), data.length);

			int bytesRead = -1;

			while ((bytesRead = inputStream.read(data)) != -1) {
				outputStream.write(data, 0, bytesRead);
				// Each chunk adds its byte count toward the book-wide total set in
				// downloadPhraseBook.
				currentPercent+=bytesRead;
				updateProgress();
				if (stopInstalling.get())
					return;
			}

			inputStream.close();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			if (outputStream != null) {
				outputStream.flush();
				outputStream.close();
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Gets data from the incoming Intent
		try {
			
			stopInstalling = new AtomicBoolean(false);
			installedElements = new ArrayList<Object>();
			prefs = getSharedPreferences("PromtPhraseBookPref", Context.MODE_PRIVATE);
			notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			boolean localInstall = intent.getBooleanExtra(EXTRA_LOCAL_INSTALL, false);
			boolean userInstall = intent.getBooleanExtra(EXTRA_USER_INSTALL, false);
			downloadDirectory = new File(PMTUtils.getExternalCacheDir(getApplicationContext()) + "/phrasebook/");
			
			if (downloadDirectory == null)
				return;
			
			// A run that is not a user install starts from an empty cache directory; a user
			// install keeps what is already there.
			if (!userInstall)
			{
				if (downloadDirectory.exists()) {
					emptyDirectory(downloadDirectory);
				} else {
					downloadDirectory.mkdirs();
				}
			}
			
			isTicker = true;
			notify = null;
			notifyId = NOTIFY_BASE_ID + 1;
			
			if (!userInstall)
			{
				// A failed asset extraction counts as a stop, so every queued book becomes
				// NotInstalled.
				if (localInstall && !extractPhraseBook())
					stopInstalling.set(true);
			}			
			
			boolean installedAll = true;
			while (true) {
				// A book is peeked, processed and only then polled, so it stays at the head of the
				// queue while it is being installed.
				PhraseBookInfo info = PhraseBookHelper.getInstallingPhraseBooks().peek();
				if (info == null)
					break;
				if (!stopInstalling.get()) {
					
					installedElements.clear();
					
					boolean success = false;
					if (localInstall){
						success =  installPhraseBook(info,
							String.format("%s/%s-%s",
								downloadDirectory.getAbsolutePath(),
								info.getSource(),
								info.getTarget()));						
					} else {
						// A download install clears the cache after each book; a local install
						// clears it once after the loop, because the extracted tree holds every
						// book.
						success =  downloadPhraseBook(info) && installPhraseBook(info);
						emptyDirectory(downloadDirectory);						
					}						
					// A book is Installed only if it succeeded and no stop has been seen by now.
					info.setState((success && !stopInstalling.get()) ? PhraseBookInfo.PhraseBookState.Installed : PhraseBookInfo.PhraseBookState.NotInstalled);
					installedAll &= success;
					
				} else {
					info.setState(PhraseBookInfo.PhraseBookState.NotInstalled);
				}

				PhraseBookHelper.getInstallingPhraseBooks().poll();
			}

			if (localInstall){
				emptyDirectory(downloadDirectory);				
			}
			
			downloadDirectory.delete();
			// The progress notification is cancelled and the builder dropped, so the success
			// message is built fresh as a dismissible notification under the base id.
			notificationManager.cancel(notifyId);
			notifyId = NOTIFY_BASE_ID;
			notify = null;
			if (!stopInstalling.get()) {
				if (installedAll)
					updateNotification(ENotifyProgress.None, R.string.pb_succes_install, getString(R.string.phrase_book_title),true,false);				
			} else {
				// Roll back everything installed so far
				for (Object obj : installedElements) {
					if (obj instanceof File) {
						File file = (File) obj;
						if (file.isDirectory())
							emptyDirectory(file);
						file.delete();
					} else if (obj instanceof String) {
						prefs.edit().remove((String) obj).commit();
					}
				}
			}

			PhraseBookHelper.updateInstalledPhrasebooks();
			Intent broadcastIntent = new Intent(ACTION_INSTALLED);
			// True whenever the run was not stopped, even if a book failed; installedAll only
			// decides whether the success notification appears.
			broadcastIntent.putExtra(EXTRA_INSTALLED, !stopInstalling.get());
			sendBroadcast(broadcastIntent);

			PromtPush.registersChannels(getApplicationContext(), PhraseBookHelper.getPbPushChannels(getApplicationContext()));

			stopSelf();
			
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Refreshes the installed list again, so it is updated even when an exception cut the
			// run short.
			PhraseBookHelper.updateInstalledPhrasebooks();
		}
	}
	enum ENotifyProgress
	{
		None,
		Infinite,
		Finite
	}
		
	/**
	 * Does nothing when SEND_PROGRESS is set. The builder is created once per run and, when
	 * useForeground is set, that first build also puts the service in the foreground under
	 * notifyId. None gives a dismissible final look, Infinite an indeterminate bar, and Finite an
	 * empty 0–100 bar. Exceptions are swallowed.
	 */
	private void updateNotification(ENotifyProgress progress,int messageId, String title, boolean forTicker,boolean useForeground) {
		if (SEND_PROGRESS)
            return;

		try {
			currentContentText = getString(messageId);

			if (notify == null) {
				Intent app_intent = new Intent(this, PhraseBookActivity.class);
				app_intent.putExtra("extraNotify", true);
				app_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				notify = NotificationBuilderFactory.createBuilder(this);
				notify.setLargeIcon(BitmapFactory.decodeResource(getResources(),
						R.drawable.statusbaricon));
				notify.setContentIntent(PendingIntent.getActivity(this.getApplicationContext(),
						0, app_intent, PendingIntent.FLAG_IMMUTABLE));
				if (useForeground)
					startForeground(notifyId, notify.build());
			}

			notify.setContentTitle((CharSequence) title);
			notify.setContentText((CharSequence) currentContentText);
			notify.setTicker(forTicker ? currentContentText : null);

			if (progress == ENotifyProgress.None) {
				notify.setSmallIcon(R.drawable.statusbaricon);
				notify.setOngoing(false);
				notify.setAutoCancel(true);
			} else {
				notify.setSmallIcon(android.R.drawable.stat_sys_download);
				notify.setOngoing(true);
				notify.setAutoCancel(false);
			}
			if (progress == ENotifyProgress.Infinite) {
				notify.setProgress(0, 0, true);
			} else if (progress == ENotifyProgress.Finite) {
				notify.setProgress(100, 0, false);
			}
			notificationManager.notify(notifyId, notify.build());
		} catch (Exception ex) {
		}
	}
	/**
	 * Computes an integer percent and reports once it reaches currentProgress, which then rises by
	 * only 10. With maxPercent 2000, a jump to 500 reports 25 and sets the threshold to 10. The
	 * following calls each report until the threshold passes the percent.
	 */
	private void updateProgress() {		
		int percent = (int)(100*currentPercent/maxPercent);		
		
		// Report only in steps of 10 percent
		if (currentProgress <= percent){
			currentProgress+=10;
			// The percent can pass 100 when more bytes arrive than the stated zip size, so it is
			// capped.
			percent = percent > 100 ? 100 : percent;			
			if (SEND_PROGRESS)
			{				
				sendBroadcast(new Intent(UPDATE_ACTION).putExtra(UPDATE_EXTRA, percent));
			}
			else
			{
				if (notify != null) {
					notify.setProgress(100, percent , false);
					notify.setContentText((CharSequence) (currentContentText + " " + String.valueOf(percent) + "%"));
					notificationManager.notify(notifyId, notify.build());
				}
			}
		}		
	}
}
