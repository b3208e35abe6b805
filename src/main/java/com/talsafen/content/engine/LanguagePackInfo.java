package com.talsafen.content.engine;

import android.content.Context;

import com.talsafen.content.R;
import com.talsafen.content.engine.InAppBilling.PurchaseDetails;
import com.talsafen.ocr.content.OcrLanguageData;
import com.talsafen.promtservicelib.Slid;
import com.talsafen.promtservicelib.phrasebook.PhraseBookInfo;
import com.talsafen.promtservicelib.phrasebook.PhraseBookInfo.PhraseBookState;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A language pack of the content catalogue (LanguagePackInfoHandler), or one made from installed
 * directions (LanguagePackHelper.checkNewLangPack). It holds the state of the pack and of each
 * part (directions, phrasebooks, dictionary, OCR of the first and of the second direction's
 * source language), which parts an install of the whole pack takes, and the sizes in MB.
 * ContentStore persists it.
 */
public class LanguagePackInfo implements ILanguagePack
{
    private static final float MB = 1024.0f * 1024.0f;

    String contentId;
    String code;
    String title = null;
    String description = null;
    // in the device's language, from the downloaded pack descriptions (null: the catalogue's)
    String locTitle = null;
    String locDescription = null;
    String flagImgURL = null;
    boolean allDirections = false;
    List<String> innerLp = new ArrayList<String>();
    boolean internal = false;

    EContentState state = EContentState.None;
    EContentState dirsState = EContentState.None;
    EContentState phrasebookState = EContentState.None;
    EContentState dictionaryState = EContentState.None;
    EContentState ocr1State = EContentState.None;
    EContentState ocr2State = EContentState.None;
    ETask task = ETask.All;

    String ocr1Id = null;
    String ocr2Id = null;

    // Directions and the dictionary need a subscription, so only the UI selects them (for a
    // subscriber); phrasebooks and OCR are offered to everyone.
    boolean selectedDirs = false;
    boolean selectedPhrasebooks = true;
    boolean selectedDictionary = false;
    boolean selectedOcr1 = true;
    boolean selectedOcr2 = true;

    boolean newPhrasebook = false;
    boolean newDictionary = false;
    boolean newOcr1 = false;
    boolean newOcr2 = false;

    float edFilesSize = 0;
    float edZipFilesSize = 0;

    String dirName = null;
    String dirDescr = null;
    String pbName = null;
    String pbDescr = null;
    String edName = null;
    String edDescr = null;
    String ocr1Name = null;
    String ocr1Descr = null;
    String ocr2Name = null;
    String ocr2Descr = null;

    private List<OfflineDirectionInfo> offlineDirs = new ArrayList<OfflineDirectionInfo>();
    private PurchaseDetails purchaseDetails = null;

    /**
     * contentId is the store's product id of the pack, code its short name. Both may be null for
     * a pack made from installed directions; they are then derived from the directions.
     */
    public LanguagePackInfo(String contentId, String code)
    {
        this.contentId = contentId;
        this.code = code;
    }

    static String joinTitles(List<String> titles)
    {
        StringBuilder sb = new StringBuilder();

        for (String s : titles)
        {
            if (s == null || s.length() == 0)
            {
                continue;
            }

            if (sb.length() > 0)
            {
                sb.append(", ");
            }

            sb.append(s);
        }

        return sb.toString();
    }

    /**
     * Language name from the locale, for packs whose title is not known yet.
     */
    private static String langName(String rfcPrefix)
    {
        Slid slid = Slid.FromRFCPrefix(rfcPrefix);

        if (slid == Slid.Unknown || slid.Locale() == null)
        {
            return rfcPrefix;
        }

        String name = slid.Locale().getDisplayLanguage();

        return (name.length() > 0) ? name.substring(0, 1).toUpperCase(Locale.getDefault()) + name.substring(1) : rfcPrefix;
    }

    /**
     * Product id for the store and the push channel; "local.<code>" for a pack made from
     * installed directions.
     */
    public String getContentId()
    {
        return (contentId != null) ? contentId : "local." + getCode();
    }

    /**
     * Short name of the pack; for a pack made from installed directions, the keys of its
     * directions joined by "_" (such as "en-ru_ru-en").
     */
    public String getCode()
    {
        if (code != null)
        {
            return code;
        }

        StringBuilder sb = new StringBuilder();

        for (OfflineDirectionInfo dir : offlineDirs)
        {
            if (sb.length() > 0)
            {
                sb.append("_");
            }

            sb.append(dir.toString());
        }

        return sb.toString();
    }

