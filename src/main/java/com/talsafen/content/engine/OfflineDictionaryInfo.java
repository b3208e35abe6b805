package com.talsafen.content.engine;

import com.talsafen.content.engine.OfflineDictionaryConfigHandler.DictFileInfo;
import com.talsafen.promtservicelib.Slid;

import java.util.ArrayList;
import java.util.List;

/**
 * The offline dictionary offered by the content server: its version and base URL (from the
 * catalogue), its files (from its config.xml) and whether it is newer than the installed one.
 */
public class OfflineDictionaryInfo
{
    private static final float MB = 1024.0f * 1024.0f;

    private final VersionAndURL versionAndURL;
    private List<DictFileInfo> files = null;
    private boolean update = false;

    public OfflineDictionaryInfo(VersionAndURL versionAndURL)
    {
        this.versionAndURL = versionAndURL;
    }

    private static DictFileInfo find(List<DictFileInfo> files, String type, int lid, int srcLid, int tgtLid)
    {
        for (DictFileInfo fi : files)
        {
            if (type.equals(fi.getFileType()) && fi.lid == lid && fi.srcLid == srcLid && fi.tgtLid == tgtLid)
            {
                return fi;
            }
        }

        return null;
    }

    /**
     * All files of the dictionary; null until its config has been read.
     */
    public List<DictFileInfo> getFiles()
    {
        return files;
    }

    /**
     * The files a pack needs, as OfflineDictionary2Config.getFiles selects them: for each
     * direction offering the dictionary, the word files of both languages and the direction's
     * file, each once, then the dictionary list file. Empty when no direction offers it; null
     * until the config has been read.
     */
    public List<DictFileInfo> getFiles(LanguagePackInfo pack)
    {
        if (files == null)
        {
            return null;
        }

        List<DictFileInfo> result = new ArrayList<DictFileInfo>();

        for (OfflineDirectionInfo dir : pack.getOfflineDirs())
        {
            if (!dir.hasDictionary())
            {
                continue;
            }

            int src = Slid.FromRFCPrefix(dir.getSource()).Id();
            int tgt = Slid.FromRFCPrefix(dir.getTarget()).Id();

            DictFileInfo[] needed = new DictFileInfo[]
            {
                find(files, DictFileInfo.TYPE_LANGUAGE, src, 0, 0),
                find(files, DictFileInfo.TYPE_LANGUAGE, tgt, 0, 0),
                find(files, DictFileInfo.TYPE_DIRECTION, 0, src, tgt)
            };

            for (DictFileInfo fi : needed)
            {
                if (fi != null && !result.contains(fi))
                {
                    result.add(fi);
                }
            }
        }

        if (!result.isEmpty())
        {
            DictFileInfo dict = find(files, DictFileInfo.TYPE_DICTIONARY, 0, 0, 0);

            if (dict != null)
            {
                result.add(dict);
            }
        }

        return result;
    }

    public String getURL()
    {
        return versionAndURL.getUrl();
    }

    public VersionAndURL getVersionAndURL()
    {
        return versionAndURL;
    }

    /**
     * True when the offered version is newer than the installed one.
     */
    public boolean hasUpdate()
    {
        return update;
    }

    /**
     * Puts the sizes (MB) of the pack's dictionary files into the pack.
     */
    public void loadInfo(LanguagePackInfo pack)
    {
        List<DictFileInfo> packFiles = getFiles(pack);
        long size = 0;
        long zipSize = 0;

        if (packFiles != null)
        {
            for (DictFileInfo fi : packFiles)
            {
                size += fi.getFileSize();
                zipSize += fi.getZipFileSize();
            }
        }

        pack.setEdSizes(size / MB, zipSize / MB);
    }

    public void setFiles(List<DictFileInfo> files)
    {
        this.files = files;
    }

    public void setUpdate(boolean update)
    {
        this.update = update;
    }
}
