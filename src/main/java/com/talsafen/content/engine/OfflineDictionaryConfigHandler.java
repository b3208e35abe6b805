/*
 * Rebuilds the parsed config.xml as XML text while SAX events arrive, then at endDocument hands
 * that text to OfflineDictionary2Config and turns its entries into DictFileInfo objects.
 * startDocument resets the buffer and writes the UTF-8 declaration. startElement, characters and
 * endElement append names, attributes and escaped text in event order. endDocument replaces the
 * file list and sets ok, then clears the dictionary flag on pack directions that have no matching
 * DIRECTION file. getFiles and isOk hold results only after endDocument has run.
 */
package com.talsafen.content.engine;

import android.util.Log;

import com.talsafen.promtservicelib.OfflineDictionary2Config;
import com.talsafen.promtservicelib.Slid;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the config.xml of the offline dictionary (GET <dictionary URL>/config.xml). It is the
 * file that OfflineDictionary2Installation later reads from the installed folder, so the handler
 * hands the document to OfflineDictionary2Config, which parses it:
 *
 * <pre>
 * &lt;OfflineDictionary&gt;&lt;Version&gt;1.0&lt;/Version&gt;&lt;Date/&gt;&lt;BaseURL/&gt;
 *   &lt;File&gt;&lt;Name&gt;en.db&lt;/Name&gt;&lt;Size&gt;bytes&lt;/Size&gt;&lt;Zipped&gt;bytes&lt;/Zipped&gt;
 *         &lt;Type&gt;LANGUAGE|DIRECTION|DICTIONARY&lt;/Type&gt;&lt;Lang&gt;en&lt;/Lang&gt; or &lt;LangSrc/&gt;&lt;LangTgt/&gt;&lt;/File&gt;
 * &lt;/OfflineDictionary&gt;
 * </pre>
 *
 * A direction of the given packs that the catalogue marks as having a dictionary but whose
 * DIRECTION file the config lacks is marked as having none.
 */
public class OfflineDictionaryConfigHandler extends DefaultHandler
{
    private static final String LOG_TAG = "com.talsafen.content.engine.OfflineDictionaryConfigHandler";

    /**
     * One SQLite file of the dictionary: a language's words (LANGUAGE, lid), a direction's
     * translations (DIRECTION, srcLid and tgtLid) or the list of source dictionaries
     * (DICTIONARY). Files are equal when their names are.
     */
    public static class DictFileInfo extends FileInfo
    {
        /**
         * Values stored as the file type; findDirection here and the lookups in
         * OfflineDictionaryInfo compare against them with equals.
         */
        public static final String TYPE_LANGUAGE = "LANGUAGE";
        public static final String TYPE_DIRECTION = "DIRECTION";
        public static final String TYPE_DICTIONARY = "DICTIONARY";

        /**
         * endDocument sets lid only for LANGUAGE files and srcLid/tgtLid only for DIRECTION files,
         * and 0 elsewhere, so lookups must pass 0 for the unused ids.
         */
        final int lid;
        final int srcLid;
        final int tgtLid;

        DictFileInfo(String fileName, String fileType, long fileSize, long zipFileSize, int lid, int srcLid, int tgtLid)
        {
            super(fileName, fileType, fileSize, zipFileSize, null);

            this.lid = lid;
            this.srcLid = srcLid;
            this.tgtLid = tgtLid;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }

            if (!(obj instanceof DictFileInfo))
            {
                return false;
            }

            // Only the name counts, so entries of different types with the same name are equal;
            // OfflineDictionaryInfo.getFiles relies on contains with this to add each file once.
            return getFileName().equals(((DictFileInfo) obj).getFileName());
        }

