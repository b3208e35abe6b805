package com.talsafen.promtservicelib.phrasebook;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * SAX handler of a phrase book's config.xml (&lt;PhraseBookInfo.getUrl()&gt;/config.xml):
 *
 * <pre>
 * &lt;PhraseBook source="en" target="ru" version="1" db="pb_en_ru.db"&gt;
 *     &lt;File name="pb_en_ru.db" type="pbtext" size="123904" zipped="20480"/&gt;
 *     &lt;File name="pb_en_ru" type="pbaudio" size="..." zipped="..." url="..."/&gt;
 * &lt;/PhraseBook&gt;
 * </pre>
 *
 * The root's version and db (name of the installed database) are optional and, when given, set
 * on the PhraseBookInfo. size (installed) and zipped (download) are byte counts. url is optional:
 * absolute, or relative to the phrase book's base URL; without it the file is
 * &lt;base URL&gt;/&lt;name&gt;.zip.
 */
public class PhraseBookConfigHandler extends DefaultHandler {
	private static final String TAG_ROOT = "PhraseBook";
	private static final String TAG_FILE = "File";

	private final PhraseBookInfo info;
	private final List<PhraseBookInfo.FileInfo> files = new ArrayList<PhraseBookInfo.FileInfo>();
	private boolean rootFound = false;
	private boolean hasText = false;

	public PhraseBookConfigHandler(PhraseBookInfo info) {
		this.info = info;
	}

	@Override
	public void startDocument() throws SAXException {
		files.clear();
		rootFound = false;
		hasText = false;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		String name = localName != null && !localName.isEmpty() ? localName : qName;
		if (TAG_ROOT.equalsIgnoreCase(name)) {
			rootFound = true;
			String version = attributes.getValue("version");
			if (version != null && !version.isEmpty())
				info.setVersion(version);
			String db = attributes.getValue("db");
			if (db != null && !db.isEmpty())
				info.setTextFileName(db);
		} else if (TAG_FILE.equalsIgnoreCase(name) && rootFound) {
			String fileName = attributes.getValue("name");
			String type = attributes.getValue("type");
			if (fileName == null || fileName.isEmpty() || type == null)
				return;
			if (type.equalsIgnoreCase("pbtext"))
				hasText = true;
			files.add(new PhraseBookInfo.FileInfo(fileName,
					getFileUrl(info.getUrl(), fileName, attributes.getValue("url")), type,
					parseLong(attributes.getValue("size")) / 1024f / 1024f,
					parseLong(attributes.getValue("zipped"))));
		}
	}

	/**
	 * An absolute url is kept, a relative one is put under the base URL, and no url gives
	 * &lt;base&gt;/&lt;name&gt;.zip.
	 */
	public static String getFileUrl(String baseUrl, String fileName, String url) {
		if (url == null || url.isEmpty())
			url = fileName + ".zip";
		if (url.contains("://") || baseUrl == null)
			return url;
		return baseUrl.endsWith("/") ? baseUrl + url : baseUrl + "/" + url;
	}

	public static long parseLong(String value) {
		try {
			return value != null ? Long.parseLong(value.trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * True once a PhraseBook root with a database file (type pbtext) was read.
	 */
	public boolean isOk() {
		return rootFound && hasText;
	}

	public List<PhraseBookInfo.FileInfo> getFiles() {
		return files;
	}
}
