/*
 * Reads an XML manifest for an offline dictionary package and answers lookups about the files it
 * lists. The manifest holds a version, a date, a base URL and a list of File entries, each typed
 * as a language, direction or dictionary database. Download fetches the manifest over HTTP and
 * hands the stream to the constructor. The constructor runs the inner pull parser, which writes
 * straight into this instance's version, date, url and fileInfoList fields. Each lookup method
 * then scans fileInfoList in manifest order, and getFiles combines them to gather what a set of
 * translation directions needs.
 */
package com.talsafen.promtservicelib;

import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class OfflineDictionary2Config {
	private static final String TAG_ROOT = "OfflineDictionary";
	private static final String TAG_VERSION = "Version";
	private static final String TAG_DATE = "Date";
	private static final String TAG_BASE_URL = "BaseURL";
	
	private static final String TAG_FILE = "File";
	private static final String TAG_NAME = "Name";
	private static final String TAG_SIZE = "Size";
	private static final String TAG_ZIPPED = "Zipped";
	private static final String TAG_TYPE = "Type";
	
	private static final String TAG_LANG = "Lang";
	private static final String TAG_LANG_SRC = "LangSrc";
	private static final String TAG_LANG_TGT = "LangTgt";
	
	private static final String FILE_TYPE_LANGUAGE = "LANGUAGE";
	private static final String FILE_TYPE_DIRECTION = "DIRECTION";
	private static final String FILE_TYPE_DICTIONARY = "DICTIONARY";
	
	/**
	 * Adds a type and language ids to the shared file record: lid is read for language databases,
	 * srcLid and tgtLid for direction databases, and unset ids stay 0.
	 */
	public static class FileInfo extends IOfflineDictionaryInstallation.FileInfo {
		enum FileType {
			UNDEFINED,
			DICTIONARY_DATABASE,
			LANGUAGE_DATABASE,
			DIRECTION_DATABASE
		}
		
		public FileType fileType;
		public int lid;
		
		public int srcLid;
		
		public int tgtLid;

		public FileInfo(FileInfo fi) {
			super(fi.fileName, fi.size, fi.zippedSize);
			
			this.fileType = fi.fileType;
			this.lid = fi.lid;
			this.srcLid = fi.srcLid;
			this.tgtLid = fi.tgtLid;
		}

		/**
		 * Entries whose Type tag is missing or unrecognised keep UNDEFINED and are not returned by
		 * any lookup method below.
		 */
		public FileInfo() {
			super("", 0, 0);
			
			this.fileType = FileType.UNDEFINED;
			this.lid = 0;
			this.srcLid = 0;
			this.tgtLid = 0;
		}
	}

	/**
	 * Non-static so readData and readFileNode can assign the outer fields directly; the outer
	 * fileInfoList must exist before parse is called.
	 */
	private class ConfigXMLParser {
		private ConfigXMLParser() {}

		public void parse(InputStream inStream) throws IOException, XmlPullParserException {
			XmlPullParser parser = Xml.newPullParser();
			// With namespaces off, tags are matched by their plain names; the null encoding lets
			// the parser detect it, and nextTag positions on the root start tag that readData
			// requires.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(inStream, null);
			parser.nextTag();
			readData(parser);
		}
		
		/**
		 * Must start on a START_TAG and consumes the whole element by counting depth; for
		 * <A><B/></A>, B's start gives 2, B's end 1 and A's end 0, leaving the parser on A's
		 * END_TAG so the caller's loop continues with the next sibling.
		 */
		private void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				throw new IllegalStateException();
			int depth = 1;
			
			while (depth != 0) {
				switch (parser.next()) {
				case XmlPullParser.END_TAG:
					depth--;
					break;

				case XmlPullParser.START_TAG:
					depth++;
					break;
				}
			}
		}
		
		/**
		 * Strips Unicode space characters and Java whitespace from both ends, e.g. " 12\n" gives
		 * begin 1 and end 3, so "12"; an empty or all-blank string returns "".
		 */
		private String trimSpaces(String str) {
			int begin = -1;
			int end = -1;
			
			int i = 0;
			while (i < str.length()) {
				if (!Character.isSpaceChar(str.charAt(i)) && !Character.isWhitespace(str.charAt(i))) {
					if (begin == -1) 
						begin = i;
					end = i + 1;
				}
				i++;
			}
			if (begin != -1)
				return str.substring(begin, end);
			else
				return "";
		}
		
		/**
		 * Called on a start tag; text content is trimmed and the parser advanced to the end tag,
		 * while an empty element like <Date/> yields END_TAG at once and returns "" with the
		 * parser already on the end tag.
		 */
		private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
			String result = "";
			
			if (parser.next() == XmlPullParser.TEXT) {
				result = trimSpaces(parser.getText());
				parser.nextTag();
			}
			return result;
		}
		
		/**
		 * Each branch leaves the parser on its child's END_TAG, so the loop stops only at the
		 * root's end tag; a repeated Version, Date or BaseURL tag overwrites the earlier value.
		 */
		private void readData(XmlPullParser parser) throws IOException, XmlPullParserException {
			parser.require(XmlPullParser.START_TAG, null, TAG_ROOT);
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) 
					continue;
				String tagName = parser.getName();
				if ( tagName.equals(TAG_VERSION) )
					version = readText(parser);
				else if ( tagName.equals(TAG_DATE) )
					date = readText(parser);
				else if ( tagName.equals(TAG_BASE_URL) )
					url = readText(parser);
				else if ( tagName.equals(TAG_FILE) )
					readFileNode(parser);
				else 
					skip(parser);
			}
		}

		/**
		 * Builds one entry per File element and appends it once its end tag is reached;
		 * non-numeric or empty Size or Zipped text throws NumberFormatException, which the
		 * constructor reports as an invalid file.
		 */
		private void readFileNode(XmlPullParser parser) throws IOException, XmlPullParserException {
			FileInfo fi = new FileInfo();

			parser.require(XmlPullParser.START_TAG, null, TAG_FILE);
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG)
					continue;
				String tagName = parser.getName();
				
				if (tagName.equals(TAG_NAME)) {
					fi.fileName = readText(parser);
				} else if (tagName.equals(TAG_SIZE)) {
					fi.size = Integer.valueOf(readText(parser));
				} else if (tagName.equals(TAG_ZIPPED)) {
					fi.zippedSize = Integer.valueOf(readText(parser));
				} else if (tagName.equals(TAG_TYPE)) {
					String fileType = readText(parser);
					
					if (fileType.equals(FILE_TYPE_LANGUAGE))
						fi.fileType = FileInfo.FileType.LANGUAGE_DATABASE;
					else if (fileType.equals(FILE_TYPE_DIRECTION))
						fi.fileType = FileInfo.FileType.DIRECTION_DATABASE;
					else if (fileType.equals(FILE_TYPE_DICTIONARY))
						fi.fileType = FileInfo.FileType.DICTIONARY_DATABASE;
					
				} else if (tagName.equals(TAG_LANG)) {
					// Language names become numeric ids through PMTUtils.getLangCode, the same
					// mapping later lookups compare against.
					fi.lid = PMTUtils.getLangCode(readText(parser));

				} else if (tagName.equals(TAG_LANG_SRC)) {
					fi.srcLid = PMTUtils.getLangCode(readText(parser));

				} else if (tagName.equals(TAG_LANG_TGT)) {
					fi.tgtLid = PMTUtils.getLangCode(readText(parser));

				} else {
					skip(parser);
				}
			}
			fileInfoList.add(fi);
		}
	}
	
	/**
	 * Start as "" and keep that value when the manifest lacks the matching tag.
	 */
	private String version;
	private String date;
	private String url;
	
	private ArrayList<FileInfo> fileInfoList;

	/**
	 * Uses 10-second connect and read timeouts; the manifest is fully parsed before returning, so
	 * the finally block can close the stream and disconnect on success or failure.
	 */
	static public OfflineDictionary2Config Download(URL url) throws Exception {
		InputStream initialConfigStream = null;
		HttpURLConnection urlConnection = null;
		
		try {
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(10000);
			urlConnection.setReadTimeout(10000);
			urlConnection.setRequestProperty("Connection", "close"); 
			initialConfigStream = new BufferedInputStream(urlConnection.getInputStream());
			return new OfflineDictionary2Config(initialConfigStream);
		} finally {
			if (initialConfigStream != null)
				initialConfigStream.close();
			if (urlConnection != null)
				urlConnection.disconnect();
		}
	}
	
	/**
	 * The fields are created before parsing because the parser writes into them; every parse
	 * failure, including I/O and number errors, is rethrown as "Invalid XML file.".
	 */
	public OfflineDictionary2Config(InputStream inStream) throws Exception {
		version = new String("");
		date = new String("");
		url = new String("");
		
		fileInfoList = new ArrayList<FileInfo>();
		
		try {
			ConfigXMLParser parser = new ConfigXMLParser();
			parser.parse(inStream);
		} catch (Exception e) {
			throw new Exception("Invalid XML file.");
		}
	}
	
	/**
	 * Returns the first dictionary entry, or null when the manifest lists none.
	 */
	public OfflineDictionary2Config.FileInfo getDictDBInfo() {
		for (FileInfo fi : fileInfoList)
			if (fi.fileType == FileInfo.FileType.DICTIONARY_DATABASE)
				return fi;
		return null;
	}		
	
	public String getVersion() {
		return version;
	}
	
	public String getDate() {
		return date;
	}
	
	public String getURL() {
		return url;
	}

	public ArrayList<FileInfo> listLanguageDBInfo() {
		ArrayList<FileInfo> dbList = new ArrayList<FileInfo>();
		for (FileInfo fi : fileInfoList)
			if (fi.fileType == FileInfo.FileType.LANGUAGE_DATABASE)
				dbList.add(fi);
		return dbList;
	}
	
	/**
	 * Returns the first language entry with the given id, or null.
	 */
	public FileInfo getLanguageDBInfo(int lid) {
		for (FileInfo fi : fileInfoList)
			if (fi.fileType == FileInfo.FileType.LANGUAGE_DATABASE && fi.lid == lid)
				return fi;
		return null;
	}
	
	public ArrayList<FileInfo> listDirectionDBInfo() {
		ArrayList<FileInfo> dbList = new ArrayList<FileInfo>();
		for (FileInfo fi : fileInfoList)
			if (fi.fileType == FileInfo.FileType.DIRECTION_DATABASE)
				dbList.add(fi);
		return dbList;
	}
	
	/**
	 * Directions are ordered, so en to de and de to en are matched as separate entries.
	 */
	public FileInfo getDirectionDBInfo(int srcLid, int tgtLid) {
		for (FileInfo fi : fileInfoList)
			if (fi.fileType == FileInfo.FileType.DIRECTION_DATABASE && fi.srcLid == srcLid && fi.tgtLid == tgtLid)
				return fi;
		return null;
	}
	
	/**
	 * Keys files by name so a language shared by several directions is listed once; en to de plus
	 * en to fr give three language files and two direction files, five entries, with the
	 * dictionary entry appended to make six. Map iteration decides the order of all but the last
	 * entry.
	 */
	public ArrayList<FileInfo> getFiles(ArrayList<PMTUtils.Direction> directions) {
		HashMap<String, FileInfo> files = new HashMap<String, FileInfo>();
	    for (PMTUtils.Direction dir : directions) {
	    	FileInfo fi = getLanguageDBInfo(dir.srcLid);
	    	if (fi != null)
	    		files.put(fi.fileName, fi);
	    	
	    	fi = getLanguageDBInfo(dir.tgtLid);
	    	if (fi != null)
	    		files.put(fi.fileName, fi);
	    	
	    	fi = getDirectionDBInfo(dir.srcLid, dir.tgtLid);
	    	if (fi != null)
	    		files.put(fi.fileName, fi);
	    }
	    
	    ArrayList<FileInfo> filesList = new ArrayList<FileInfo>();
	    for (FileInfo fi : files.values()) 
	    	filesList.add(fi);
	    
	    // Added after deduplication, so it appears even for an empty direction list, and is null
	    // if the manifest has no dictionary entry.
	    filesList.add(getDictDBInfo());
	    
		return filesList;
	}
}
