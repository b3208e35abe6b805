package com.talsafen.content.engine;

/**
 * A language pack offered by the content server: a set of offline directions with the phrasebooks,
 * the dictionary and the OCR data that go with them. LanguagePackInfo is the implementation.
 */
public interface ILanguagePack
{
    /**
     * State of a pack and of each of its parts (directions, phrasebooks, dictionary, OCR 1 and 2).
     * Online is used only for directions served online, which need no files. Internal means the
     * directions are built into the application.
     */
    enum EContentState
    {
        None, NotPurchased, Purchasing, NotInstalled, Downloading, Installed, HasUpdates, Updating, CancelingInstall, CancelingUpdate, Uninstalling, Internal, Online
    }

    /**
     * What an action works on: the whole pack (the selected parts) or one part.
     */
    enum ETask
    {
        All, Dirs, Phrasebooks, Dictionaries, Ocr1, Ocr2
    }

    EContentState getState();

    boolean isInternal();
}
