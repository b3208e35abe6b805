package com.talsafen.promtservicelib;

import java.util.ArrayList;

/**
 * The installed files of an offline dictionary: what is there, what a set of directions still
 * needs, and what removing a direction frees.
 */
public interface IOfflineDictionaryInstallation {

	/**
	 * A file of the dictionary package. Sizes are in bytes: size unpacked, zippedSize as
	 * downloaded.
	 */
	class FileInfo {
		public String fileName;
		public int size;
		public int zippedSize;

		public FileInfo(String fileName, int size, int zippedSize) {
			this.fileName = fileName;
			this.size = size;
			this.zippedSize = zippedSize;
		}
	}

	/**
	 * A direction of the dictionary, as a pair of Slid ids, and whether its files are all there.
	 */
	class DirectionInfo {
		public int srcLid;
		public int tgtLid;
		public boolean installed;

		public DirectionInfo(int srcLid, int tgtLid, boolean installed) {
			this.srcLid = srcLid;
			this.tgtLid = tgtLid;
			this.installed = installed;
		}
	}

	void close();

	/**
	 * The parsed config.xml, or null for an installation that has none.
	 */
	OfflineDictionary2Config getConfig() throws Exception;

	/**
	 * True when no direction is installed.
	 */
	boolean isEmpty() throws Exception;

	String getURL() throws Exception;

	String getVersion() throws Exception;

	String getDate() throws Exception;

	boolean isValid();

	ArrayList<FileInfo> getFilesToInstall(ArrayList<PMTUtils.Direction> directions) throws Exception;

	ArrayList<FileInfo> getFilesToDelete(PMTUtils.Direction direction) throws Exception;

	/**
	 * Bytes taken by the installed files.
	 */
	long getSize() throws Exception;

	ArrayList<DirectionInfo> getDirections() throws Exception;

	boolean hasAllDirectionsInstalled() throws Exception;
}
