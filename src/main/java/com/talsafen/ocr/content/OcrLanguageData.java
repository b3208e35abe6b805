package com.talsafen.ocr.content;

import android.content.Context;

import com.talsafen.ocr.content.OcrContentManager.OcrState;
import com.talsafen.promtservicelib.Slid;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * OCR data of one language, offered by the content server or installed: the Tesseract files
 * (&lt;lang&gt;.traineddata ...) installed into OcrContentManager.getTessDataDir. Two entries are equal
 * when they are for the same Tesseract language, whatever their versions.
 *
 * Installed data is recorded in the preferences "PREF_OCR_DATA":
 * &lt;lang&gt;LANG_PREF = id, &lt;lang&gt;LANG_PREF&lt;file&gt; = file size (MB), &lt;file&gt; = "" for each
 * .traineddata file, &lt;lang&gt;VER_SUFF = version, &lt;lang&gt;FILES_SUFF = "file1;file2".
 */
public class OcrLanguageData implements Serializable {
	public static final String LANG_PREF = "_lang";
	public static final String VER_SUFF = "_ver";
	public static final String FILES_SUFF = "_files";

	/**
	 * One file; its zip holds the file under the same name at its root.
	 */
	public static class FileInfo implements Serializable {
		private final String fileName;
		private final String fileUrl;
		private final float fileSize;
		private final long zipFileSize;

		/**
		 * fileSize in MB, zipFileSize (the download) in bytes; fileUrl is absolute.
		 */
		FileInfo(String fileName, String fileUrl, float fileSize, long zipFileSize) {
			this.fileName = fileName;
			this.fileUrl = fileUrl;
			this.fileSize = fileSize;
			this.zipFileSize = zipFileSize;
		}

		public String getFileName() {
			return fileName;
		}

		public String getFileUrl() {
			return fileUrl;
		}

		public float getFileSize() {
			return fileSize;
		}

		long getZipFileSize() {
			return zipFileSize;
		}
	}

	private final String id;
	private final String lang;
	private String version;
	private final String url;
	private List<FileInfo> files = null;
	private OcrState state = OcrState.NotInstalled;

	/**
	 * id is the RFC prefix ("ru"), lang the Tesseract language ("rus", as Slid.OCRPrefix(); null
	 * gives that of id), url
	 * the absolute base URL of the data on the content server (its config.xml and zips lie under
	 * it).
	 */
	public OcrLanguageData(String id, String lang, String version, String url) {
		this.id = id;
		// Without a Tesseract code the language's own (Slid.OCRPrefix) is meant.
		this.lang = lang != null && !lang.isEmpty() ? lang : Slid.FromRFCPrefix(id).OCRPrefix();
		this.version = version != null ? version : "";
		this.url = url;
	}

	public String getId() {
		return id;
	}

	public String getLang() {
		return lang;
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

	public OcrState getState() {
		return state;
	}

	public void setState(OcrState state) {
		this.state = state;
	}

	/**
	 * The language's name as the app lists it, else as the locale names it.
	 */
	public String getTitle(Context context) {
		Slid slid = Slid.FromRFCPrefix(id);
		String name = null;
		try {
			name = slid.getLangName(context);
		} catch (Exception e) {
		}
		if (name == null || name.isEmpty())
			name = slid != Slid.Unknown ? slid.Locale().getDisplayLanguage() : lang;
		return name;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof OcrLanguageData))
			return false;
		return lang.equalsIgnoreCase(((OcrLanguageData) o).lang);
	}

	@Override
	public int hashCode() {
		return lang.toLowerCase(Locale.US).hashCode();
	}

	@Override
	public String toString() {
		return lang + " (" + id + ") " + version;
	}
}
