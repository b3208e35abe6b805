package com.talsafen.promtservicelib;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Where the app keeps its large data (offline directions, phrase books and their sound, ...):
 * in the device memory or on a removable card. The choice is stored, and moving between the two
 * copies the whole data folder.
 * <ul>
 * <li>LocationInternal: the private folder "app_data" of the app (Context.getDir("data")).</li>
 * <li>LocationExternal: the app's folder on the card, ".../Android/data/&lt;package&gt;/files"
 * (PMTUtils.getExternalFilesDir2); "" while no card is mounted.</li>
 * </ul>
 */
public class DataLocationManager {

	public enum DataLocation {
		LocationInternal,
		LocationExternal
	}

	/**
	 * Told about a move started by dialogChangeLocation, on the UI thread.
	 */
	public interface IChangeLocationCB {
		/**
		 * Called when the user has agreed, before anything is copied. Returning false gives up
		 * the move (onAfterChangeLocation(false) follows).
		 */
		boolean onBeforeChangeLocation();

		/**
		 * Called when the move has ended. On success the new location is already stored, so
		 * getDataLocation and getDataLocationPath give the new place.
		 */
		void onAfterChangeLocation(boolean success);
	}

	private static final String PREFS_NAME = "DataLocationManager";
	private static final String PREF_DATA_LOCATION = "DATA_LOCATION";
	private static final String INTERNAL_FOLDER = "data";
	private static final String DATABASES_FOLDER = "databases";

	private static volatile boolean inProcess = false;

	public static DataLocation getDataLocation(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		try {
			return DataLocation.valueOf(prefs.getString(PREF_DATA_LOCATION, DataLocation.LocationInternal.name()));
		} catch (IllegalArgumentException e) {
			return DataLocation.LocationInternal;
		}
	}

	private static void setDataLocation(Context context, DataLocation location) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		prefs.edit().putString(PREF_DATA_LOCATION, location.name()).commit();
	}

	/**
	 * The folder of the stored location.
	 */
	public static String getDataLocationPath(Context context) {
		return getDataLocationPath(context, getDataLocation(context));
	}

	public static String getDataLocationPath(Context context, DataLocation location) {
		if (location == DataLocation.LocationExternal) {
			String path = PMTUtils.getExternalFilesDir2(context);
			return path != null ? path : "";
		}
		return context.getDir(INTERNAL_FOLDER, Context.MODE_PRIVATE).getAbsolutePath();
	}

	public static boolean isExternalSDCardExist(Context context) {
		return PMTUtils.getExternalFilesDir2(context) != null;
	}

	/**
	 * A database file of the app inside the data location (folder "databases", created when
	 * missing), so it moves with the rest of the data.
	 */
	public static File getDatabasePath(Context context, String name) {
		File dir = new File(getDataLocationPath(context), DATABASES_FOLDER);
		dir.mkdirs();
		return new File(dir, name);
	}

	/**
	 * True while a move started by dialogChangeLocation is copying.
	 */
	public static boolean isInProcess() {
		return inProcess;
	}

	/**
	 * Asks whether to move the data to newLocation. On yes, callback.onBeforeChangeLocation()
	 * is asked, then the data folder is copied there with a progress box, the new location is
	 * stored, the old folder is deleted, and callback.onAfterChangeLocation(success) is told. A
	 * failed copy deletes what was copied and keeps the old location. dismissListener is called
	 * once the question is declined or the move has ended.
	 */
	public static void dialogChangeLocation(final Context context, final DataLocation newLocation,
											final IChangeLocationCB callback,
											final DialogInterface.OnDismissListener dismissListener) {
		final boolean[] started = { false };
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(newLocation == DataLocation.LocationExternal
				? R.string.data_location_move_external : R.string.data_location_move_internal);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				started[0] = true;
				changeLocation(context, newLocation, callback, dismissListener);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// After yes the move calls the listener when it ends.
				if (!started[0] && dismissListener != null)
					dismissListener.onDismiss(dialog);
			}
		});
		dialog.show();
	}

	private static void changeLocation(final Context context, final DataLocation newLocation,
									   final IChangeLocationCB callback,
									   final DialogInterface.OnDismissListener dismissListener) {
		if (callback != null && !callback.onBeforeChangeLocation()) {
			callback.onAfterChangeLocation(false);
			if (dismissListener != null)
				dismissListener.onDismiss(null);
			return;
		}

		final File from = new File(getDataLocationPath(context));
		final File to = new File(getDataLocationPath(context, newLocation));

		final ProgressDialog progress = new ProgressDialog(context);
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress.setMessage(context.getString(R.string.data_location_moving));
		progress.setCancelable(false);
		progress.setMax(countFiles(from));
		progress.setOnDismissListener(dismissListener);
		progress.show();

		inProcess = true;
		new AsyncTask<Void, Integer, Boolean>() {
			private int copied = 0;

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					if (to.getPath().length() == 0)
						throw new IOException("No folder for " + newLocation);
					copyFolder(from, to);
				} catch (IOException e) {
					e.printStackTrace();
					PMTUtils.deleteDirectory(to);
					return false;
				}
				setDataLocation(context, newLocation);
				PMTUtils.deleteDirectory(from);
				return true;
			}

			private void copyFolder(File src, File dst) throws IOException {
				if (!dst.isDirectory() && !dst.mkdirs())
					throw new IOException("Can not create " + dst);
				File[] files = src.listFiles();
				if (files == null)
					return;
				for (File file : files) {
					File target = new File(dst, file.getName());
					if (file.isDirectory()) {
						copyFolder(file, target);
					} else {
						InputStream in = new FileInputStream(file);
						try {
							OutputStream out = new FileOutputStream(target);
							try {
								PMTUtils.copyStream(in, out);
							} finally {
								out.close();
							}
						} finally {
							in.close();
						}
						publishProgress(++copied);
					}
				}
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				progress.setProgress(values[0]);
			}

			@Override
			protected void onPostExecute(Boolean success) {
				inProcess = false;
				if (!success)
					Toast.makeText(context, R.string.data_location_move_failed, Toast.LENGTH_LONG).show();
				if (callback != null)
					callback.onAfterChangeLocation(success);
				Dialogs.closeProgress(progress);
			}
		}.execute();
	}

	private static int countFiles(File dir) {
		int count = 0;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files)
				count += file.isDirectory() ? countFiles(file) : 1;
		}
		return count;
	}
}
