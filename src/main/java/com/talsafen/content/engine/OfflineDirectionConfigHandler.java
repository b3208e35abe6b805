/*
 * Parses a direction's config.xml with SAX and collects each named File element under the root as
 * a FileInfo. It also checks that the root's source and target match the expected direction.
 * startDocument resets all state, so one handler can parse again, and isOk and getFiles describe
 * only the last parse once it has finished.
 */
package com.talsafen.content.engine;

import com.talsafen.promtservicelib.phrasebook.PhraseBookConfigHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the config.xml of an offline direction (GET <direction URL>/config.xml):
 *
 * <pre>
 * &lt;OfflineDirection source="en" target="ru" version="1.0"&gt;
 *     &lt;File name="words.txt" type="DICTIONARY" size="1234" zipped="789"/&gt;
 *     &lt;File name="..." type="TOPIC|MEMORY|..." size="..." zipped="..." url="optional"/&gt;
 * &lt;/OfflineDirection&gt;
 * </pre>
 *
 * Sizes are bytes. A config whose source or target names another direction is refused.
 */
public class OfflineDirectionConfigHandler extends DefaultHandler
{
    private static final String TAG_ROOT = "OfflineDirection";
    private static final String TAG_FILE = "File";

    private final OfflineDirectionInfo direction;
    private List<FileInfo> files = new ArrayList<FileInfo>();
    private boolean rootFound = false;
    /**
     * Starts true and stays true when no direction was given or the root lacks source or target,
     * so such a config is not refused.
     */
    private boolean sameDirection = true;

    public OfflineDirectionConfigHandler(OfflineDirectionInfo direction)
    {
        this.direction = direction;
    }

    public List<FileInfo> getFiles()
    {
        return files;
    }

    public boolean isOk()
    {
        // All three must hold: a root that matches and at least one File with a name; a matching
        // root whose File elements all lack a name gives false.
        return rootFound && sameDirection && !files.isEmpty();
    }

    @Override
    public void startDocument() throws SAXException
    {
        // A new list, not a cleared one, so a list taken from getFiles before this parse keeps its
        // old contents.
        files = new ArrayList<FileInfo>();
        rootFound = false;
        sameDirection = true;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        // A namespace-aware parser fills localName; otherwise only qName carries the tag.
        String name = (localName != null && localName.length() > 0) ? localName : qName;

        if (TAG_ROOT.equals(name))
        {
            rootFound = true;

            String source = attributes.getValue("source");
            String target = attributes.getValue("target");

            if (direction != null && source != null && target != null)
            {
                // Compared without case, so a root with source="EN" target="RU" matches the
                // direction en-ru.
                sameDirection = source.equalsIgnoreCase(direction.getSource()) && target.equalsIgnoreCase(direction.getTarget());
            }
        }
        else if (TAG_FILE.equals(name) && rootFound)
        {
            // File elements before the root are ignored, and so are files whose name is missing or
            // empty.
            String fileName = attributes.getValue("name");

            if (fileName != null && fileName.length() > 0)
            {
                // type and url are passed as read and may be null; size and zipped go through
                // parseLong as text.
                files.add(new FileInfo(fileName, attributes.getValue("type"), PhraseBookConfigHandler.parseLong(attributes.getValue("size")), PhraseBookConfigHandler.parseLong(attributes.getValue("zipped")), attributes.getValue("url")));
            }
        }
    }
}
