package com.talsafen.content.engine;

import android.content.Context;
import android.util.Log;

import com.talsafen.ocr.content.OcrLanguageData;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.phrasebook.PhraseBookInfo;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads the content catalogue (GET <content>/offlinedict/android/mobileContentOne4.xml):
 *
 * <pre>
 * &lt;MobileContent format="3"&gt;
 *   &lt;OfflineDictionary&gt;&lt;BaseURL&gt;dict&lt;/BaseURL&gt;&lt;Version&gt;1.0&lt;/Version&gt;&lt;/OfflineDictionary&gt;
 *   &lt;LocTopics url="topics.xml"/&gt;
 *   &lt;PackDescriptions url="descriptions.xml"/&gt;
 *   &lt;LanguagePack id="product id" code="enru" format="3" flag="flags/enru.png"
 *                 paid="markets where it is bought, or *" markets="markets that offer it"
 *                 allDirections="false" internal="false"&gt;
 *     &lt;Title loc="en"&gt;English - Russian&lt;/Title&gt;
 *     &lt;Description loc="en"&gt;...&lt;/Description&gt;
 *     &lt;Inner id="product id"/&gt;  (products an all-directions pack covers)
 *     &lt;Direction source="en" target="ru" code="en-ru" version="1.0" url="dirs/en-ru"
 *                online="false" dictionary="true"&gt;
 *       &lt;PhraseBook version="1" url="pb/en-ru"/&gt;
 *       &lt;Ocr id="en" lang="eng" version="1" url="ocr/eng"/&gt;
 *     &lt;/Direction&gt;
 *   &lt;/LanguagePack&gt;
 * &lt;/MobileContent&gt;
 * </pre>
 *
 * Every URL may be relative to the catalogue's own URL. A pack needing a newer format than the
 * handler's, or not offered on the handler's market, is left out; a pack paid on that market
 * starts NotPurchased, one marked internal starts Internal. Titles and descriptions are taken in
 * the handler's language, else English, else the first given.
 */
public class LanguagePackInfoHandler extends DefaultHandler
{
    private static final String LOG_TAG = "com.talsafen.content.engine.LanguagePackInfoHandler";

    private static final String TAG_ROOT = "MobileContent";
    private static final String TAG_DICTIONARY = "OfflineDictionary";
    private static final String TAG_BASE_URL = "BaseURL";
    private static final String TAG_VERSION = "Version";
    private static final String TAG_TOPICS = "LocTopics";
    private static final String TAG_DESCRIPTIONS = "PackDescriptions";
    private static final String TAG_PACK = "LanguagePack";
    private static final String TAG_TITLE = "Title";
    private static final String TAG_DESCRIPTION = "Description";
    private static final String TAG_INNER = "Inner";
    private static final String TAG_DIRECTION = "Direction";
    private static final String TAG_PHRASEBOOK = "PhraseBook";
    private static final String TAG_OCR = "Ocr";

    private final int formatVersion;
    private final String market;
    private final String loc;
    private final String contentUrl;

    private List<LanguagePackInfo> languagePacks = new ArrayList<LanguagePackInfo>();
    private Map<LanguagePackInfo, String> flagUrls = new HashMap<LanguagePackInfo, String>();
    private String dictUrl = null;
    private String dictVersion = null;
    private String topicsUrl = null;
    private String descriptionsUrl = null;
    private boolean rootFound = false;
    private boolean ok = false;

    // parse state
    private final StringBuilder text = new StringBuilder();
    private boolean inDictionary = false;
    private LanguagePackInfo pack = null;
    private boolean skipPack = false;
    private Map<String, String> titles = null;
    private Map<String, String> descriptions = null;
    private String textLoc = null;
    private OfflineDirectionInfo direction = null;

    /**
     * formatVersion: the newest catalogue format the application reads (3); market and loc: the
     * application's store and language (app_market, app_loc); contentUrl: the catalogue's URL,
     * against which relative URLs are resolved.
     */
    public LanguagePackInfoHandler(int formatVersion, String market, String loc, String contentUrl)
    {
        this.formatVersion = formatVersion;
        this.market = (market != null) ? market.trim() : "";
        this.loc = (loc != null) ? loc.trim() : "";
        this.contentUrl = contentUrl;
    }

    private static boolean bool(String value)
    {
        return value != null && (value.equalsIgnoreCase("true") || value.equals("1") || value.equalsIgnoreCase("yes"));
    }

    /**
     * Fetches url into dest (through a temporary file, so a failed download leaves dest as it
     * was).
     */
    static void downloadFile(String url, File dest) throws IOException
    {
        File dir = dest.getParentFile();

        if (dir != null && !dir.exists())
        {
            dir.mkdirs();
        }

        File tmp = new File(dest.getPath() + ".tmp");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

        try
        {
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Connection", "close");

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tmp);

            try
            {
                PMTUtils.copyStream(in, out);
            }
            finally
            {
                out.close();
                in.close();
            }
        }
        finally
        {
            connection.disconnect();
        }