    public String getDescription()
    {
        return (locDescription != null) ? locDescription : description;
    }

    public String getDirDescr()
    {
        return dirDescr;
    }

    public String getDirName()
    {
        return dirName;
    }

    public EContentState getDictionaryState()
    {
        return dictionaryState;
    }

    public EContentState getDirsState()
    {
        return dirsState;
    }

    public String getEdDescr()
    {
        return edDescr;
    }

    /**
     * Unpacked size in MB of this pack's files of the offline dictionary
     * (OfflineDictionaryInfo.loadInfo).
     */
    public float getEdFilesSize()
    {
        return edFilesSize;
    }

    public String getEdName()
    {
        return edName;
    }

    /**
     * Download size in MB of this pack's files of the offline dictionary.
     */
    public float getEdZipFilesSize()
    {
        return edZipFilesSize;
    }

    /**
     * Unpacked size in MB of the directions' files.
     */
    public float getFilesSize()
    {
        long size = 0;

        for (OfflineDirectionInfo dir : offlineDirs)
        {
            size += dir.getFilesSize();
        }

        return size / MB;
    }

    /**
     * A local file path of the flag image once LanguagePackInfoHandler.downloadFlagImg has
     * fetched it, else null.
     */
    public String getFlagImgURL()
    {
        return flagImgURL;
    }

    /**
     * Product ids that an all-directions pack covers; empty means all.
     */
    public List<String> getInnerLp()
    {
        return innerLp;
    }

    /**
     * OCR data of the given language among the directions (the first one found).
     */
    OcrLanguageData getOcrData(String id)
    {
        if (id == null)
        {
            return null;
        }

        for (OfflineDirectionInfo dir : offlineDirs)
        {
            OcrLanguageData ocr = dir.getOcrData();

            if (ocr != null && id.equalsIgnoreCase(ocr.getId()))
            {
                return ocr;
            }
        }

        return null;
    }

    private float getOcrFilesSize(String id)
    {
        OcrLanguageData ocr = getOcrData(id);

        return (ocr != null) ? ocr.getFileSize() : 0;
    }

    private float getOcrZipFilesSize(String id)
    {
        OcrLanguageData ocr = getOcrData(id);

        return (ocr != null) ? ocr.getZipFileSize() / MB : 0;
    }

    public String getOcr1Descr()
    {
        return ocr1Descr;
    }

    public float getOcr1FilesSize()
    {
        return getOcrFilesSize(ocr1Id);
    }

    /**
     * RFC prefix of the first direction's source language (set by LanguagePackHelper.readOcr).
     */
    public String getOcr1Id()
    {
        return ocr1Id;
    }

    public String getOcr1Name()
    {
        return ocr1Name;
    }

    public EContentState getOcr1State()
    {
        return ocr1State;
    }

    public float getOcr1ZipFilesSize()
    {
        return getOcrZipFilesSize(ocr1Id);
    }

    public String getOcr2Descr()
    {
        return ocr2Descr;
    }

    public float getOcr2FilesSize()
    {
        return getOcrFilesSize(ocr2Id);
    }

    /**
     * RFC prefix of the second direction's source language.
     */
    public String getOcr2Id()
    {
        return ocr2Id;
    }

    public String getOcr2Name()
    {
        return ocr2Name;
    }

    public EContentState getOcr2State()
    {
        return ocr2State;
    }

    public float getOcr2ZipFilesSize()
    {
        return getOcrZipFilesSize(ocr2Id);
    }

    /**
     * The directions of the pack; never null.
     */
    public List<OfflineDirectionInfo> getOfflineDirs()
    {
        return offlineDirs;
    }

    public String getPbDescr()
    {
        return pbDescr;
    }

    /**
     * Unpacked size in MB of the phrasebooks offered with the directions.
     */
    public float getPbFilesSize()
    {
        float size = 0;

        for (OfflineDirectionInfo dir : offlineDirs)
        {
            if (dir.getPhraseBook() != null)
            {
                size += dir.getPhraseBook().getFileSize();
            }
        }

        return size;
    }

    public String getPbName()
    {
        return pbName;
    }

    /**
     * Download size in MB of the phrasebooks offered with the directions.
     */
    public float getPbZipFilesSize()
    {
        long size = 0;

        for (OfflineDirectionInfo dir : offlineDirs)
        {
            if (dir.getPhraseBook() != null)
            {
                size += dir.getPhraseBook().getZipFileSize();
            }
        }

        return size / MB;
    }

