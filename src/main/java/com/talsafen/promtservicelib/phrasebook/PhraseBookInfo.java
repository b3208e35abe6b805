package com.talsafen.promtservicelib.phrasebook;

import android.content.res.Resources;
import android.content.res.TypedArray;

import com.talsafen.promtservicelib.R;
import com.talsafen.promtservicelib.Slid;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Description of a phrase book, offered by the content server or installed. Two descriptions are
 * equal when they are for the same language pair, whatever their versions.
 *
 * A server description gets its files from the phrase book's config.xml (PhraseBookConfigHandler);
 * an installed one is rebuilt by PhraseBookHelper from the phrase-book preferences and the
 * installed database.
 */
public class PhraseBookInfo implements Serializable {

	public enum PhraseBookState {
		NotInstalled,
		Installed,
		Installing,
		Updating,
		HasUpdate
	}

	/**
	 * One file of a phrase book: type "pbtext" is the SQLite database (the zip holds one file of
	 * this name), type "pbaudio" a folder of phrase audio (the zip holds a folder of this name).
	 */
	public static class FileInfo implements Serializable {
		private final String fileName;
		private final String fileUrl;
		private final String fileType;
		private final float fileSize;
		private final long zipFileSize;

		/**
		 * fileSize in MB, zipFileSize (the download) in bytes; fileUrl is absolute.
		 */
		FileInfo(String fileName, String fileUrl, String fileType, float fileSize, long zipFileSize) {
			this.fileName = fileName;
			this.fileUrl = fileUrl;
			this.fileType = fileType;
			this.fileSize = fileSize;
			this.zipFileSize = zipFileSize;
		}

		public String getFileName() {
			return fileName;
		}

		public String getFileUrl() {
			return fileUrl;
		}

		public String getFileType() {
			return fileType;
		}

		public float getFileSize() {
			return fileSize;
		}

		long getZipFileSize() {
			return zipFileSize;
		}
	}

	private final String source;
	private final String target;
	private String version;
	private final String url;
	private String textFileName;
	private List<FileInfo> files = null;
	private PhraseBookState state = PhraseBookState.NotInstalled;

	/**
	 * source and target are RFC prefixes ("en", "ru"); url is the absolute base URL of the phrase
	 * book on the content server (its config.xml and zips lie under it). The database is named
	 * pb_&lt;source&gt;_&lt;target&gt;.db unless the config names another.
	 */
	public PhraseBookInfo(String source, String target, String version, String url) {
		this.source = source;
		this.target = target;
		this.version = version != null ? version : "";
		this.url = url;
		this.textFileName = String.format("pb_%s_%s.db", source, target).toLowerCase(Locale.US);
	}

	public String getSource() {
		return source;
	}

	public String getTarget() {
		return target;
	}

	public String getVersion() {
		return version;
	}

	void setVersion(String version) {
		this.version = version;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Name of the installed database; also the prefix of the phrase book's preference keys.
	 */
	public String getTextFileName() {
		return textFileName;
	}

	void setTextFileName(String textFileName) {
		this.textFileName = textFileName;
	}

	/**
	 * Name of the audio folder under PhraseBookHelper.getAudioDirectory: the database name
	 * without its extension.
	 */
	public String getAudioFileName() {
		int dot = textFileName.lastIndexOf('.');
		return dot > 0 ? textFileName.substring(0, dot) : textFileName;
	}

	/**
	 * Null until the files are known.
	 */
	public List<FileInfo> getFiles() {
		return files;
	}

	public void setFiles(List<FileInfo> files) {
		this.files = files != null ? new ArrayList<FileInfo>(files) : null;
	}

	/**
	 * Installed size of all files, in MB.
	 */
	public float getFileSize() {
		float size = 0;
		if (files != null) {
			for (FileInfo file : files)
				size += file.getFileSize();
		}
		return size;
	}

	/**
	 * Download size of all files, in bytes.
	 */
	public long getZipFileSize() {
		long size = 0;
		if (files != null) {
			for (FileInfo file : files)
				size += file.getZipFileSize();
		}
		return size;
	}

	public PhraseBookState getState() {
		return state;
	}

	public void setState(PhraseBookState state) {
		this.state = state;
	}

	/**
	 * "English – Russian": the language names of the app's Langs list, else of the locale.
	 */
	public String getTitle(Resources res) {
		return String.format(res.getString(R.string.pb_title_format), getLangName(res, source), getLangName(res, target));
	}

	static String getLangName(Resources res, String rfcPrefix) {
		Slid slid = Slid.FromRFCPrefix(rfcPrefix);
		try {
			TypedArray langs = res.obtainTypedArray(R.array.Langs);
			try {
				for (int i = 0; i < langs.length(); i++) {
					int id = langs.getResourceId(i, 0);
					if (id == 0)
						continue;
					String[] lang = res.getStringArray(id);
					if (Integer.parseInt(lang[0]) == slid.Id())
						return lang[1];
				}
			} finally {
				langs.recycle();
			}
		} catch (Exception e) {
		}
		if (slid.Locale() != null && slid != Slid.Unknown)
			return slid.Locale().getDisplayLanguage();
		return rfcPrefix;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof PhraseBookInfo))
			return false;
		PhraseBookInfo other = (PhraseBookInfo) o;
		return toString().equalsIgnoreCase(other.toString());
	}

	@Override
	public int hashCode() {
		return toString().toLowerCase(Locale.US).hashCode();
	}

	/**
	 * "src-tgt", the same key as OfflineDirectionInfo.toString().
	 */
	@Override
	public String toString() {
		return source + "-" + target;
	}
}