        if (dest.exists())
        {
            dest.delete();
        }

        if (!tmp.renameTo(dest))
        {
            tmp.delete();
            throw new IOException("can not write " + dest);
        }
    }

    /**
     * Takes the text in the handler's language, else in English, else the first one given.
     */
    private String pickLocalized(Map<String, String> values)
    {
        if (values == null || values.isEmpty())
        {
            return null;
        }

        for (Map.Entry<String, String> e : values.entrySet())
        {
            if (e.getKey().equalsIgnoreCase(loc))
            {
                return e.getValue();
            }
        }

        for (Map.Entry<String, String> e : values.entrySet())
        {
            if (e.getKey().equalsIgnoreCase("en"))
            {
                return e.getValue();
            }
        }

        return values.values().iterator().next();
    }

    /**
     * True when the comma- or space-separated list names the handler's market, or is "*".
     */
    private boolean listsMarket(String list)
    {
        if (list == null)
        {
            return false;
        }

        for (String m : list.split("[,;\\s]+"))
        {
            if (m.equals("*") || m.equalsIgnoreCase(market) || bool(m))
            {
                return true;
            }
        }

        return false;
    }

    private String resolve(String url)
    {
        if (url == null || url.length() == 0)
        {
            return null;
        }

        try
        {
            String res = new URL(new URL(contentUrl), url).toString();

            // base URLs of components carry no trailing slash; the clients append "/config.xml"
            return res.endsWith("/") ? res.substring(0, res.length() - 1) : res;
        }
        catch (Exception ex)
        {
            return url;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        text.append(ch, start, length);
    }

    /**
     * Downloads each pack's flag image once into the files folder; the pack then gives that
     * file's path as its flag. A pack whose flag can't be had gives none.
     */
    public void downloadFlagImg(Context context)
    {
        for (LanguagePackInfo p : languagePacks)
        {
            String url = flagUrls.get(p);

            if (url == null)
            {
                continue;
            }

            String ext = url.substring(url.lastIndexOf('/') + 1);
            ext = ext.contains(".") ? ext.substring(ext.lastIndexOf('.')) : ".png";

            File file = new File(context.getFilesDir(), "content/flags/" + p.getContentId().replaceAll("[^A-Za-z0-9._-]", "_") + ext);

            try
            {
                if (!file.exists() || file.length() == 0)
                {
                    downloadFile(url, file);
                }

                p.flagImgURL = file.getAbsolutePath();
            }
            catch (Exception ex)
            {
                Log.d(LOG_TAG, "downloadFlagImg(" + url + ") " + ex);
                p.flagImgURL = null;
            }
        }
    }

    /**
     * Downloads the pack descriptions in all languages (read by
     * OfflineDirectionsController.updateLangPackDescr) into file; nothing when the catalogue
     * names none or the download fails.
     */
    public void downloadDescriptionFile(Context context, File file)
    {
        if (descriptionsUrl == null)
        {
            return;
        }

        try
        {
            downloadFile(descriptionsUrl, file);
        }
        catch (Exception ex)
        {
            Log.d(LOG_TAG, "downloadDescriptionFile(" + descriptionsUrl + ") " + ex);
        }
    }

    /**
     * Downloads the localized names of the offline engine's topics into file; nothing when the
     * catalogue names none or the download fails.
     */
    public void downloadLocTopics(Context context, File file)
    {
        if (topicsUrl == null)
        {
            return;
        }

        try
        {
            downloadFile(topicsUrl, file);
        }
        catch (Exception ex)
        {
            Log.d(LOG_TAG, "downloadLocTopics(" + topicsUrl + ") " + ex);
        }
    }

    @Override
    public void endDocument() throws SAXException
    {
        ok = rootFound;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        String name = (localName != null && localName.length() > 0) ? localName : qName;
        String value = text.toString().trim();

        if (inDictionary)
        {
            if (TAG_BASE_URL.equals(name))
            {
                dictUrl = resolve(value);
            }
            else if (TAG_VERSION.equals(name))
            {
                dictVersion = value;
            }
            else if (TAG_DICTIONARY.equals(name))
            {
                inDictionary = false;
            }
        }
        else if (pack != null)
        {
            if (TAG_TITLE.equals(name))
            {
                titles.put(textLoc, value);
            }
            else if (TAG_DESCRIPTION.equals(name))
            {
                descriptions.put(textLoc, value);
            }
            else if (TAG_DIRECTION.equals(name))
            {
                direction = null;
            }
            else if (TAG_PACK.equals(name))
            {
                if (!skipPack)
                {
                    pack.title = pickLocalized(titles);
                    pack.description = pickLocalized(descriptions);
                    languagePacks.add(pack);
                }

                pack = null;
            }
        }

        text.setLength(0);
    }

    /**
     * Version and base URL of the offline dictionary, or null when the catalogue names none
     * (or its version is not "major.minor...").
     */
    public VersionAndURL getDictionaryFileURL()
    {
        if (dictUrl == null || dictVersion == null)
        {
            return null;
        }

        try
        {
            return new VersionAndURL(dictVersion, dictUrl);
        }
        catch (Exception ex)
        {
            Log.d(LOG_TAG, "getDictionaryFileURL(" + dictVersion + ") " + ex);
            return null;
        }
    }

    /**
     * The packs in catalogue order; a mutable list.
     */
    public List<LanguagePackInfo> getLanguagePacks()
    {
        return languagePacks;
    }

    /**
     * True once a whole catalogue has been read.
     */
    public boolean isOk()
    {
        return ok;
    }

    /**
     * A new document replaces what an earlier one gave (the catalogue from assets is read into
     * the same handler after a failed download).
     */
    @Override
    public void startDocument() throws SAXException
    {
        languagePacks = new ArrayList<LanguagePackInfo>();
        flagUrls = new HashMap<LanguagePackInfo, String>();
        dictUrl = null;
        dictVersion = null;
        topicsUrl = null;
        descriptionsUrl = null;
        rootFound = false;
        ok = false;
        inDictionary = false;
        pack = null;
        direction = null;
        text.setLength(0);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        String name = (localName != null && localName.length() > 0) ? localName : qName;

        text.setLength(0);

        if (TAG_ROOT.equals(name))
        {
            rootFound = true;
        }
        else if (!rootFound)
        {
            return;
        }
        else if (TAG_DICTIONARY.equals(name) && pack == null)
        {
            inDictionary = true;
        }
        else if (TAG_TOPICS.equals(name))
        {
            topicsUrl = resolve(attributes.getValue("url"));
        }
        else if (TAG_DESCRIPTIONS.equals(name))
        {
            descriptionsUrl = resolve(attributes.getValue("url"));
        }
        else if (TAG_PACK.equals(name))
        {
            pack = new LanguagePackInfo(attributes.getValue("id"), attributes.getValue("code"));
            titles = new HashMap<String, String>();
            descriptions = new HashMap<String, String>();
            skipPack = false;

            try
            {
                String format = attributes.getValue("format");

                if (format != null && Integer.parseInt(format.trim()) > formatVersion)
                {
                    skipPack = true;
                }
            }
            catch (NumberFormatException ex)
            {
                skipPack = true;
            }

            String markets = attributes.getValue("markets");

            if (markets != null && !listsMarket(markets))
            {
                skipPack = true;
            }

            pack.allDirections = bool(attributes.getValue("allDirections"));
            pack.internal = bool(attributes.getValue("internal"));

            if (listsMarket(attributes.getValue("paid")))
            {
                pack.setState(ILanguagePack.EContentState.NotPurchased);
            }
            else if (pack.internal)
            {
                pack.setState(ILanguagePack.EContentState.Internal);
            }

            String flag = resolve(attributes.getValue("flag"));

            if (flag != null)
            {
                flagUrls.put(pack, flag);
            }
        }
        else if (pack == null)
        {
            return;
        }
        else if (TAG_TITLE.equals(name) || TAG_DESCRIPTION.equals(name))
        {
            textLoc = attributes.getValue("loc");

            if (textLoc == null)
            {
                textLoc = "";
            }

            textLoc = textLoc.toLowerCase(Locale.US);
        }
        else if (TAG_INNER.equals(name))
        {
            String id = attributes.getValue("id");

            if (id != null)
            {
                pack.innerLp.add(id);
            }
        }
        else if (TAG_DIRECTION.equals(name))
        {
            String source = attributes.getValue("source");
            String target = attributes.getValue("target");

            if (source == null || target == null)
            {
                direction = null;
                return;
            }

            direction = new OfflineDirectionInfo(source, target, attributes.getValue("code"), resolve(attributes.getValue("url")), attributes.getValue("version"));
            direction.setOnline(bool(attributes.getValue("online")));
            direction.setDictionary(bool(attributes.getValue("dictionary")));
            direction.setInternal(pack.internal);
            pack.getOfflineDirs().add(direction);
        }
        else if (TAG_PHRASEBOOK.equals(name) && direction != null)
        {
            direction.setPhraseBook(new PhraseBookInfo(direction.getSource(), direction.getTarget(), attributes.getValue("version"), resolve(attributes.getValue("url"))));
        }
        else if (TAG_OCR.equals(name) && direction != null)
        {
            String id = attributes.getValue("id");

            direction.setOcrData(new OcrLanguageData((id != null) ? id : direction.getSource(), attributes.getValue("lang"), attributes.getValue("version"), resolve(attributes.getValue("url"))));
        }
    }
}
