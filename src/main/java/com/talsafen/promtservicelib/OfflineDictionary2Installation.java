/*
 * Tracks which files of an offline dictionary package are present in a local directory and opens
 * them as read-only SQLite databases. getConfig reads config.xml from that directory on first use
 * and caches it in mConfig. Each lookup wraps a manifest entry in a fresh FileInfo whose installed
 * flag comes from checking that the file exists on disk. Opened databases are cached by file name
 * until close(), which also drops the manifest so the next call rereads it. When filter is set,
 * getDirections limits itself to the directions listed in the app's resources.
 */
package com.talsafen.promtservicelib;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class OfflineDictionary2Installation implements IOfflineDictionaryInstallation  {
	
	/**
	 * Manifest entry plus an installed flag that is set when the object is built and not refreshed
	 * afterwards.
	 */
	public static class FileInfo extends OfflineDictionary2Config.FileInfo {
		public boolean installed;

		FileInfo(OfflineDictionary2Config.FileInfo fi) {
			super(fi);
			installed = false;
		}
		
		FileInfo() {
			installed = false;
		}
	}
	
	OfflineDictionary2Config mConfig;
	File mDirectory;
	Context mContext;
	boolean mFilter;
	/**
	 * Holds only databases that passed checkBinding, keyed by file name; close() closes and clears
	 * them.
	 */
	HashMap<String, SQLiteDatabase> databases = new HashMap<String, SQLiteDatabase>();
	
	public OfflineDictionary2Installation(File dir, Context context, boolean filter) {
		mDirectory = dir;
		mContext = context;
		mFilter = filter;
	}
	
	/**
	 * A cached handle is returned first; a missing file gives null, and a database failing the
	 * binding check returns null without being cached, so a later call opens it again.
	 */
	private SQLiteDatabase getDatabase(String fileName) {
		SQLiteDatabase db = databases.get(fileName);
		if (db != null) return db;
		
		File file = new File(mDirectory + "//" + fileName);
		if (!file.exists()) return null;
		db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
		if (db != null && !checkBinding(db, file.getName())) return null;
		if (db != null) databases.put(fileName, db);
		return db;
	}
	
	/**
	 * Builds a new copy on every call, so installed reflects the disk at the moment of the lookup.
	 */
	private FileInfo getFileInfo(OfflineDictionary2Config.FileInfo fileInfo) {
		FileInfo result = new FileInfo(fileInfo);
		result.installed = new File(mDirectory + "//" + result.fileName).exists();
		return result;
	}

	@Override
	public void close() {
		for (SQLiteDatabase db : databases.values()) 
			db.close();
		databases.clear();
		mConfig = null;
	}

	@Override
	public OfflineDictionary2Config getConfig() throws Exception {
		if (mConfig == null) {
			InputStream inStream = null;
			try {
				File f = new File(mDirectory.getPath() + "/config.xml");
		        inStream = new FileInputStream(f);
		        mConfig = new OfflineDictionary2Config(inStream);
		    } catch (Exception e) {
		        throw new Exception("Invalid file format: config.xml");
		    } finally {
		    	if (inStream != null)
		    		inStream.close();
		    }
		}
		return mConfig;
	}

	@Override
	public String getDate() throws Exception {
		return getConfig().getDate();
	}

	/**
	 * Null when the manifest has no dictionary entry, the file is absent, or the binding check
	 * fails.
	 */
	public SQLiteDatabase getDictDB() throws Exception {
		FileInfo fi = getDictDBInfo();
		if (fi != null && fi.installed)
			return getDatabase(fi.fileName);
		else
			return null;
	}

	public FileInfo getDictDBInfo() throws Exception {
		OfflineDictionary2Config.FileInfo fi = getConfig().getDictDBInfo();
		if (fi == null) return null;
		return getFileInfo(fi);
	}

	public SQLiteDatabase getDirectionDB(int srcLid, int tgtLid) throws Exception {
		FileInfo fi = getDirectionDBInfo(srcLid, tgtLid);
		if (fi != null && fi.installed)
			return getDatabase(fi.fileName);
		else
			return null;
	}

	public FileInfo getDirectionDBInfo(int srcLid, int tgtLid) throws Exception {
		OfflineDictionary2Config.FileInfo fi = getConfig().getDirectionDBInfo(srcLid, tgtLid);
		if (fi == null) return null;
		return getFileInfo(fi);
	}

	@Override
	public ArrayList<DirectionInfo> getDirections() throws Exception {
	    ArrayList<DirectionInfo> directionsList = new ArrayList<DirectionInfo>();
	    try {
        if (mFilter) {
			String[] directions = mContext.getResources().getStringArray(R.array.dir_internal);
			for (String dir : directions) {
			    String srcLang = dir.substring(0, dir.indexOf("_"));
			    String dstLang = dir.substring(dir.indexOf("_") + 1);
		        for (OfflineDictionary2Installation.FileInfo fi : listDirectionDBInfo()) {
		        	if ( PMTUtils.getLangCode(srcLang) == fi.srcLid && PMTUtils.getLangCode(dstLang) == fi.tgtLid) {
			    	    DirectionInfo dirInfo = new IOfflineDictionaryInstallation.DirectionInfo(fi.srcLid, fi.tgtLid, fi.installed);
	    	            directionsList.add(dirInfo);
	    	            break;
		    	    }
		        }
			}
	        return directionsList;
        }
        } catch (Exception ex) {
        	ex.printStackTrace();
        	directionsList.clear();
        }

	    for (OfflineDictionary2Installation.FileInfo fi : listDirectionDBInfo()) {
    	    DirectionInfo dirInfo = new IOfflineDictionaryInstallation.DirectionInfo(fi.srcLid, fi.tgtLid, fi.installed);
            directionsList.add(dirInfo);
	    }
	    return directionsList;
	}

	@Override
	public ArrayList<IOfflineDictionaryInstallation.FileInfo> getFilesToDelete(PMTUtils.Direction direction) throws Exception {
		boolean unusedSrc = true;
		boolean unusedTgt = true;
		IOfflineDictionaryInstallation.FileInfo directionDBInfo = getDirectionDBInfo(direction.srcLid, direction.tgtLid);
		for (OfflineDictionary2Installation.FileInfo tmpfi : listDirectionDBInfo()) {
			if (tmpfi.installed && !tmpfi.fileName.equals(directionDBInfo.fileName)) {
				if (tmpfi.srcLid == direction.srcLid || tmpfi.tgtLid == direction.srcLid)
					unusedSrc = false;
				if (tmpfi.srcLid == direction.tgtLid || tmpfi.tgtLid == direction.tgtLid)
					unusedTgt = false;
				if (!unusedSrc && !unusedTgt) break;
			} 
		}
		
		ArrayList<IOfflineDictionaryInstallation.FileInfo> filesList = new ArrayList<IOfflineDictionaryInstallation.FileInfo>();
		filesList.add(directionDBInfo);
		if (unusedSrc)
			filesList.add(getLanguageDBInfo(direction.srcLid));
		if (unusedTgt)
			filesList.add(getLanguageDBInfo(direction.tgtLid));
		return filesList;
	}

	@Override
	public ArrayList<IOfflineDictionaryInstallation.FileInfo> getFilesToInstall(ArrayList<PMTUtils.Direction> directions) throws Exception {
		HashMap<String, IOfflineDictionaryInstallation.FileInfo> files = new HashMap<String, IOfflineDictionaryInstallation.FileInfo>();
	    for (PMTUtils.Direction dir : directions) {
	    	FileInfo fi = getLanguageDBInfo(dir.srcLid);
	    	if( !fi.installed ) files.put(fi.fileName, fi);
	    	
	    	fi = getLanguageDBInfo(dir.tgtLid);
	    	if( !fi.installed ) files.put(fi.fileName, fi);
	    	
	    	fi = getDirectionDBInfo(dir.srcLid, dir.tgtLid);
	    	if( !fi.installed ) files.put(fi.fileName, fi);
	    }
	    
	    ArrayList<IOfflineDictionaryInstallation.FileInfo> filesList = new ArrayList<IOfflineDictionaryInstallation.FileInfo>();
	    for (IOfflineDictionaryInstallation.FileInfo fi : files.values())
	    	filesList.add(fi);
	    
	    filesList.add(getDictDBInfo());
	    
		return filesList;
	}

	public SQLiteDatabase getLanguageDB(int lid) throws Exception {
		FileInfo fi = getLanguageDBInfo(lid);
		if (fi != null && fi.installed)
			return getDatabase(fi.fileName);
		else
			return null;
	}

	public FileInfo getLanguageDBInfo(int lid) throws Exception {
		OfflineDictionary2Config.FileInfo fi = getConfig().getLanguageDBInfo(lid);
		if (fi == null) return null;
		return getFileInfo(fi);
	}

	@Override
	public long getSize() throws Exception {
		// FIXME: хорошо бы закэшировать это 
		long size = 0;
		for (FileInfo fi : listDirectionDBInfo()) 
			if (fi.installed) size += fi.size;
		for (FileInfo fi : listLanguageDBInfo()) 
			if (fi.installed) size += fi.size;
		size += getDictDBInfo().size;
		return size;
	}

	@Override
	public String getURL() throws Exception {
		return getConfig().getURL();
	}

	@Override
	public String getVersion() throws Exception {
		return getConfig().getVersion();
	}
	
	@Override
	public boolean hasAllDirectionsInstalled() throws Exception {
		boolean result = true;
	    for (DirectionInfo di : getDirections()) 
	    	result = result && di.installed;
	    return result;
	}

	@Override
	public boolean isEmpty() throws Exception {
		boolean result = true;
	    for (DirectionInfo di : getDirections()) 
	    	result = result && !di.installed;
	    return result;
	}

	@Override
	public boolean isValid() {
		boolean valid = false;
		try {
			getConfig();
			valid = true;
		} catch (Exception e) {
		}
		return valid;
	}

	/**
	 * Keeps manifest order, with installed checked for each entry at call time.
	 */
	public ArrayList<FileInfo> listDirectionDBInfo() throws Exception {
		ArrayList<FileInfo> dbList = new ArrayList<FileInfo>();
		for (OfflineDictionary2Config.FileInfo fi : getConfig().listDirectionDBInfo())
			dbList.add(getFileInfo(fi));
		return dbList;
	}

	public ArrayList<FileInfo> listLanguageDBInfo() throws Exception {
		ArrayList<FileInfo> dbList = new ArrayList<FileInfo>();
		for (OfflineDictionary2Config.FileInfo fi : getConfig().listLanguageDBInfo())
			dbList.add(getFileInfo(fi));
		return dbList;
	}
	
	/**
	 * Reads the OPTIONS row named BINDING; a missing row makes the database invalid, otherwise its
	 * value column must equal what PMTUtils derives from a fixed phrase ending in the file's name
	 * and from mContext.
	 */
	private boolean checkBinding(SQLiteDatabase db, String fileName) {
		boolean valid = false;
		String query = "SELECT OPTIONS.name, OPTIONS.value FROM OPTIONS WHERE OPTIONS.name = 'BINDING';";
		Cursor c = db.rawQuery(query, new String[] {});
		c.moveToFirst();
        if (c.isAfterLast()) {
        	valid = false;
        } else {
        	valid = PMTUtils.obfuscate("This is offline dictionary file " + fileName, mContext).equals(c.getString(1));
        } 
        return valid;
	}
}
