package com.talsafen.promtservicelib.favoritelogs;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * The favourites log of cloud synchronisation: a file "FavoriteLog" in the app's files. While it
 * exists, the local favourites are the account's list and Synchronize sends them to replace the
 * cloud copy. It is deleted on sign-in and sign-out (the local list then has to be merged with the
 * account's list, not replace it) and created again after a synchronisation or when the
 * favourites were rewritten locally.
 */
public class FavoriteLog {

	private static final String TAG = "FavoriteLog";
	private static final String FILE_NAME = "FavoriteLog";

	private final Context appContext;

	public FavoriteLog(Context context) {
		appContext = context.getApplicationContext();
	}

	private static File getFile(Context context) {
		return new File(context.getFilesDir(), FILE_NAME);
	}

	public void fileDeleted(Context context) {
		File file = getFile(context);
		if (file.exists() && !file.delete())
			Log.d(TAG, "cannot delete " + file);
	}

	public void fileCreated(Context context) {
		File file = getFile(context);
		try {
			if (!file.exists())
				file.createNewFile();
		} catch (IOException e) {
			Log.d(TAG, "cannot create " + file + ": " + e);
		}
	}

	public boolean isFileExists() {
		return getFile(appContext).exists();
	}
}
