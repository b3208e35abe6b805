package com.talsafen.content.engine;

/**
 * One translation direction of the offline engine (source to target). OfflineDirectionInfo is the
 * implementation.
 */
public interface IOfflineDirection
{
    /**
     * Kinds of files of a direction; ContentInstallerService puts each kind in its own folder
     * (dicts, topics, mems). A file of any other type goes to the direction's folder itself.
     */
    enum EFileType
    {
        DICTIONARY, TOPIC, MEMORY
    }

    /**
     * True when the direction is built into the application and needs no download.
     */
    boolean isInternal();
}
