package com.talsafen.content.engine;

import java.net.URL;

/**
 * One downloadable file of a content component, as its config.xml lists it: the name of the
 * unpacked file, its type, its size unpacked and zipped (bytes), and optionally its own URL.
 * The server keeps each file as "<name>.zip" next to the config.xml, unless the config names
 * another URL.
 */
public class FileInfo
{
    private final String fileName;
    private final String fileType;
    private final long fileSize;
    private final long zipFileSize;
    private final String url;

    public FileInfo(String fileName, String fileType, long fileSize, long zipFileSize, String url)
    {
        this.fileName = fileName;
        this.fileType = (fileType != null) ? fileType : "";
        this.fileSize = fileSize;
        this.zipFileSize = zipFileSize;
        this.url = url;
    }

    public String getFileName()
    {
        return fileName;
    }

    /**
     * One of IOfflineDirection.EFileType for a direction's files, or the dictionary file types
     * (LANGUAGE, DIRECTION, DICTIONARY); never null.
     */
    public String getFileType()
    {
        return fileType;
    }

    /**
     * Unpacked size in bytes.
     */
    public long getFileSize()
    {
        return fileSize;
    }

    /**
     * Download size in bytes.
     */
    public long getZipFileSize()
    {
        return zipFileSize;
    }

    /**
     * The URL given in the config (may be null or relative).
     */
    public String getUrl()
    {
        return url;
    }

    /**
     * The file's own URL resolved against baseUrl (the folder of its config.xml), or, when the
     * config names none, "<baseUrl>/<name>.zip".
     */
    public String getFileUrl(String baseUrl)
    {
        if (url != null && url.length() > 0)
        {
            try
            {
                return new URL(new URL(baseUrl + "/"), url).toString();
            }
            catch (Exception ex)
            {
                return url;
            }
        }

        return baseUrl + "/" + fileName + ".zip";
    }

    @Override
    public String toString()
    {
        return fileName;
    }
}