    public EContentState getPhrasebookState()
    {
        return phrasebookState;
    }

    /**
     * The stored state, except that a pack not busy with anything (None or NotInstalled) whose
     * directions are installed reads as Installed, or HasUpdates when a direction has an update:
     * the helper and the installer keep the installed state on the directions.
     */
    @Override
    public EContentState getState()
    {
        if (state == EContentState.None || state == EContentState.NotInstalled)
        {
            if (dirsState == EContentState.Installed)
            {
                return EContentState.Installed;
            }

            if (dirsState == EContentState.HasUpdates)
            {
                return EContentState.HasUpdates;
            }
        }

        return state;
    }

    public ETask getTask()
    {
        return task;
    }

    /**
     * Title of the pack in the catalogue's language (or the current locale's, after
     * OfflineDirectionsController.updateLangPackDescr); for a pack made from installed
     * directions, its languages.
     */
    public String getTitle()
    {
        if (locTitle != null)
        {
            return locTitle;
        }

        if (title != null)
        {
            return title;
        }

        Set<String> langs = new LinkedHashSet<String>();

        for (OfflineDirectionInfo dir : offlineDirs)
        {
            langs.add(langName(dir.getSource()));
            langs.add(langName(dir.getTarget()));
        }

        StringBuilder sb = new StringBuilder();

        for (String lang : langs)
        {
            if (sb.length() > 0)
            {
                sb.append(" \u2013 ");
            }

            sb.append(lang);
        }

        return sb.toString();
    }

    /**
     * Titles of the directions that offer the dictionary.
     */
    public String getTitleAllDictionaries(Context context)
    {
        List<String> titles = new ArrayList<String>();

        for (OfflineDirectionInfo dir : offlineDirs)
        {
            if (dir.hasDictionary())
            {
                titles.add(dir.getTitle(context.getResources()));
            }
        }

        return joinTitles(titles);
    }

    /**
     * Languages of the OCR data offered with the directions.
     */
    public String getTitleAllOcr(Context context)
    {
        List<String> titles = new ArrayList<String>();

        for (OfflineDirectionInfo dir : offlineDirs)
        {
            if (dir.getOcrData() != null)
            {
                titles.add(dir.getOcrData().getTitle(context));
            }
        }

        return joinTitles(titles);
    }

    /**
     * Titles of the phrasebooks offered with the directions.
     */
    public String getTitleAllPhrasebooks(Context context)
    {
        List<String> titles = new ArrayList<String>();

        for (OfflineDirectionInfo dir : offlineDirs)
        {
            if (dir.getPhraseBook() != null)
            {
                titles.add(dir.getPhraseBook().getTitle(context.getResources()));
            }
        }

        return joinTitles(titles);
    }

    /**
     * Label of the pack's action for its state: the price (or "Buy") of a pack to be bought,
     * Install, Delete, Update, Cancel, and so on.
     */
    public String getTitleState(Context context)
    {
        switch (getState())
        {
            case NotPurchased:
                if (purchaseDetails != null && purchaseDetails.price != null && purchaseDetails.price.length() > 0)
                {
                    return purchaseDetails.price;
                }
                return context.getString(R.string.lp_state_buy);

            case Purchasing:
                return context.getString(R.string.lp_state_purchasing);

            case Installed:
                return context.getString(R.string.lp_state_delete);

            case HasUpdates:
                return context.getString(R.string.lp_state_update);

            case Downloading:
            case Updating:
                return context.getString(R.string.lp_state_cancel);

            case CancelingInstall:
            case CancelingUpdate:
                return context.getString(R.string.lp_state_canceling);

            case Uninstalling:
                return context.getString(R.string.lp_state_uninstalling);

            case Internal:
                return context.getString(R.string.lp_state_internal);

            case Online:
                return context.getString(R.string.lp_state_online);

            default:
                return context.getString(R.string.lp_state_install);
        }
    }

    /**
     * Download size in MB of the phrasebooks that have an update.
     */
    public float getUpdatePbZipFilesSize()
    {
        long size = 0;

        for (OfflineDirectionInfo dir : offlineDirs)
        {
            if (dir.getPhraseBook() != null && dir.getPhraseBook().getState() == PhraseBookState.HasUpdate)
            {
                size += dir.getPhraseBook().getZipFileSize();
            }
        }

        return size / MB;
    }

