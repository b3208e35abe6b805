/*
 * Parses an XML document listing offline dictionaries into OfflineDictionaryInfo entries, each
 * with a base URL and a parsed version, and keeps the raw text in xml. The constructors hand a
 * stream or string to the inner parser, which fills the outer instance's offlineDictionaryInfos.
 * Download fetches the document over HTTP first. find and getNewest then look entries up by exact
 * version text or by highest version within a major number.
 */
package com.talsafen.promtservicelib;

import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MobileContent2
{
	private static final String TAG_BASE_URL = "BaseURL";
	private static final String TAG_OFFLINE_DICTIONARY = "OfflineDictionary";
	private static final String TAG_ROOT = "MobileContent";
	private static final String TAG_VERSION = "Version";

	public static class OfflineDictionaryInfo
	{
		public String url;
		public MobileContent2.Version version;
	}

	public static class Version
	{
		public int major = 0;
		public int minor = 0;
		public String string;

		/**
		 * Accepts text starting with digits, a dot and digits, with anything after. For example,
		 * "3.7.1-beta" gives major 3 and minor 7, while "3" or "v3.7" throws.
		 */
		public Version(String text) throws Exception
		{
			string = text;
			Pattern c = Pattern.compile("(\\d+)\\.(\\d+).*");
			Matcher m = c.matcher(string);
			if (m.matches()) {
				major = Integer.valueOf(m.group(1));
				minor = Integer.valueOf(m.group(2));
			} else {
				throw new Exception("Invalid file format");
			}
		}

		/**
		 * Compares major then minor, ignoring the rest of the string, and equal versions give
		 * false. So 3.7 against 3.5 is true, and 3.7 against 3.7.2 is false.
		 */
		public boolean isGreaterThen(MobileContent2.Version version)
		{
			if (major > version.major) return true;
			if (major < version.major) return false;
			if (minor > version.minor) return true;
			return false;
		}
	}

	public ArrayList<MobileContent2.OfflineDictionaryInfo> offlineDictionaryInfos = new ArrayList<MobileContent2.OfflineDictionaryInfo>();
	public String xml;

	private class MobileContentXMLParser
	{
		private void readData(XmlPullParser parser) throws Exception
		{
			parser.require(XmlPullParser.START_TAG, null, TAG_ROOT);
			// Children of the root are read until the root's own end tag; every child other than
			// OfflineDictionary is skipped with its whole subtree.
			while (parser.next() != XmlPullParser.END_TAG)
			{
				if (parser.getEventType() != XmlPullParser.START_TAG) continue;
				String name = parser.getName();
				if (name.equals(TAG_OFFLINE_DICTIONARY)) readOfflineDictionary(parser);
				else skip(parser);
			}
		}

		private void readOfflineDictionary(XmlPullParser parser) throws Exception
		{
			parser.require(XmlPullParser.START_TAG, null, TAG_OFFLINE_DICTIONARY);

			// An entry is added even when BaseURL or Version is absent, leaving that field null;
			// an unparseable version aborts the whole parse.
			OfflineDictionaryInfo info = new OfflineDictionaryInfo();
			while (parser.next() != XmlPullParser.END_TAG)
			{
				if (parser.getEventType() != XmlPullParser.START_TAG) continue;
				String name = parser.getName();
				if (name.equals(TAG_BASE_URL))			info.url = readText(parser);
				else if (name.equals(TAG_VERSION))		info.version = new Version(readText(parser));
				else skip(parser);
			}
			offlineDictionaryInfos.add(info);
		}

		private String readText(XmlPullParser parser) throws IOException, XmlPullParserException
		{
			String result = "";
			// For an empty element the next event is the end tag, so "" is returned and the parser
			// stays there, which the caller's loop treats as the end of the element.
			if (parser.next() == XmlPullParser.TEXT)
			{
				result = trimSpaces(parser.getText());
				parser.nextTag();
			}
			return result;
		}

		private void skip(XmlPullParser parser) throws IOException, XmlPullParserException
		{
			if (parser.getEventType() != XmlPullParser.START_TAG) throw new IllegalStateException();
			// Counts nesting so a whole subtree is consumed; for <a><b/></a> the depth goes 1, 2,
			// 1, 0 and the parser stops on </a>.
			int depth = 1;
			while (depth != 0)
			{
				switch (parser.next())
				{
				case XmlPullParser.END_TAG:
					depth--;
					break;
				case XmlPullParser.START_TAG:
					depth++;
					break;
				}
			}
		}

		private String trimSpaces(String text)
		{
			int begin = -1;
			int end = -1;
			for (int i = 0; i < text.length(); i++)
			{
				// Both checks are needed because isSpaceChar covers no-break spaces and
				// isWhitespace covers tabs and line breaks. "  1.2\n" becomes "1.2", and an
				// all-blank string becomes "".
				if (!Character.isSpaceChar(text.charAt(i)) && !Character.isWhitespace(text.charAt(i)))
				{
					if (begin == -1) begin = i;
					end = i + 1;
				}
			}
			return (begin != -1) ? text.substring(begin, end) : "";
		}

		public void parse(InputStream stream) throws Exception
		{
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			PMTUtils.copyStream(stream, output);
			// The bytes are decoded and re-encoded with the platform default charset, and the
			// parser gets no encoding so it detects one from the bytes.
			xml = output.toString();

			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(new ByteArrayInputStream(xml.getBytes()), null);
			// nextTag moves to the root start tag, which readData requires to be MobileContent.
			parser.nextTag();
			readData(parser);
		}

		public void parse(String xml) throws Exception
		{
			MobileContent2.this.xml = xml;

			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(new ByteArrayInputStream(MobileContent2.this.xml.getBytes()), null);
			parser.nextTag();
			readData(parser);
		}
	}

	public MobileContent2(InputStream stream) throws Exception
	{
		MobileContentXMLParser parser = new MobileContentXMLParser();
		parser.parse(stream);
	}

	public MobileContent2(String xml) throws Exception
	{
		try
		{
			MobileContentXMLParser parser = new MobileContentXMLParser();
			parser.parse(xml);
		}
		catch (Exception e)
		{
			// Any failure is replaced by a generic message without its cause, unlike the stream
			// constructor, which passes the original exception through.
			throw new Exception("Invalid XML file.");
		}
	}

	public static MobileContent2 Download(URL url) throws Exception {
		HttpURLConnection urlConnection = null;
		InputStream stream = null;
		try {
			urlConnection = (HttpURLConnection) url.openConnection();
			// Connect and read each time out after 10 seconds; the whole body is parsed before the
			// finally block closes the stream and disconnects.
			urlConnection.setConnectTimeout(10000);
			urlConnection.setReadTimeout(10000);
			urlConnection.setRequestProperty("Connection", "close");
			stream = new BufferedInputStream(urlConnection.getInputStream());
			return new MobileContent2(stream);
		} finally {
			if (stream != null)
				stream.close();
			if (urlConnection != null)
				urlConnection.disconnect();
		}
	}

	public MobileContent2.OfflineDictionaryInfo find(String version)
	{
		Iterator<OfflineDictionaryInfo> it = offlineDictionaryInfos.iterator();
		while (it.hasNext())
		{
			OfflineDictionaryInfo info = it.next();
			// Matches the full original text, so "3.7" does not find an entry stored as "3.7.0".
			if ((info.version != null) && info.version.string.equals(version)) return info;
		}
		return null;
	}

	public MobileContent2.OfflineDictionaryInfo getNewest(int major)
	{
		Iterator<OfflineDictionaryInfo> it = offlineDictionaryInfos.iterator();
		OfflineDictionaryInfo newest = null;
		while (it.hasNext())
		{
			OfflineDictionaryInfo info = it.next();
			// Only majors up to the given one qualify. With 2.9, 3.1, 3.4 and 4.0 and major 3 the
			// result is 3.4, an earlier entry wins a tie, and null means nothing qualified.
			if ((info.version != null) && (info.version.major <= major) && ((newest == null) || info.version.isGreaterThen(newest.version))) newest = info;
		}
		return newest;
	}

	public ArrayList<MobileContent2.OfflineDictionaryInfo> listOfflineDictionaryInfo()
	{
		// Returns the live list, so changes made by callers affect find and getNewest.
		return offlineDictionaryInfos;
	}
}
