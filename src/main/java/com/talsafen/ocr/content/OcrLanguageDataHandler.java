package com.talsafen.ocr.content;

import com.talsafen.promtservicelib.phrasebook.PhraseBookConfigHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * SAX handler of the config.xml of one language's OCR data (&lt;OcrLanguageData.getUrl()&gt;/config.xml):
 *
 * <pre>
 * &lt;OcrData id="ru" lang="rus" version="1"&gt;
 *     &lt;File name="rus.traineddata" size="15371392" zipped="10127389"/&gt;
 * &lt;/OcrData&gt;
 * </pre>
 *
 * The root's version is optional and, when given, set on the OcrLanguageData. size (installed)
 * and zipped (download) are byte counts. A File's url is optional: absolute, or relative to the
 * data's base URL; without it the file is &lt;base URL&gt;/&lt;name&gt;.zip.
 */
public class OcrLanguageDataHandler extends DefaultHandler {
	private static final String TAG_ROOT = "OcrData";
	private static final String TAG_FILE = "File";

	private final OcrLanguageData data;
	private final List<OcrLanguageData.FileInfo> files = new ArrayList<OcrLanguageData.FileInfo>();
	private boolean rootFound = false;

	public OcrLanguageDataHandler(OcrLanguageData data) {
		this.data = data;
	}

	@Override
	public void startDocument() throws SAXException {
		files.clear();
		rootFound = false;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		String name = localName != null && !localName.isEmpty() ? localName : qName;
		if (TAG_ROOT.equalsIgnoreCase(name)) {
			rootFound = true;
			String version = attributes.getValue("version");
			if (version != null && !version.isEmpty())
				data.setVersion(version);
		} else if (TAG_FILE.equalsIgnoreCase(name) && rootFound) {
			String fileName = attributes.getValue("name");
			if (fileName == null || fileName.isEmpty())
				return;
			files.add(new OcrLanguageData.FileInfo(fileName,
					PhraseBookConfigHandler.getFileUrl(data.getUrl(), fileName, attributes.getValue("url")),
					PhraseBookConfigHandler.parseLong(attributes.getValue("size")) / 1024f / 1024f,
					PhraseBookConfigHandler.parseLong(attributes.getValue("zipped"))));
		}
	}

	/**
	 * True once an OcrData root with at least one file was read.
	 */
	public boolean isOk() {
		return rootFound && !files.isEmpty();
	}

	public List<OcrLanguageData.FileInfo> getFiles() {
		return files;
	}
}