    /**
     * Unpacked size in MB of the phrasebooks that have an update.
     */
    public float getUpdatePbFilesSize()
    {
        float size = 0;

        for (OfflineDirectionInfo dir : offlineDirs)
        {
            if (dir.getPhraseBook() != null && dir.getPhraseBook().getState() == PhraseBookState.HasUpdate)
            {
                size += dir.getPhraseBook().getFileSize();
            }
        }

        return size;
    }

    /**
     * Download size in MB of the directions' files.
     */
    public float getZipFilesSize()
    {
        long size = 0;

        for (OfflineDirectionInfo dir : offlineDirs)
        {
            size += dir.getZipFilesSize();
        }

        return size / MB;
    }

    public boolean hasNewDictionary()
    {
        return newDictionary;
    }

    public boolean hasNewOcr1()
    {
        return newOcr1;
    }

    public boolean hasNewOcr2()
    {
        return newOcr2;
    }

    public boolean hasNewPhrasebook()
    {
        return newPhrasebook;
    }

    /**
     * A bundle standing for all directions (or those of getInnerLp); it is only bought, not
     * installed.
     */
    public boolean isAllDirections()
    {
        return allDirections;
    }

    /**
     * True when the pack's directions are built into the application: marked so by the
     * catalogue, set Internal, or all of its directions internal.
     */
    @Override
    public boolean isInternal()
    {
        if (internal || state == EContentState.Internal)
        {
            return true;
        }

        if (offlineDirs.isEmpty())
        {
            return false;
        }

        for (OfflineDirectionInfo dir : offlineDirs)
        {
            if (!dir.isInternal())
            {
                return false;
            }
        }

        return true;
    }

    public boolean isSelectedDictionary()
    {
        return selectedDictionary;
    }

    public boolean isSelectedDirs()
    {
        return selectedDirs;
    }

    public boolean isSelectedOcr1()
    {
        return selectedOcr1;
    }

    public boolean isSelectedOcr2()
    {
        return selectedOcr2;
    }

    public boolean isSelectedPhrasebooks()
    {
        return selectedPhrasebooks;
    }

    /**
     * True when one of the pack's directions goes from srcLid to tgtLid (Slid ids).
     */
    public boolean isThis(int srcLid, int tgtLid)
    {
        for (OfflineDirectionInfo dir : offlineDirs)
        {
            if (Slid.FromRFCPrefix(dir.getSource()).Id() == srcLid && Slid.FromRFCPrefix(dir.getTarget()).Id() == tgtLid)
            {
                return true;
            }
        }

        return false;
    }

    public void setDictionaryState(EContentState state)
    {
        dictionaryState = state;
    }

    public void setDirsState(EContentState state)
    {
        dirsState = state;
    }

    void setEdSizes(float filesSize, float zipFilesSize)
    {
        edFilesSize = filesSize;
        edZipFilesSize = zipFilesSize;
    }

    public void setNewDictionary(boolean value)
    {
        newDictionary = value;
    }

    public void setNewOcr1(boolean value)
    {
        newOcr1 = value;
    }

    public void setNewOcr2(boolean value)
    {
        newOcr2 = value;
    }

    public void setNewPhrasebook(boolean value)
    {
        newPhrasebook = value;
    }

    public void setOcr1Id(String id)
    {
        ocr1Id = id;
    }

    public void setOcr1State(EContentState state)
    {
        ocr1State = state;
    }

    public void setOcr2Id(String id)
    {
        ocr2Id = id;
    }

    public void setOcr2State(EContentState state)
    {
        ocr2State = state;
    }

    public void setOfflineDirs(List<OfflineDirectionInfo> dirs)
    {
        offlineDirs = (dirs != null) ? dirs : new ArrayList<OfflineDirectionInfo>();
    }

    public void setPhrasebookState(EContentState state)
    {
        phrasebookState = state;
    }

    public void setPurchaseDetails(PurchaseDetails details)
    {
        purchaseDetails = details;
    }

    public void setSelectedDictionary(boolean value)
    {
        selectedDictionary = value;
    }

    public void setSelectedDirs(boolean value)
    {
        selectedDirs = value;
    }

    public void setSelectedOcr1(boolean value)
    {
        selectedOcr1 = value;
    }

    public void setSelectedOcr2(boolean value)
    {
        selectedOcr2 = value;
    }

    public void setSelectedPhrasebooks(boolean value)
    {
        selectedPhrasebooks = value;
    }

    public void setState(EContentState state)
    {
        this.state = state;
    }

    public void setTask(ETask task)
    {
        this.task = task;
    }

    @Override
    public String toString()
    {
        return getCode() + " [" + getState() + "]";
    }
}