        @Override
        public int hashCode()
        {
            // Matches equals, so hashed collections also treat same-named files as one.
            return getFileName().hashCode();
        }
    }

    private final List<LanguagePackInfo> packs;
    /**
     * Holds the document rebuilt from SAX events, which endDocument hands to the config parser.
     */
    private final StringBuilder xml = new StringBuilder();
    private List<DictFileInfo> files = new ArrayList<DictFileInfo>();
    /**
     * Stays false until endDocument has read at least one file without an exception.
     */
    private boolean ok = false;

    /**
     * packs: the language packs whose directions' dictionary flag the config confirms (may be
     * null).
     */
    public OfflineDictionaryConfigHandler(List<LanguagePackInfo> packs)
    {
        this.packs = packs;
    }

    /**
     * Escapes one character at a time, so an existing "&lt;" in the input becomes "&amp;lt;",
     * which the second parser turns back into "&lt;". For example, "a<b" becomes "a&lt;b".
     * Apostrophes pass through because attributes are always written in double quotes.
     */
    private static void escape(StringBuilder sb, String s)
    {
        for (int i = 0; i < s.length(); ++i)
        {
            char c = s.charAt(i);

            switch (c)
            {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }
    }

    /**
     * A parser that is not namespace-aware may report an empty localName, so the qualified name is
     * used then.
     */
    private static String elementName(String localName, String qName)
    {
        return (localName != null && localName.length() > 0) ? localName : qName;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        // SAX may split one text node across several calls; appending each escaped piece in order
        // keeps the text whole.
        escape(xml, new String(ch, start, length));
    }

    @Override
    public void endDocument() throws SAXException
    {
        // Reset before parsing so a failed read reports ok false rather than the result of an
        // earlier document.
        files = new ArrayList<DictFileInfo>();
        ok = false;

        try
        {
            // Encoded as UTF-8 to match the declaration written in startDocument.
            OfflineDictionary2Config config = new OfflineDictionary2Config(new ByteArrayInputStream(xml.toString().getBytes("UTF-8")));

            for (OfflineDictionary2Config.FileInfo fi : config.listLanguageDBInfo())
            {
                files.add(new DictFileInfo(fi.fileName, DictFileInfo.TYPE_LANGUAGE, fi.size, fi.zippedSize, fi.lid, 0, 0));
            }

            for (OfflineDictionary2Config.FileInfo fi : config.listDirectionDBInfo())
            {
                files.add(new DictFileInfo(fi.fileName, DictFileInfo.TYPE_DIRECTION, fi.size, fi.zippedSize, 0, fi.srcLid, fi.tgtLid));
            }

            OfflineDictionary2Config.FileInfo dict = config.getDictDBInfo();

            if (dict != null)
            {
                files.add(new DictFileInfo(dict.fileName, DictFileInfo.TYPE_DICTIONARY, dict.size, dict.zippedSize, 0, 0, 0));
            }

            ok = !files.isEmpty();
        }
        catch (Exception ex)
        {
            // Any parse failure is only logged; ok stays false, but entries added before the
            // failure remain in files.
            Log.d(LOG_TAG, "endDocument() " + ex);
        }

        // Flags are changed only after a successful read, so a config that could not be read
        // leaves the packs' directions as the catalogue set them.
        if (ok && packs != null)
        {
            for (LanguagePackInfo pack : packs)
            {
                for (OfflineDirectionInfo dir : pack.getOfflineDirs())
                {
                    // Both ends are mapped from their RFC prefixes to language ids; a direction
                    // flagged as having a dictionary but with no DIRECTION file for that id pair
                    // loses the flag.
                    if (dir.hasDictionary() && findDirection(Slid.FromRFCPrefix(dir.getSource()).Id(), Slid.FromRFCPrefix(dir.getTarget()).Id()) == null)
                    {
                        dir.setDictionary(false);
                    }
                }
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        xml.append("</").append(elementName(localName, qName)).append('>');
    }

    /**
     * Linear search that returns the first DIRECTION entry with both ids, or null.
     */
    private DictFileInfo findDirection(int srcLid, int tgtLid)
    {
        for (DictFileInfo fi : files)
        {
            if (DictFileInfo.TYPE_DIRECTION.equals(fi.getFileType()) && fi.srcLid == srcLid && fi.tgtLid == tgtLid)
            {
                return fi;
            }
        }

        return null;
    }

    /**
     * All files of the dictionary (empty when the config could not be read).
     */
    public List<DictFileInfo> getFiles()
    {
        // Returns the handler's own list, not a copy.
        return files;
    }

    public boolean isOk()
    {
        return ok;
    }

    @Override
    public void startDocument() throws SAXException
    {
        // Clearing the buffer lets the same handler parse another document.
        xml.setLength(0);
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        xml.append('<').append(elementName(localName, qName));

        for (int i = 0; i < attributes.getLength(); ++i)
        {
            xml.append(' ').append(elementName(attributes.getLocalName(i), attributes.getQName(i))).append("=\"");
            escape(xml, attributes.getValue(i));
            xml.append('"');
        }

        xml.append('>');
    }
}
