package com.talsafen.content.engine;

import android.content.res.Resources;

import com.talsafen.ocr.content.OcrLanguageData;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.Slid;
import com.talsafen.promtservicelib.phrasebook.PhraseBookInfo;

import java.util.List;

/**
 * One direction of a language pack (source to target, RFC prefixes such as "en" and "ru"): where
 * the offline engine's files of the direction lie on the server, their version, and the
 * phrasebook and OCR data offered with it. Its key, toString(), is "source-target", the same as
 * PhraseBookInfo.toString() for the same pair.
 */
public class OfflineDirectionInfo implements IOfflineDirection
{
    private final String source;
    private final String target;
    private String dirCode;
    private String url;
    private String version;
    private boolean online = false;
    private boolean dictionary = false;
    private boolean internal = false;
    private List<FileInfo> files = null;
    private PhraseBookInfo phraseBook = null;
    private OcrLanguageData ocrData = null;

    /**
     * A direction with no server data, such as one built into the application.
     */
    public OfflineDirectionInfo(String source, String target)
    {
        this(source, target, null, null, "");
    }

    /**
     * dirCode is the folder of the direction's files on the device; it defaults to the key.
     */
    public OfflineDirectionInfo(String source, String target, String dirCode, String url, String version)
    {
        this.source = source;
        this.target = target;
        this.dirCode = (dirCode != null && dirCode.length() > 0) ? dirCode : source + "-" + target;
        this.url = url;
        this.version = (version != null) ? version : "";
    }

    /**
     * Compares dot-separated versions number by number ("1.10" is above "1.9"); parts that are
     * not numbers are compared as text, and a missing part counts as 0.
     */
    static int compareVersions(String v1, String v2)
    {
        String[] p1 = (v1 != null) ? v1.trim().split("\\.") : new String[0];
        String[] p2 = (v2 != null) ? v2.trim().split("\\.") : new String[0];

        for (int i = 0; i < Math.max(p1.length, p2.length); ++i)
        {
            String a = (i < p1.length) ? p1[i] : "0";
            String b = (i < p2.length) ? p2[i] : "0";
            int res;

            try
            {
                res = Long.compare(Long.parseLong(a.length() > 0 ? a : "0"), Long.parseLong(b.length() > 0 ? b : "0"));
            }
            catch (NumberFormatException ex)
            {
                res = a.compareTo(b);
            }

            if (res != 0)
            {
                return res;
            }
        }

        return 0;
    }

    /**
     * Directions are equal when source and target are, whatever their versions or files.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        if (!(obj instanceof OfflineDirectionInfo))
        {
            return false;
        }

        return toString().equalsIgnoreCase(obj.toString());
    }

    public String getDirCode()
    {
        return dirCode;
    }

    public List<FileInfo> getFiles()
    {
        return files;
    }

    /**
     * Unpacked size of the direction's files in bytes (0 while the config is not loaded).
     */
    public long getFilesSize()
    {
        long size = 0;

        if (files != null)
        {
            for (FileInfo fi : files)
            {
                size += fi.getFileSize();
            }
        }

        return size;
    }

    public OcrLanguageData getOcrData()
    {
        return ocrData;
    }

    public PhraseBookInfo getPhraseBook()
    {
        return phraseBook;
    }

    public String getSource()
    {
        return source;
    }

    public String getTarget()
    {
        return target;
    }

    /**
     * Display title, such as "English - Russian", as for PMTUtils.Direction.
     */
    public String getTitle(Resources res)
    {
        return new PMTUtils.Direction(Slid.FromRFCPrefix(source).Id(), Slid.FromRFCPrefix(target).Id()).getTitle(res);
    }

    /**
     * Base URL of the direction on the server; "<url>/config.xml" lists its files.
     */
    public String getUrl()
    {
        return url;
    }

    public String getVersion()
    {
        return version;
    }

    /**
     * Download size of the direction's files in bytes (0 while the config is not loaded).
     */
    public long getZipFilesSize()
    {
        long size = 0;

        if (files != null)
        {
            for (FileInfo fi : files)
            {
                size += fi.getZipFileSize();
            }
        }

        return size;
    }

    /**
     * True when the direction offers an offline dictionary (files of the shared dictionary).
     */
    public boolean hasDictionary()
    {
        return dictionary;
    }

    @Override
    public int hashCode()
    {
        return toString().toLowerCase().hashCode();
    }

    /**
     * True when this direction is installed with a version below the offered one.
     */
    public boolean hasUpdates()
    {
        if (internal || online)
        {
            return false;
        }

        String installed = OfflineDirectionsController.getInstalledVersion(toString());

        return installed != null && compareVersions(installed, version) < 0;
    }

    @Override
    public boolean isInternal()
    {
        return internal;
    }

    /**
     * True when the direction is translated online and has no files to install.
     */
    public boolean isOnline()
    {
        return online;
    }

    void setDictionary(boolean dictionary)
    {
        this.dictionary = dictionary;
    }

    public void setFiles(List<FileInfo> files)
    {
        this.files = files;
    }

    void setInternal(boolean internal)
    {
        this.internal = internal;
    }

    public void setOcrData(OcrLanguageData ocrData)
    {
        this.ocrData = ocrData;
    }

    void setOnline(boolean online)
    {
        this.online = online;
    }

    public void setPhraseBook(PhraseBookInfo phraseBook)
    {
        this.phraseBook = phraseBook;
    }

    @Override
    public String toString()
    {
        return source + "-" + target;
    }
}
