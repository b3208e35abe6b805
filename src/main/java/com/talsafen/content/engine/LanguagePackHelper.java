/*
 * Keeps one process-wide, static list of language packs, each with separate states for its
 * directions, phrasebooks, dictionaries and two OCR slots, and runs the scan, download, update,
 * cancel, delete and purchase flows that change those states. checkNewLangPack parses the content
 * catalog XML from the network, falling back to bundled assets, and merges it with the installed
 * directions into the shared list. It then derives each component's state and compares the list
 * with the persisted copy to build a summary result. loadDetailsLangPack fetches per-direction
 * config files and billing data and persists the outcome through ContentStore. A static helper
 * state coordinates callers: RunAction makes rescans skip, and SearchUpdate makes
 * loadDetailsLangPack wait. User actions enter through startAction, which dispatches to dialogs,
 * background threads or ContentInstallerService; finishInstalling settles states when the service
 * reports, and changes are announced by broadcast intents.
 */
package com.talsafen.content.engine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;

import com.talsafen.content.PopupNotification;
import com.talsafen.content.R;
import com.talsafen.content.engine.ILanguagePack.EContentState;
import com.talsafen.content.engine.ILanguagePack.ETask;
import com.talsafen.content.engine.InAppBilling.PurchaseDetails;
import com.talsafen.content.services.ContentInstallerService;
import com.talsafen.ocr.content.OcrContentManager;
import com.talsafen.ocr.content.OcrContentManager.OcrState;
import com.talsafen.ocr.content.OcrLanguageData;
import com.talsafen.ocr.content.OcrLanguageDataHandler;
import com.talsafen.promtservicelib.Dialogs;
import com.talsafen.promtservicelib.PMTNetUtils;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.Slid;
import com.talsafen.promtservicelib.configfile.ConfigFile;
import com.talsafen.promtservicelib.phrasebook.PhraseBookConfigHandler;
import com.talsafen.promtservicelib.phrasebook.PhraseBookHelper;
import com.talsafen.promtservicelib.phrasebook.PhraseBookInfo;
import com.talsafen.promtservicelib.phrasebook.PhraseBookInfo.PhraseBookState;
import com.talsafen.push.PromtPush;
import com.talsafen.push.PromtPush.ComponentType;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeoutException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Every member is static, so the pack list, dictionary info, content URL and helper state are
 * shared by all callers in the process, and positions passed around are indexes into that one
 * shared list.
 */
public class LanguagePackHelper
{
    /**
     * Serves both as the logcat tag and as the name given to every worker thread this class
     * starts.
     */
    private static final String LOG_TAG = "com.talsafen.content.engine.LanguagePackHelper";

    /**
     * Summary of a scan, merged step by step through getActualResult so that finding both new
     * packs and updates yields NewLangPacksAndUpdates.
     */
    public enum EContentResult
    {
        None, NewLangPacks, HasUpdates, NewLangPacksAndUpdates, EContentResult
    }

    /**
     * Global phase of the helper. SearchUpdate is set while a scan is pending, RunAction while an
     * install or delete is running, and Done or Error after the last operation.
     */
    public enum EHelperState
    {
        None, Done, SearchUpdate, RunAction, Error
    }

    /**
     * Changed through setHelperState everywhere except setContentUrl, which resets it to None
     * directly.
     */
    private static EHelperState helperState = EHelperState.None;

    /**
     * Null until the first scan. It is replaced as a whole by checkNewLangPack, by the error path
     * of loadDetailsLangPack and by setContentUrl, and those writers hold languagePacksLock.
     */
    private static List<LanguagePackInfo> languagePacks = null;
    private static Object languagePacksLock = new Object();

    /**
     * Created only when the catalog names a dictionary file URL; loadDetailsLangPack restores it
     * from ContentStore on failure.
     */
    private static OfflineDictionaryInfo dictionaryInfo = null;

    /**
     * Shared by every thread; getParser locks on it and builds a fresh parser for each request, so
     * parsers are never reused.
     */
    private static final SAXParserFactory parserFactory = SAXParserFactory.newInstance();
    private static final String HTTP_METHOD = "GET";

    /**
     * Guards against a null message so logging itself cannot throw.
     */
    private static void log(String msg)
    {
        if (msg != null)
        {
            Log.d(LOG_TAG, msg);
        }
        else
        {
            Log.d(LOG_TAG, "log(): msg = null");
        }
    }

    /**
     * Appends the exception's toString to the event text, or a marker when no exception object is
     * given.
     */
    private static void log(String event, Exception ex)
    {
        if (ex != null)
        {
            log(event + " Exception: " + ex.toString());
        }
        else
        {
            log(event + " Exception = null");
        }
    }

    /**
     * Returns false while billing is not yet initialised, which keeps the polling loop in
     * loadDetailsLangPack waiting. Once billing is ready it queries purchase details for every
     * pack, spreads bundle purchases to the packs they cover, attaches the details to the matching
     * packs and returns true, even when no details came back.
     */
    private static boolean checkAllPurchases(final Context context) throws InAppBillingException
    {
        if (!com.talsafen.content.engine.InAppBilling.isInitSuccess())
        {
            return false;
        }

        log("checkAllPurchases()");

        // One product id per pack in list order; packs with the same content id add the id more
        // than once.
        List<String> productIds = new ArrayList<String>();

        for (LanguagePackInfo packInfo : getLangPacksList())
        {
            productIds.add(packInfo.getContentId());
        }

        List<PurchaseDetails> details = InAppBilling.getPurchaseDetails(context, productIds);

        if (details != null)
        {
            // Collects all-directions bundles that the purchase details show as bought.
            List<LanguagePackInfo> tmp = new ArrayList<LanguagePackInfo>();

            for (LanguagePackInfo packInfo : getLangPacksList())
            {
                if (!packInfo.isAllDirections())
                {
                    continue;
                }

                for (PurchaseDetails pd : details)
                {
                    if (packInfo.getContentId().equals(pd.id) && pd.isPurchase)
                    {
                        tmp.add(packInfo);
                    }
                }
            }

            // Marks a detail as purchased when a bought bundle covers it. A bundle with an empty
            // or null inner list covers every product; otherwise it covers only the listed ids,
            // compared case-insensitively. Example: for a bought bundle with inner ids a.b and
            // c.d, the detail C.D becomes purchased and e.f stays unchanged.
            for (PurchaseDetails pd : details)
            {
                for (final LanguagePackInfo pck : tmp)
                {
                    if (pck.getInnerLp() == null || pck.getInnerLp().size() == 0)
                    {
                        pd.isPurchase = true;

                        break;
                    }

                    for (String id : pck.getInnerLp())
                    {
                        if (id.equalsIgnoreCase(pd.id))
                        {
                            pd.isPurchase = true;

                            break;
                        }
                    }

                    if (pd.isPurchase)
                    {
                        break;
                    }
                }
            }

            // Attaches to each pack the first detail whose id matches exactly; unlike the bundle
            // check above, this comparison is case-sensitive.
            for (LanguagePackInfo packInfo : getLangPacksList())
            {
                EContentState currState = packInfo.getState();

                for (PurchaseDetails pd : details)
                {
                    if (packInfo.getContentId().equals(pd.id))
                    {
                        packInfo.setPurchaseDetails(pd);

                        // A purchased external pack in any state other than Installed or
                        // HasUpdates moves to NotInstalled, so it is offered for download instead
                        // of purchase.
                        if (!packInfo.isInternal() && pd.isPurchase)
                        {
                            switch (currState)
                            {
                                case Installed:
                                case HasUpdates:
                                    break;

                                default:
                                    packInfo.setState(EContentState.NotInstalled);
                                    break;
                            }
                        }

                        break;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Probes the catalog URL with a GET request; startAction calls it before a fresh download.
     */
    public static boolean checkContent() throws IOException
    {
        return PMTUtils.testContent(getContentUrl(), HTTP_METHOD);
    }

    /**
     * Looks only at each pack's overall state and does not rescan. It returns HasUpdates at the
     * first pack in that state and None otherwise, including when no list has been loaded; it
     * never reports NewLangPacks.
     */
    public static EContentResult checkNeedDirectionsUpdate(final Context context)
    {
        if (getLangPacksList() == null)
        {
            return EContentResult.None;
        }

        for (LanguagePackInfo packInfo : getLangPacksList())
        {
            if (packInfo.getState() == EContentState.HasUpdates)
            {
                return EContentResult.HasUpdates;
            }
        }

        return EContentResult.None;
    }

    /**
     * Rebuilds the shared list from the catalog and the installed directions, then fills in
     * component states. It always reaches the finally block, so local packs and component states
     * are still computed after a catalog failure. The returned result holds whatever was gathered
     * before any error.
     */
    public static EContentResult checkNewLangPack(final Context context)
    {
        EContentResult contentResult = EContentResult.None;

        // While an install or delete runs, the list must not be replaced under it, so the method
        // returns None without scanning.
        if (isHelperStateRunAction())
        {
            log("checkNewLangPack - already isHelperStateRunAction");

            return contentResult;
        }

        // Stays true unless some catalog pack consists only of built-in directions. While it is
        // true, the finally block builds extra packs from the installed directions.
        boolean needInitLocal = true;
        // Installed directions are read once, before taking the lock, and are used both for
        // matching catalog packs and for building local packs.
        List<OfflineDirectionInfo> tmpLocalDirs = OfflineDirectionsController.getInstalledDirections(context);

        synchronized (languagePacksLock)
        {
            try
            {
                LanguagePackInfoHandler handler = new LanguagePackInfoHandler(3, context.getString(R.string.app_market), context.getString(R.string.app_loc), getContentUrl());

                try
                {
                    // The network is tried first, and a parse that does not end ok is retried from
                    // assets. If the network call throws, assets are tried, and the original
                    // exception is rethrown only when the handler still is not ok; the outer catch
                    // then logs it and sets Error.
                    PMTUtils.executeContentTry(getContentUrl(), HTTP_METHOD, getParser(), handler);

                    if (!handler.isOk())
                    {
                        PMTUtils.executeContentFromAssets(context, getParser(), handler);
                    }
                }
                catch (Exception ex)
                {
                    try
                    {
                        PMTUtils.executeContentFromAssets(context, getParser(), handler);
                    }
                    catch (Exception inex)
                    {
                        // nothing, because need throw after inner Exception (see "throw ex" below)
                    }

                    if (!handler.isOk())
                    {
                        throw ex;
                    }
                }

                if (handler.isOk())
                {
                    // The shared list is replaced only by a successful parse; otherwise the
                    // previous list, possibly null, is kept.
                    languagePacks = handler.getLanguagePacks();

                    // Flag images, localized topics and the pack description file are fetched only
                    // after a successful catalog parse, into locations supplied by
                    // OfflineDirectionsController.
                    handler.downloadFlagImg(context);
                    handler.downloadLocTopics(context, OfflineDirectionsController.getFileTopicsLoc(context));
                    handler.downloadDescriptionFile(context, OfflineDirectionsController.getFileLpDescrLoc(context));

                    VersionAndURL verANDurlDict = handler.getDictionaryFileURL();

                    if (verANDurlDict != null)
                    {
                        // dictionaryInfo is replaced only when the catalog has a dictionary entry,
                        // so a catalog without one leaves any earlier value in place.
                        dictionaryInfo = new OfflineDictionaryInfo(verANDurlDict);
                    }
                }

                // The dictionary config is read from the network and then from assets. An
                // exception from the assets call propagates to the outer catch, which sets Error.
                if (dictionaryInfo != null)
                {
                    OfflineDictionaryConfigHandler hndlr = new OfflineDictionaryConfigHandler(getLangPacksList());

                    try
                    {
                        PMTUtils.executeContentTry(dictionaryInfo.getURL() + "/config.xml", HTTP_METHOD, getParser(), hndlr);
                    }
                    catch (Exception ex)
                    {
                        PMTUtils.executeContentFromAssets(context, dictionaryInfo.getURL() + "/config.xml", getParser(), hndlr);
                    }

                    if (hndlr.isOk())
                    {
                        log("Load OFFLINE-DICT files");
                    }

                    // The file list is stored even when the handler did not finish ok.
                    dictionaryInfo.setFiles(hndlr.getFiles());

                    if (dictionaryInfo.getVersionAndURL() != null)
                    {
                        // When the catalog's dictionary version is newer than the installed one,
                        // the shared dictionary is flagged for update. readDictionary later turns
                        // this flag into a HasUpdates dictionary state for internal packs.
                        if (OfflineDictionaryController.checkNewVersion(context, dictionaryInfo.getVersionAndURL().getVersion()))
                        {
                            log("found NEW version dictionaries (" + ")");
                            dictionaryInfo.setUpdate(true);
                            contentResult = getActualResult(contentResult, EContentResult.HasUpdates);
                        }
                    }
                }

                // Remembers the last pack whose directions are all built in, so it can be moved to
                // the front after the loop.
                LanguagePackInfo internalPack = null;

                // For each catalog pack, counts how many of its directions are installed, split
                // into internal and external ones. If no list exists at this point the loop
                // throws, the outer catch sets Error, and the finally block creates an empty list.
                for (LanguagePackInfo packInfo : getLangPacksList())
                {
                    int countInternal = 0;
                    int countExternal = 0;
                    boolean hasDirUpdates = false;

                    for (OfflineDirectionInfo dir : packInfo.getOfflineDirs())
                    {
                        for (IOfflineDirection localDir : tmpLocalDirs)
                        {
                            // Each catalog direction matches at most one installed direction, so
                            // each counter grows by at most one per direction.
                            if (dir.equals(localDir))
                            {
                                if (localDir.isInternal())
                                {
                                    ++countInternal;
                                }
                                else
                                {
                                    ++countExternal;
                                }

                                break;
                            }
                        }

                        if (dir.hasUpdates())
                        {
                            hasDirUpdates = true;
                        }

                        log(dir.toString() + " [" + (dir.hasUpdates() ? "HasUpdates" : "NoUpdates") + "] (ver. " + dir.getVersion() + ")");
                    }

                    // Packs are classified only while their state is still None. Bundles become
                    // NotInstalled and count as new. A pack whose directions are all installed
                    // externally gets Installed, or HasUpdates, as its directions state only. A
                    // partly installed pack becomes NotInstalled and counts as new. Example: a
                    // two-direction pack with one external install gives countExternal 1, not 2,
                    // so it becomes NotInstalled.
                    if (packInfo.getState() == EContentState.None)
                    {
                        if (packInfo.isAllDirections())
                        {
                            packInfo.setState(EContentState.NotInstalled);
                            packInfo.setDirsState(EContentState.NotInstalled);
                            contentResult = getActualResult(contentResult, EContentResult.NewLangPacks);
                        }
                        else if (countInternal != packInfo.getOfflineDirs().size())
                        {
                            if (countExternal == packInfo.getOfflineDirs().size())
                            {
                                packInfo.setDirsState(EContentState.Installed);

                                if (hasDirUpdates)
                                {
                                    packInfo.setDirsState(EContentState.HasUpdates);
                                    contentResult = getActualResult(contentResult, EContentResult.HasUpdates);
                                }
                            }
                            else
                            {
                                packInfo.setState(EContentState.NotInstalled);
                                packInfo.setDirsState(EContentState.NotInstalled);
                                contentResult = getActualResult(contentResult, EContentResult.NewLangPacks);
                            }
                        }
                        else
                        {
                            // all directions of the pack are built in
                            needInitLocal = false;

                            if (hasDirUpdates)
                            {
                                packInfo.setState(EContentState.HasUpdates);
                                contentResult = getActualResult(contentResult, EContentResult.HasUpdates);
                            }

                            internalPack = packInfo;
                        }
                    }

                    log(packInfo.getContentId() + " [" + packInfo.getState() + "]");
                }

                // The built-in pack is swapped to index 0. The local-pack step below treats index
                // 0 as the place where an Internal pack lives.
                if (internalPack != null)
                {
                    Collections.swap(languagePacks, getLangPacksList().indexOf(internalPack), 0);
                }
            }
            catch (Exception ex)
            {
                log("checkNewLangPack()", ex);
                setHelperState(EHelperState.Error);
            }
            finally
            {
                // Runs when no catalog pack was fully built in, or when no list exists at all.
                if (needInitLocal || getLangPacksList() == null)
                {
                    if (getLangPacksList() == null)
                    {
                        languagePacks = new ArrayList<LanguagePackInfo>();
                    }

                    // Installed directions are grouped in consecutive pairs, and each pair becomes
                    // a pack without content id or code; an odd last direction gets no pack. CD
                    // increases on each internal direction and resets on an external one, and it
                    // is not reset between pairs, so at a pair's end it is positive exactly when
                    // the pair's second direction is internal. Example: internal then external
                    // gives 1 then 0, an external pair; external then internal gives 0 then 1, an
                    // internal pair.
                    int countDirs = 0;
                    int CD = 0;
                    List<OfflineDirectionInfo> dirs = new ArrayList<OfflineDirectionInfo>();

                    for (OfflineDirectionInfo localDirInfo : tmpLocalDirs)
                    {
                        dirs.add(localDirInfo);

                        if (localDirInfo.isInternal())
                        {
                            ++CD;
                        }
                        else
                        {
                            CD = 0;
                        }

                        if (++countDirs == 2)
                        {
                            LanguagePackInfo localPack = new LanguagePackInfo(null, null);
                            localPack.setOfflineDirs(dirs);

                            if (CD > 0)
                            {
                                // An internal pair is inserted at the front as Internal unless the
                                // list's first pack is already Internal.
                                if (getLangPacksList().isEmpty() || getLangPacksList().get(0).getState() != EContentState.Internal)
                                {
                                    localPack.setState(EContentState.Internal);
                                    languagePacks.add(0, localPack);
                                }
                            }
                            else
                            {
                                // eq counts catalog directions, across all packs, whose string
                                // form matches one in this pair. The pair is added with its
                                // directions Installed only when eq differs from the pair size.
                                // Example: if the catalog holds both X and Y, eq is 2 and the pair
                                // is skipped; if it holds only X, eq is 1 and the pair is added.
                                int eq = 0;

                                if (!getLangPacksList().isEmpty())
                                {
                                    for (LanguagePackInfo pack : getLangPacksList())
                                    {
                                        for (OfflineDirectionInfo dir1 : pack.getOfflineDirs())
                                        {
                                            for (OfflineDirectionInfo dir2 : localPack.getOfflineDirs())
                                            {
                                                if (dir1.toString().equals(dir2.toString()))
                                                {
                                                    ++eq;

                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }

                                if (eq != localPack.getOfflineDirs().size())
                                {
                                    localPack.setDirsState(EContentState.Installed);
                                    languagePacks.add(localPack);
                                }
                            }

                            // The next pair is collected in a new list, and the counter restarts
                            // at zero.
                            dirs = new ArrayList<OfflineDirectionInfo>();
                            countDirs = 0;
                        }
                    }
                }

                // Every pack, whether from the catalog or local, gets its phrasebook, dictionary
                // and OCR states here. Any component in HasUpdates lifts the pack's overall state
                // and the result to HasUpdates.
                for (LanguagePackInfo packInfo : getLangPacksList())
                {
                    if (packInfo.getState() == EContentState.HasUpdates)
                    {
                        contentResult = getActualResult(contentResult, EContentResult.HasUpdates);
                    }

                    readPhrasebook(context, packInfo);

                    if (packInfo.getPhrasebookState() == EContentState.HasUpdates)
                    {
                        packInfo.setState(EContentState.HasUpdates);
                        contentResult = getActualResult(contentResult, EContentResult.HasUpdates);
                    }

                    readDictionary(context, packInfo);

                    if (packInfo.getDictionaryState() == EContentState.HasUpdates)
                    {
                        packInfo.setState(EContentState.HasUpdates);
                        contentResult = getActualResult(contentResult, EContentResult.HasUpdates);
                    }

                    readOcr(context, packInfo);

                    if (packInfo.getOcr1State() == EContentState.HasUpdates)
                    {
                        packInfo.setState(EContentState.HasUpdates);
                        contentResult = getActualResult(contentResult, EContentResult.HasUpdates);
                    }

                    if (packInfo.getOcr2State() == EContentState.HasUpdates)
                    {
                        packInfo.setState(EContentState.HasUpdates);
                        contentResult = getActualResult(contentResult, EContentResult.HasUpdates);
                    }
                }

                // Compares the list with the persisted copy to flag components that newly
                // appeared.
                contentResult = searchUpdates(context, contentResult);
            }

            return contentResult;
        }
    }

    /**
     * Settles states after ContentInstallerService reports on the pack at main_pos. With isError
     * it rolls transient states back; with isFinish or success it recomputes the overall state,
     * persists the list and broadcasts ACTION_INSTALLED. When isError and isFinish are both true,
     * both parts run. A position that has no pack fails at the first line.
     */
    public static void finishInstalling(final Context context, int main_pos, boolean isError, boolean isFinish)
    {
        log("finishInstalling(" + getLanguagePack(main_pos).toString() + ")");

        // The broadcast starts as ACTION_UPDATED, which reports an error without completion; the
        // completion path switches it to ACTION_INSTALLED.
        Intent intent = new Intent(ContentInstallerService.ACTION_UPDATED);
        final LanguagePackInfo packInfo = getLanguagePack(main_pos);
        // States are copied before any setter runs, so each switch below sees the state the
        // service left, not one already changed here.
        final EContentState langInfoState = packInfo.getState();
        final EContentState langInfoPhrasebookState = packInfo.getPhrasebookState();
        final EContentState langInfoDictionaryState = packInfo.getDictionaryState();
        final EContentState langInfoOcr1State = packInfo.getOcr1State();
        final EContentState langInfoOcr2State = packInfo.getOcr2State();
        final EContentState langInfoDirsState = packInfo.getDirsState();

        if (isError)
        {
            // The overall state is rolled back only for a whole-pack task that did not finish.
            // Downloading or CancelingInstall returns to Internal or NotInstalled, and Updating or
            // CancelingUpdate returns to HasUpdates.
            if (packInfo.getTask() == ILanguagePack.ETask.All && !isFinish)
            {
                switch (langInfoState)
                {
                    case Downloading:
                    case CancelingInstall:
                        packInfo.setState(packInfo.isInternal() ? EContentState.Internal : EContentState.NotInstalled);
                        break;

                    case Updating:
                    case CancelingUpdate:
                        packInfo.setState(EContentState.HasUpdates);
                        break;
                }
            }

            // Component rollbacks apply whatever the task, using the same mapping as the overall
            // state: an interrupted install returns to NotInstalled, and an interrupted update
            // returns to HasUpdates.
            switch (langInfoPhrasebookState)
            {
                case Downloading:
                case CancelingInstall:
                    packInfo.setPhrasebookState(EContentState.NotInstalled);
                    break;

                case Updating:
                case CancelingUpdate:
                    packInfo.setPhrasebookState(EContentState.HasUpdates);
                    break;
            }

            switch (langInfoDictionaryState)
            {
                case Downloading:
                case CancelingInstall:
                    packInfo.setDictionaryState(EContentState.NotInstalled);
                    break;

                case Updating:
                case CancelingUpdate:
                    packInfo.setDictionaryState(EContentState.HasUpdates);
            }

            switch (langInfoOcr1State)
            {
                case Downloading:
                case CancelingInstall:
                    packInfo.setOcr1State(EContentState.NotInstalled);
                    break;

                case Updating:
                case CancelingUpdate:
                    packInfo.setOcr1State(EContentState.HasUpdates);
            }

            switch (langInfoOcr2State)
            {
                case Downloading:
                case CancelingInstall:
                    packInfo.setOcr2State(EContentState.NotInstalled);
                    break;

                case Updating:
                case CancelingUpdate:
                    packInfo.setOcr2State(EContentState.HasUpdates);
            }

            switch (langInfoDirsState)
            {
                case Downloading:
                case CancelingInstall:
                    packInfo.setDirsState(EContentState.NotInstalled);
                    break;

                case Updating:
                case CancelingUpdate:
                    packInfo.setDirsState(EContentState.HasUpdates);
            }

            setHelperState(EHelperState.Error);
        }

        if (isFinish || !isError)
        {
            boolean isHavePackInfoUpdate = false;

            // For tasks other than All, the overall state is left alone while any direction still
            // reports updates; otherwise it is reset to Internal or NotInstalled.
            if (packInfo.getTask() != ILanguagePack.ETask.All)
            {
                for (OfflineDirectionInfo dir : packInfo.getOfflineDirs())
                {
                    if (dir.hasUpdates())
                    {
                        isHavePackInfoUpdate = true;
                        break;
                    }
                }
            }

            if (!isHavePackInfoUpdate)
            {
                packInfo.setState(packInfo.isInternal() ? EContentState.Internal : EContentState.NotInstalled);
            }

            // The list is persisted without dictionary info.
            ContentStore.writeLanguagePacks(context, getLangPacksList(), null);

            intent.setAction(ContentInstallerService.ACTION_INSTALLED);
            setHelperState(EHelperState.Done);
        }

        context.sendBroadcast(intent);
    }

    /**
     * Merges two scan results. Equal values or a None old value give the new one; HasUpdates
     * combined with NewLangPacks, in either order, gives NewLangPacksAndUpdates; anything else
     * keeps the old value. Example: None then HasUpdates gives HasUpdates, and then NewLangPacks
     * gives NewLangPacksAndUpdates.
     */
    private static EContentResult getActualResult(EContentResult oldValue, EContentResult newValue)
    {
        if (oldValue == newValue)
        {
            return oldValue;
        }

        switch (oldValue)
        {
            case None:
                return newValue;

            case HasUpdates:
            case NewLangPacks:
                if (newValue == EContentResult.HasUpdates || newValue == EContentResult.NewLangPacks)
                {
                    return EContentResult.NewLangPacksAndUpdates;
                }
        }

        return oldValue;
    }

    /**
     * Built lazily from the configured base and replaced by setContentUrl. Both paths lock
     * _lockContentUrl.
     */
    private static String _contentUrl = null;
    private static Object _lockContentUrl = new Object();

    public static String getContentUrl()
    {
        synchronized (_lockContentUrl)
        {
            if (_contentUrl == null)
            {
                // A fixed catalog path is appended to the base content URL on first use.
                _contentUrl = ConfigFile.getContentUrl() + "/offlinedict/android/mobileContentOne4.xml";
            }

            return _contentUrl;
        }
    }

    /**
     * Null until a catalog with a dictionary entry is parsed, or until it is restored from
     * storage.
     */
    public static OfflineDictionaryInfo getDictionaryInfo()
    {
        return dictionaryInfo;
    }

    /**
     * Returns the shared list itself, not a copy. The lock covers only reading the reference, so
     * callers iterate it without holding the lock.
     */
    public static List<LanguagePackInfo> getLangPacksList()
    {
        synchronized (languagePacksLock)
        {
            return languagePacks;
        }
    }

    /**
     * Returns null when no list is loaded or pos is out of range, because every exception is
     * swallowed.
     */
    public static LanguagePackInfo getLanguagePack(int pos)
    {
        try
        {
            return getLangPacksList().get(pos);
        }
        catch (Exception e)
        {
        }

        return null;
    }

    /**
     * Creates a new parser for each call while holding the shared factory's lock; configuration
     * errors are rethrown unchecked.
     */
    private static SAXParser getParser()
    {
        try
        {
            synchronized (parserFactory)
            {
                return parserFactory.newSAXParser();
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null for an invalid position instead of throwing.
     */
    public static EContentState getStateLangInfo(int pos)
    {
        try
        {
            return getLanguagePack(pos).getState();
        }
        catch (Exception e)
        {
        }

        return null;
    }

    public static boolean isHelperStateDone()
    {
        return (helperState == EHelperState.Done);
    }

    public static boolean isHelperStateError()
    {
        return (helperState == EHelperState.Error);
    }

    public static boolean isHelperStateNone()
    {
        return (helperState == EHelperState.None);
    }

    /**
     * RunAction is set by the delete and download flows; while it is set, checkNewLangPack and
     * startCheckNewLangPack do nothing.
     */
    public static boolean isHelperStateRunAction()
    {
        return (helperState == EHelperState.RunAction);
    }

    public static boolean isHelperStateSearchUpdate()
    {
        return (helperState == EHelperState.SearchUpdate);
    }

    /**
     * Reads a boolean from the application's manifest meta-data, defaulting to true when the key
     * is absent. It returns false when anything throws, including when there is no meta-data
     * bundle at all.
     */
    public static boolean isNeedAppBiling(Context context)
    {
        try
        {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;

            return bundle.getBoolean("com_talsafen_offline_need_app_biling", true);
        }
        catch (Exception e)
        {
        }

        return false;
    }

    /**
     * Synchronized on the class, so only one detail load runs at a time. It ensures a list exists,
     * then fetches config files for every direction, phrasebook and OCR entry, refreshes their
     * states, optionally waits for billing, and persists the result. On any failure it restores
     * the stored copy and rethrows.
     */
    public static synchronized void loadDetailsLangPack(Context context, boolean loadOnlyInternal, boolean reloadList, boolean useInAppBilling) throws InAppBillingException, IOException, TimeoutException, SAXException
    {
        log("loadDetailsLangPack(" + loadOnlyInternal + ", " + reloadList + ", " + useInAppBilling + ")");

        // Polls every 200 ms while a scan started by startCheckNewLangPack is pending.
        // Interruptions are ignored, so only a change of state ends the wait.
        while (isHelperStateSearchUpdate())
        {
            try
            {
                Thread.sleep(200);
            }
            catch (InterruptedException ex)
            {
            }
        }

        // The list lock is held across all network I/O below; checkNewLangPack takes the same lock
        // again, which works because Java monitors are re-entrant.
        synchronized (languagePacksLock)
        {
            // A running install keeps RunAction, so it is not reported as a search.
            if (!isHelperStateRunAction())
            {
                setHelperState(EHelperState.SearchUpdate);
            }

            // A full rescan happens only when it is requested or when no list has been loaded yet.
            if (reloadList || (getLangPacksList() == null))
            {
                checkNewLangPack(context);
            }

            try
            {
                // Without a connection the method goes straight to the catch block, which restores
                // the stored data and rethrows.
                if (!PMTNetUtils.isNetworkConnected(context))
                {
                    throw new UnknownHostException();
                }

                for (LanguagePackInfo packInfo : getLangPacksList())
                {
                    if (loadOnlyInternal && packInfo.getState() != EContentState.Internal)
                    {
                        continue;
                    }

                    // Becomes false as soon as one direction is not online, which decides the
                    // directions state after the loop.
                    boolean isDirsOnline = true;

                    for (OfflineDirectionInfo dir : packInfo.getOfflineDirs())
                    {
                        if (!dir.isOnline())
                        {
                            isDirsOnline = false;

                            // Each direction config is read from the network and then from assets.
                            // If both fail, the network exception is rethrown and ends the whole
                            // pass, including the remaining packs.
                            OfflineDirectionConfigHandler handler2 = new OfflineDirectionConfigHandler(dir);

                            try
                            {
                                PMTUtils.executeContentTry(dir.getUrl() + "/config.xml", HTTP_METHOD, getParser(), handler2);
                            }
                            catch (Exception ex)
                            {
                                try
                                {
                                    PMTUtils.executeContentFromAssets(context, dir.getUrl() + "/config.xml", getParser(), handler2);
                                }
                                catch (Exception inex)
                                {
                                    throw ex;
                                }
                            }

                            if (handler2.isOk())
                            {
                                log("Load OFFLINE-DIR [" + dir.toString() + "] files");

                                dir.setFiles(handler2.getFiles());
                            }
                        }

                        // Phrasebook and OCR configs are fetched for every direction, online or
                        // not, with the same network-then-assets fallback.
                        PhraseBookInfo phrasebook = dir.getPhraseBook();

                        if (phrasebook != null)
                        {
                            PhraseBookConfigHandler handler3 = new PhraseBookConfigHandler(phrasebook);

                            try
                            {
                                PMTUtils.executeContentTry(phrasebook.getUrl() + "/config.xml", HTTP_METHOD, getParser(), handler3);
                            }
                            catch (Exception ex)
                            {
                                try
                                {
                                    PMTUtils.executeContentFromAssets(context, phrasebook.getUrl() + "/config.xml", getParser(), handler3);
                                }
                                catch (Exception inex)
                                {
                                    throw ex;
                                }
                            }

                            if (handler3.isOk())
                            {
                                log("Load PHRASEBOOK [" + phrasebook.toString() + "] files");

                                phrasebook.setFiles(handler3.getFiles());
                            }
                        }

                        OcrLanguageData ocrData = dir.getOcrData();

                        if (ocrData != null)
                        {
                            OcrLanguageDataHandler handler4 = new OcrLanguageDataHandler(ocrData);

                            try
                            {
                                PMTUtils.executeContentTry(ocrData.getUrl() + "/config.xml", HTTP_METHOD, getParser(), handler4);
                            }
                            catch (Exception ex)
                            {
                                try
                                {
                                    PMTUtils.executeContentFromAssets(context, ocrData.getUrl() + "/config.xml", getParser(), handler4);
                                }
                                catch (Exception inex)
                                {
                                    throw ex;
                                }
                            }

                            if (handler4.isOk())
                            {
                                log("Load OCR [" + ocrData.toString() + "] files");

                                ocrData.setFiles(handler4.getFiles());
                            }
                        }
                    }

                    // A pack with at least one offline direction goes from None to NotInstalled. A
                    // pack with no directions, or with only online ones, is marked Online.
                    // Example: an empty direction list takes the else branch and becomes Online.
                    if (packInfo.getOfflineDirs().size() > 0 && !isDirsOnline)
                    {
                        if (packInfo.getDirsState() == EContentState.None)
                        {
                            packInfo.setDirsState(EContentState.NotInstalled);
                        }
                    }
                    else
                    {
                        packInfo.setDirsState(EContentState.Online);
                    }

                    // States are refreshed only after the file lists have been loaded;
                    // readPhrasebook still acts only on packs whose phrasebook state is None.
                    readPhrasebook(context, packInfo);

                    readOcr(context, packInfo);
                }

                // Billing is initialised, then checkAllPurchases is polled every 500 ms. Because
                // time2 is updated after each failed check, a TimeoutException is thrown at the
                // first failed check that comes more than 20000 ms after the start.
                if (useInAppBilling && isNeedAppBiling(context))
                {
                    InAppBilling.init(context);

                    long time1 = System.currentTimeMillis();
                    long time2 = time1;

                    while (!checkAllPurchases(context))
                    {
                        if (time2 - time1 > 20000)
                        {
                            throw new TimeoutException();
                        }

                        time2 = System.currentTimeMillis();

                        try
                        {
                            Thread.sleep(500);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    log("Load BILLING info");
                }

                // Only a complete, successful pass persists dictionary info together with the
                // list.
                ContentStore.writeLanguagePacks(context, getLangPacksList(), dictionaryInfo);
            }
            catch (Exception ex)
            {
                // While an action is running, the list and dictionary info in use are left
                // unreplaced and the state is not changed; otherwise both are read back from
                // ContentStore and Error is set before the exception is rethrown.
                if (!isHelperStateRunAction())
                {
                    languagePacks = ContentStore.readLanguagePacks(context, getLangPacksList());
                    dictionaryInfo = ContentStore.readDictionaryInfo(context, dictionaryInfo);
                    setHelperState(EHelperState.Error);
                }

                throw ex;
            }
            finally
            {
                // Pack descriptions are updated whenever billing was requested, even after a
                // failure.
                if (useInAppBilling)
                {
                    OfflineDirectionsController.updateLangPackDescr(context, getLangPacksList());
                }

                // Done is set only when neither an error nor a running action is recorded.
                if (!isHelperStateError() && !isHelperStateRunAction())
                {
                    setHelperState(EHelperState.Done);
                }
            }
        }
    }

    /**
     * Derives the dictionary state for one pack, but only while that state is still None.
     * countDict counts directions that have a dictionary, and countEq counts directions on the
     * installed list. Equal and positive gives Installed; countDict greater than a positive
     * countEq gives HasUpdates; a positive countDict gives NotInstalled; otherwise the state stays
     * None. Example: two directions with dictionaries, one installed, gives HasUpdates.
     */
    public static void readDictionary(Context context, LanguagePackInfo pack)
    {
        EContentState eContentState = pack.getDictionaryState();

        if (eContentState == EContentState.None)
        {
            if (dictionaryInfo != null)
            {
                dictionaryInfo.loadInfo(pack);
            }

            int countEq = 0;
            int countDict = 0;

            List<String> dictList = OfflineDictionaryController.loadInstalledList(context);

            // When the current installed list cannot be read, the older per-pack list is used
            // instead.
            if (dictList == null)
            {
                dictList = OfflineDictionaryController.loadInstalledListOld(context, pack);
            }

            for (OfflineDirectionInfo dir : pack.getOfflineDirs())
            {
                // countEq counts installed directions whether or not the catalog gives them a
                // dictionary. Example: two installed but only one with a dictionary gives
                // countDict 1 and countEq 2, which ends as NotInstalled.
                if (dictList != null && dictList.contains(dir.toString()))
                {
                    ++countEq;
                }

                if (dir.hasDictionary())
                {
                    ++countDict;
                }
            }

            if (countEq == countDict && countEq > 0)
            {
                eContentState = EContentState.Installed;
            }
            else if (countDict > countEq && countEq > 0)
            {
                eContentState = EContentState.HasUpdates;
            }
            else if (countDict > 0)
            {
                eContentState = EContentState.NotInstalled;
            }
        }

        // An internal pack is forced to HasUpdates whenever the shared dictionary has a newer
        // version, overriding both a computed state and one set earlier.
        if (dictionaryInfo != null && pack.isInternal() && dictionaryInfo.hasUpdate())
        {
            pack.setDictionaryState(EContentState.HasUpdates);
        }
        else
        {
            pack.setDictionaryState(eContentState);
        }
    }

    /**
     * Re-reads the shared dictionary config from the network only, ignoring failures, and stores
     * the handler's file list either way. It also sets the update flag when the catalog version is
     * newer.
     */
    public static void readDictionaryUpdate(Context context)
    {
        if (dictionaryInfo != null)
        {
            OfflineDictionaryConfigHandler hndlr = new OfflineDictionaryConfigHandler(getLangPacksList());

            try
            {
                PMTUtils.executeContentTry(dictionaryInfo.getURL() + "/config.xml", HTTP_METHOD, getParser(), hndlr);
            }
            catch (Exception ex)
            {
                // nothing
            }

            if (hndlr.isOk())
            {
                log("Load OFFLINE-DICT files");
            }

            dictionaryInfo.setFiles(hndlr.getFiles());

            if (dictionaryInfo.getVersionAndURL() != null)
            {
                if (OfflineDictionaryController.checkNewVersion(context, dictionaryInfo.getVersionAndURL().getVersion()))
                {
                    log("found NEW version dictionaries (" + ")");
                    dictionaryInfo.setUpdate(true);
                }
            }
        }
    }

    /**
     * Fills both OCR slots of a pack. Bundles are skipped; the slot ids come from the source
     * languages of the first two directions. Installed OCR data is matched to each direction by
     * source language to mark entries Installed, detect newer catalog versions and share file
     * lists. Slots that stay unmatched end as None or NotInstalled.
     */
    private static void readOcr(Context context, LanguagePackInfo pack)
    {
        if (pack == null)
        {
            return;
        }

        if (pack.isAllDirections())
        {
            return;
        }

        // Only directions 0 and 1 set ids: slot 1 takes the first direction's source prefix after
        // normalising it through Slid, and slot 2 takes the second's.
        for (int i = 0; i < pack.getOfflineDirs().size(); ++i)
        {
            OfflineDirectionInfo dir = pack.getOfflineDirs().get(i);

            if (i == 0)
            {
                pack.setOcr1Id(Slid.FromRFCPrefix(dir.getSource()).RFCPrefix());
            }
            else if (1 == i)
            {
                pack.setOcr2Id(Slid.FromRFCPrefix(dir.getSource()).RFCPrefix());
            }
        }

        EContentState ocr1State = pack.getOcr1State();
        EContentState ocr2State = pack.getOcr2State();

        // Once both slots have a state the method stops; updateOcr resets both to None so they are
        // recomputed.
        if (ocr1State != EContentState.None && ocr2State != EContentState.None)
        {
            return;
        }

        List<OcrLanguageData> ocrInfoList = OcrContentManager.getInstalledOcrData(context);

        // An empty installed list is treated like no list, so no matching is attempted.
        if (ocrInfoList != null && ocrInfoList.isEmpty())
        {
            ocrInfoList = null;
        }

        boolean isOcr1Exists = false;
        boolean isOcr2Exists = false;
        int countOcrExists = 0;

        for (OfflineDirectionInfo dir : pack.getOfflineDirs())
        {
            OcrLanguageData ocrData = dir.getOcrData();

            if (ocrData != null)
            {
                ++countOcrExists;
            }

            if (ocrInfoList != null)
            {
                for (OcrLanguageData ocr : ocrInfoList)
                {
                    Slid slid = Slid.FromRFCPrefix(dir.getSource());
                    // The first installed entry whose id equals this direction's source prefix is
                    // used, and the inner loop then stops.
                    if (ocr.getId().equals(slid.RFCPrefix()))
                    {
                        if (ocr.getId().equalsIgnoreCase(pack.getOcr1Id()))
                        {
                            isOcr1Exists = true;

                            if (ocr1State != EContentState.HasUpdates)
                            {
                                ocr1State = EContentState.Installed;
                            }
                        }
                        else if (ocr.getId().equalsIgnoreCase(pack.getOcr2Id()))
                        {
                            isOcr2Exists = true;

                            if (ocr2State != EContentState.HasUpdates)
                            {
                                ocr2State = EContentState.Installed;
                            }
                        }

                        if (ocrData != null)
                        {
                            ocrData.setState(OcrState.Installed);

                            // When the installed version orders before the catalog version, the
                            // matching slot becomes HasUpdates and the catalog entry is flagged
                            // HasUpdate. Later matches keep HasUpdates because of the guards
                            // above.
                            if (ocr.getVersion().compareTo(ocrData.getVersion()) < 0)
                            {
                                log("found NEW version OCR [" + ocr.toString() + "] (" + ocrData.getVersion() + ")");

                                if (ocrData.getId().equalsIgnoreCase(pack.getOcr1Id()))
                                {
                                    ocr1State = EContentState.HasUpdates;
                                }
                                else if (ocrData.getId().equalsIgnoreCase(pack.getOcr2Id()))
                                {
                                    ocr2State = EContentState.HasUpdates;
                                }

                                ocrData.setState(OcrState.HasUpdate);
                            }

                            // The catalog entry borrows the installed entry's file list only when
                            // it has none of its own.
                            if (dir.getOcrData().getFiles() == null)
                            {
                                dir.getOcrData().setFiles(ocr.getFiles());
                            }
                        }
                        else
                        {
                            // A direction without catalog OCR data adopts the installed entry's
                            // record.
                            dir.setOcrData(ocr);
                        }

                        break;
                    }
                }
            }
        }

        // An unmatched slot becomes None when its direction has no OCR data and NotInstalled when
        // it has some; a matched slot still at None becomes NotInstalled when any direction
        // carries OCR data.
        if (!isOcr1Exists)
        {
            if (pack.getOfflineDirs().get(0).getOcrData() == null)
            {
                ocr1State = EContentState.None;
            }
            else
            {
                ocr1State = EContentState.NotInstalled;
            }
        }
        else if (countOcrExists > 0 && ocr1State == EContentState.None)
        {
            ocr1State = EContentState.NotInstalled;
        }

        if (!isOcr2Exists)
        {
            if (pack.getOfflineDirs().get(1).getOcrData() == null)
            {
                ocr2State = EContentState.None;
            }
            else
            {
                ocr2State = EContentState.NotInstalled;
            }
        }
        else if (countOcrExists > 0 && ocr2State == EContentState.None)
        {
            ocr2State = EContentState.NotInstalled;
        }

        pack.setOcr1State(ocr1State);
        pack.setOcr2State(ocr2State);
    }

    /**
     * Derives the phrasebook state for one pack, only while it is None. Installed phrasebooks are
     * matched to directions by equal string forms, each match marks the catalog entry Installed,
     * and a newer catalog version marks it HasUpdate. The pack state then comes from the counts of
     * catalog and installed phrasebooks.
     */
    private static void readPhrasebook(Context context, LanguagePackInfo pack)
    {
        if (pack == null)
        {
            return;
        }

        EContentState phrasebookState = pack.getPhrasebookState();

        if (phrasebookState != EContentState.None)
        {
            return;
        }

        List<PhraseBookInfo> phraseBookList = PhraseBookHelper.getInstalledPhraseBook(context);

        if (phraseBookList != null && phraseBookList.isEmpty())
        {
            phraseBookList = null;
        }

        int countPBs = 0;
        int countPBsExists = 0;

        for (OfflineDirectionInfo dir : pack.getOfflineDirs())
        {
            PhraseBookInfo pb = dir.getPhraseBook();

            if (pb != null)
            {
                ++countPBs;
            }

            if (phraseBookList != null)
            {
                for (PhraseBookInfo pbook : phraseBookList)
                {
                    if (pbook.toString().equals(dir.toString()))
                    {
                        ++countPBsExists;

                        // Once any direction has produced HasUpdates, later matches cannot lower
                        // it back to Installed.
                        if (phrasebookState != EContentState.HasUpdates)
                        {
                            phrasebookState = EContentState.Installed;
                        }

                        if (pb != null)
                        {
                            pb.setState(PhraseBookState.Installed);

                            // The installed version ordering before the catalog version means the
                            // catalog offers an update.
                            if (pbook.getVersion().compareTo(pb.getVersion()) < 0)
                            {
                                log("found NEW version phrasebook [" + pbook.toString() + "] (" + pb.getVersion() + ")");
                                phrasebookState = EContentState.HasUpdates;
                                pb.setState(PhraseBookState.HasUpdate);
                            }

                            if (pb.getFiles() == null)
                            {
                                pb.setFiles(pbook.getFiles());
                            }
                        }
                        else
                        {
                            // A direction without a catalog phrasebook adopts the installed one's
                            // record.
                            dir.setPhraseBook(pbook);
                        }

                        break;
                    }
                }
            }
        }

        // Catalog phrasebooks with none installed give NotInstalled; more catalog phrasebooks than
        // installed matches give HasUpdates. Example: two in the catalog and one installed goes
        // from Installed to HasUpdates; none in either stays None.
        if (countPBs > 0 && phrasebookState == EContentState.None)
        {
            phrasebookState = EContentState.NotInstalled;
        }
        else if (countPBs > countPBsExists)
        {
            phrasebookState = EContentState.HasUpdates;
        }

        pack.setPhrasebookState(phrasebookState);
    }

    /**
     * Runs on its own thread because it may refresh details over the network, including up to
     * about 20 s of billing polling. It then builds push channel ids from the pack states and
     * registers them. Any exception is only logged, and in that case no channels are registered.
     */
    public static void registerPushChannels(final Context context)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    List<LanguagePackInfo> langPacks = null;

                    if (PMTNetUtils.isNetworkConnected(context))
                    {
                        // The list is refreshed with billing but not rescanned; a full scan
                        // follows only if there is still no list.
                        LanguagePackHelper.loadDetailsLangPack(context, false, false, true);

                        langPacks = getLangPacksList();

                        if (langPacks == null)
                        {
                            checkNewLangPack(context);

                            langPacks = getLangPacksList();
                        }
                    }
                    else
                    {
                        langPacks = getLangPacksList();
                    }

                    if (langPacks == null)
                    {
                        return;
                    }

                    List<String> channelsList = new ArrayList<String>();

                    // NotPurchased packs get no channel. Every other non-Internal pack gets a
                    // purchase channel from its content id with dots replaced by dashes, for
                    // example a.b.c becoming a-b-c. Installed or Internal packs also get a
                    // translator channel, and installed phrasebooks and dictionaries get their own
                    // channels keyed by the pack code.
                    for (LanguagePackInfo pack : langPacks)
                    {
                        if (pack.getState() == EContentState.NotPurchased)
                        {
                            continue;
                        }

                        if (pack.getState() != EContentState.Internal)
                        {
                            channelsList.add(PromtPush.getChannelId(pack.getContentId().replace(".", "-"), ComponentType.Purchage, pack.isInternal()));
                        }

                        if (pack.getState() == EContentState.Installed || pack.getState() == EContentState.Internal)
                        {
                            channelsList.add(PromtPush.getChannelId(pack.getCode(), ComponentType.Translator, true));
                        }

                        if (pack.getPhrasebookState() == EContentState.Installed)
                        {
                            channelsList.add(PromtPush.getChannelId(pack.getCode(), ComponentType.PhraseBook, true));
                        }

                        if (pack.getDictionaryState() == EContentState.Installed)
                        {
                            channelsList.add(PromtPush.getChannelId(pack.getCode(), ComponentType.OfflineDict, true));
                        }
                    }

                    PromtPush.registersChannels(context, channelsList.toArray(new String[channelsList.size()]));
                }
                catch (Exception ex)
                {
                    log("registerPushChannels(" + ex.toString() + ")");
                }
            }
        }).start();
    }

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, computed in int, which fits, and widened to long.
     */
    private static long getOneDayTime()
    {
        return 1000 * 60 * 60 * 24;
    }

    /**
     * Flags components that appeared since the last persisted list, for Installed and Internal
     * packs only. Each pack is compared with the first stored pack that has the same code, and
     * every new phrasebook or dictionary merges HasUpdates into the result. Without a list or a
     * stored copy the incoming result is returned unchanged.
     */
    private static EContentResult searchUpdates(Context context, EContentResult oldContentResult)
    {
        log("searchUpdates(" + oldContentResult + ")");
        if (getLangPacksList() == null)
        {
            return oldContentResult;
        }

        List<LanguagePackInfo> oldPacks = ContentStore.readLanguagePacks(context, null);

        if (oldPacks == null)
        {
            return oldContentResult;
        }

        EContentResult contentResult = oldContentResult;

        for (LanguagePackInfo packInfo : getLangPacksList())
        {
            if (packInfo.getState() != EContentState.Installed && packInfo.getState() != EContentState.Internal)
            {
                continue;
            }

            for (LanguagePackInfo oldPackInfo : oldPacks)
            {
                if (!packInfo.getCode().equals(oldPackInfo.getCode()))
                {
                    continue;
                }

                // Flags already stored are carried over first, so a component stays marked as new
                // across scans until something clears it.
                packInfo.setNewPhrasebook(oldPackInfo.hasNewPhrasebook());
                packInfo.setNewDictionary(oldPackInfo.hasNewDictionary());

                EContentState psPb = packInfo.getPhrasebookState();
                EContentState opsPb = oldPackInfo.getPhrasebookState();
                EContentState psDict = packInfo.getDictionaryState();
                EContentState opsDict = oldPackInfo.getDictionaryState();

                // A component whose state is now set but was None in the stored copy is new.
                // Example: a stored phrasebook state of None against a current NotInstalled sets
                // the new-phrasebook flag.
                if (psPb != EContentState.None && opsPb == EContentState.None)
                {
                    packInfo.setNewPhrasebook(true);
                    contentResult = getActualResult(contentResult, EContentResult.HasUpdates);
                }

                if (psDict != EContentState.None && opsDict == EContentState.None)
                {
                    packInfo.setNewDictionary(true);
                    contentResult = getActualResult(contentResult, EContentResult.HasUpdates);
                }

                // With both flags already set there is nothing left to find, so the per-direction
                // comparison is skipped.
                if (packInfo.hasNewPhrasebook() && packInfo.hasNewDictionary())
                {
                    break;
                }

                // Directions are paired by string form. For a component still NotInstalled, it
                // counts as new when the current direction has it and the stored direction did
                // not.
                for (OfflineDirectionInfo dir : packInfo.getOfflineDirs())
                {
                    for (OfflineDirectionInfo odir : oldPackInfo.getOfflineDirs())
                    {
                        if (!dir.toString().equals(odir.toString()))
                        {
                            continue;
                        }

                        if (psPb == EContentState.NotInstalled)
                        {
                            PhraseBookInfo pb = dir.getPhraseBook();
                            PhraseBookInfo opb = odir.getPhraseBook();

                            if (pb != null && opb == null)
                            {
                                packInfo.setNewPhrasebook(true);
                                contentResult = getActualResult(contentResult, EContentResult.HasUpdates);
                            }
                        }

                        if (psDict == EContentState.NotInstalled)
                        {
                            if (dir.hasDictionary() && !odir.hasDictionary())
                            {
                                packInfo.setNewDictionary(true);
                                contentResult = getActualResult(contentResult, EContentResult.HasUpdates);
                            }
                        }

                        break;
                    }
                }

                break;
            }
        }

        log("oldResult = " + contentResult + ")");
        return contentResult;
    }

    /**
     * The URL is compared case-insensitively. On a change the list is dropped and the state reset
     * to None without logging, so the next loadDetailsLangPack rescans from the new catalog.
     */
    public static void setContentUrl(String url)
    {
        synchronized (_lockContentUrl)
        {
            if (_contentUrl == null || !_contentUrl.equalsIgnoreCase(url))
            {
                _contentUrl = url;

                helperState = EHelperState.None;
                languagePacks = null;
            }
        }
    }

    /**
     * Setting the same state again is a no-op and is not logged.
     */
    public static void setHelperState(EHelperState state)
    {
        if (helperState == state)
        {
            return;
        }
        log("setHelperState(" + state + ")");
        helperState = state;
    }

    /**
     * Positions without a pack are ignored.
     */
    private static void setStateLangInfo(int pos, EContentState state)
    {
        LanguagePackInfo packInfo = getLanguagePack(pos);

        if (packInfo != null)
        {
            packInfo.setState(state);
        }
    }

    /**
     * Entry point for a user action on one component of the pack at pos. It picks that component's
     * state, records the task on the pack so later dialogs and the service know the target, and
     * dispatches: delete, cancel, download or purchase. It returns true once something is
     * dispatched, although the dialogs finish later; offline or unreachable content is reported as
     * UnknownHostException.
     */
    public static boolean startAction(final Activity activity, int pos, ETask task) throws UnknownHostException
    {
        LanguagePackInfo packInfo = getLanguagePack(pos);
        if (packInfo == null)
        {
            return false;
        }

        EContentState state;

        switch (task)
        {
            case Dirs:
                state = packInfo.getDirsState();
                break;
            case Phrasebooks:
                state = packInfo.getPhrasebookState();
                break;
            case Dictionaries:
                state = packInfo.getDictionaryState();
                break;
            case Ocr1:
                state = packInfo.getOcr1State();
                break;
            case Ocr2:
                state = packInfo.getOcr2State();
                break;
            // For a whole pack, only an install or update in progress is kept (so the user can
            // cancel); any other state counts as NotInstalled, so a whole-pack action always
            // starts a download or a cancel.
            case All:
                if (packInfo.getState() == EContentState.Downloading || packInfo.getState() == EContentState.Updating)
                {
                    state = packInfo.getState();
                }
                else
                {
                    state = EContentState.NotInstalled;
                }
                break;
            // Unknown tasks return before the task is recorded on the pack.
            default:
                return false;
        }

        log("startAction(" + task + ", " + state + ")");
        packInfo.setTask(task);

        switch (state)
        {
            case Installed:
                startDeleting(activity, pos);
                break;

            case Downloading:
            case Updating:
                stopDownloading(activity, pos);
                break;

            case Internal:
            case NotInstalled:

                if (!PMTNetUtils.isNetworkConnected(activity))
                {
                    throw new UnknownHostException();
                }

                // Both a false probe and a failing probe become UnknownHostException, so callers
                // handle a single error type.
                try
                {
                    if (!checkContent())
                    {
                        throw new UnknownHostException();
                    }
                }
                catch (Exception ex)
                {
                    throw new UnknownHostException();
                }

                startDownloading(activity, pos);

                break;

            // Updates check only connectivity, not the catalog probe.
            case HasUpdates:

                if (!PMTNetUtils.isNetworkConnected(activity))
                {
                    throw new UnknownHostException();
                }

                startDownloading(activity, pos);

                break;

            case NotPurchased:
                startPurchasing(activity, pos);
                break;

            default:
                return false;
        }

        return true;
    }

    /**
     * Sets SearchUpdate synchronously, so a concurrent loadDetailsLangPack waits, then scans on a
     * low-priority thread. When not forced, a scan is skipped if one ran less than a day ago and
     * the stored content marker already equals 3. Within a day with a different marker, the marker
     * is written and a scan runs anyway. In all other cases the check time is recorded before
     * scanning.
     */
    public static void startCheckNewLangPack(final Activity activity, final boolean isForced)
    {
        if (isHelperStateRunAction())
        {
            return;
        }

        log("startCheckNewLangPack()");
        setHelperState(EHelperState.SearchUpdate);

        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if (!isForced)
                {
                    try
                    {
                        if (getNowTime() - getCheckUpdateTime(activity) < getOneDayTime())
                        {
                            if (getContentVersion(activity) == 3)
                            {
                                setHelperState(EHelperState.None);
                                return;
                            }

                            putContentVersion(activity);
                        }
                        putCheckUpdateTime(activity);
                    }
                    catch (Exception ex)
                    {
                        // A preference failure is logged, and the thread ends without scanning or
                        // showing a notification.
                        log("putCheckUpdateTime()", ex);
                        return;
                    }
                }

                EContentResult result = EContentResult.None;

                try
                {
                    result = checkNewLangPack(activity);

                    // The state goes back to None right after the scan, which also replaces an
                    // Error set by checkNewLangPack.
                    setHelperState(EHelperState.None);

                    // wait until the activity has focus before showing the notification
                    while (true)
                    {
                        // Polls every 500 ms until the activity has focus, then waits 5 s more
                        // before showing the notification. A finishing activity ends the thread
                        // without one, while an interruption falls through and shows it at once.
                        if (activity.hasWindowFocus())
                        {
                            Thread.sleep(5000);
                            break;
                        }

                        if (activity.isFinishing())
                        {
                            return;
                        }

                        Thread.sleep(500);
                    }
                }
                catch (Exception e)
                {
                }

                // сообщаем о наличии изменений для контента
                PopupNotification.show(activity, result);
            }

            private long getCheckUpdateTime(Context context)
            {
                SharedPreferences pref = context.getSharedPreferences("PromtContent", ContextWrapper.MODE_PRIVATE);
                // A missing time reads as 0, so the first unforced run always counts as more than
                // a day old.
                return pref.getLong("PREF_LAST_CHECK_UPDATE", 0);
            }

            private int getContentVersion(Context context)
            {
                SharedPreferences pref = context.getSharedPreferences("PromtContent", ContextWrapper.MODE_PRIVATE);
                // A missing marker reads as 1, which differs from 3, so the first scan within a
                // day still runs and writes the marker.
                int version = pref.getInt("PREF_VERSION_CONTENT", 1);
                return version;
            }

            private long getNowTime()
            {
                Time nowTime = new Time();
                nowTime.setToNow();

                // Current time in milliseconds, taken from android.text.format.Time.
                return nowTime.toMillis(true);
            }

            private void putCheckUpdateTime(Context context)
            {
                SharedPreferences pref = context.getSharedPreferences("PromtContent", ContextWrapper.MODE_PRIVATE);
                SharedPreferences.Editor ed = pref.edit();
                ed.putLong("PREF_LAST_CHECK_UPDATE", getNowTime());
                // commit writes synchronously on this worker thread, so the time is stored before
                // the scan begins.
                ed.commit();
            }

            private void putContentVersion(Context context)
            {
                SharedPreferences pref = context.getSharedPreferences("PromtContent", ContextWrapper.MODE_PRIVATE);
                SharedPreferences.Editor ed = pref.edit();
                ed.putInt("PREF_VERSION_CONTENT", 3);
                ed.commit();
            }
        }, LOG_TAG);

        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Asks for confirmation, then runs the delete matching the task that startAction recorded.
     * ACTION_UPDATED is broadcast right after the deletion threads are started, before they
     * finish; cancelling does nothing.
     */
    public static void startDeleting(final Context context, final int pos)
    {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                if (which == AlertDialog.BUTTON_NEGATIVE)
                {
                }
                else if (which == AlertDialog.BUTTON_POSITIVE)
                {
                    try
                    {
                        LanguagePackInfo langInfo = getLanguagePack(pos);

                        switch (langInfo.getTask())
                        {
                            case All:
                                startDeletingAll(context, pos);
                                break;
                            case Dirs:
                                startDeletingDirs(context, langInfo);
                                break;
                            case Phrasebooks:
                                startDeletingPhrasebook(context, langInfo);
                                break;
                            case Dictionaries:
                                startDeletingDictionary(context, langInfo);
                                break;
                            case Ocr1:
                                startDeletingOcr1(context, langInfo);
                                break;
                            case Ocr2:
                                startDeletingOcr2(context, langInfo);
                                break;
                        }

                        context.sendBroadcast(new Intent(ContentInstallerService.ACTION_UPDATED));
                    }
                    catch (Exception e)
                    {
                        log("startDeleting() => DialogInterface.OnClickListener", e);
                    }
                }
            }
        };

        Dialogs.show(context, listener, R.string.purchase_title, R.string.dialog_delete_label, new int[]
        {
            R.string.uninstall, R.string.cancel
        });
    }

    /**
     * Sets RunAction and marks the pack Uninstalling, then deletes its directions on a worker
     * thread. Phrasebook and dictionary deletion run on their own threads, so Done, the persisted
     * list and ACTION_UNINSTALLED may come before those threads end.
     */
    public static void startDeletingAll(final Context context, int pos)
    {
        setHelperState(EHelperState.RunAction);

        final LanguagePackInfo langInfo = getLanguagePack(pos);

        log("startDeleting(" + langInfo.toString() + ")");
        langInfo.setState(EContentState.Uninstalling);

        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                OfflineDirectionsController.deleteDirection(context, langInfo);

                startDeletingPhrasebook(context, langInfo);
                startDeletingDictionary(context, langInfo);

                langInfo.setState(EContentState.NotInstalled);

                setHelperState(EHelperState.Done);

                ContentStore.writeLanguagePacks(context, getLangPacksList(), null);

                context.sendBroadcast(new Intent(ContentInstallerService.ACTION_UNINSTALLED));
            }
        }, LOG_TAG);

        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Skips packs without a dictionary state. Deletion runs on a worker thread, which afterwards
     * sets both the dictionary state and the overall state to NotInstalled and re-registers push
     * channels.
     */
    private static void startDeletingDictionary(final Context context, final LanguagePackInfo langInfo)
    {
        if (langInfo.getDictionaryState() == EContentState.None)
        {
            return;
        }

        langInfo.setDictionaryState(EContentState.Uninstalling);

        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                OfflineDictionaryController.delete(context, langInfo);

                langInfo.setDictionaryState(EContentState.NotInstalled);
                langInfo.setState(EContentState.NotInstalled);

                context.sendBroadcast(new Intent(ContentInstallerService.ACTION_UPDATED));

                registerPushChannels(context);
            }
        }, LOG_TAG);

        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Sets RunAction, deletes the pack's directions on a worker thread, and then resets the
     * directions state and the overall state, sets Done, persists the list and broadcasts
     * ACTION_UNINSTALLED.
     */
    public static void startDeletingDirs(final Context context, final LanguagePackInfo langInfo)
    {
        setHelperState(EHelperState.RunAction);

        log("startDeleting(" + langInfo.toString() + ")");
        langInfo.setDirsState(EContentState.Uninstalling);

        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                OfflineDirectionsController.deleteDirection(context, langInfo);

                langInfo.setDirsState(EContentState.NotInstalled);
                langInfo.setState(EContentState.NotInstalled);

                setHelperState(EHelperState.Done);

                ContentStore.writeLanguagePacks(context, getLangPacksList(), null);

                context.sendBroadcast(new Intent(ContentInstallerService.ACTION_UNINSTALLED));
            }
        }, LOG_TAG);

        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Uninstalls the installed OCR data for slot 1's language. Every pack that uses the same
     * language in either slot, and every direction carrying OCR data with that id, is then marked
     * NotInstalled before the list is persisted and push channels are re-registered.
     */
    private static void startDeletingOcr1(final Context context, final LanguagePackInfo langInfo)
    {
        if (langInfo.getOcr1State() == EContentState.None)
        {
            return;
        }

        langInfo.setOcr1State(EContentState.Uninstalling);

        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Only entries in the Installed state are collected, so an entry flagged HasUpdate
                // is not uninstalled here.
                List<OcrLanguageData> ocs = new ArrayList<OcrLanguageData>();
                String id = langInfo.getOcr1Id();
                for (final OcrLanguageData old : OcrContentManager.getInstalledOcrData(context))
                {
                    if (old.getId().equalsIgnoreCase(id))
                    {
                        if (old != null)
                        {
                            if (old.getState() == OcrState.Installed)
                            {
                                ocs.add(old);
                            }
                        }
                    }
                }

                if (!ocs.isEmpty())
                {
                    OcrContentManager.uninstallingOcrData(context, ocs);
                }
                for (final OcrLanguageData old : ocs)
                {
                    old.setState(OcrState.NotInstalled);
                }

                langInfo.setOcr1State(EContentState.NotInstalled);
                langInfo.setState(EContentState.NotInstalled);

                // Because OCR data is shared by language, other packs whose slot 1 or slot 2 uses
                // this id change as well.
                updateOcrState(langInfo.getOcr1Id(), EContentState.NotInstalled);

                for (LanguagePackInfo l : getLangPacksList())
                {
                    for (OfflineDirectionInfo d : l.getOfflineDirs())
                    {
                        if (d.getOcrData() != null)
                        {
                            if (d.getOcrData().getId().equalsIgnoreCase(id))
                            {
                                d.getOcrData().setState(OcrState.NotInstalled);
                            }
                        }
                    }
                }

                ContentStore.writeLanguagePacks(context, getLangPacksList(), null);

                context.sendBroadcast(new Intent(ContentInstallerService.ACTION_UPDATED));

                registerPushChannels(context);
            }
        }, LOG_TAG);

        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Same flow as slot 1, using slot 2's id; here the directions' OCR data is reset before the
     * pack states are.
     */
    private static void startDeletingOcr2(final Context context, final LanguagePackInfo langInfo)
    {
        if (langInfo.getOcr2State() == EContentState.None)
        {
            return;
        }

        langInfo.setOcr2State(EContentState.Uninstalling);

        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                List<OcrLanguageData> ocs = new ArrayList<OcrLanguageData>();
                String id = langInfo.getOcr2Id();
                for (final OcrLanguageData old : OcrContentManager.getInstalledOcrData(context))
                {
                    if (old.getId().equalsIgnoreCase(id))
                    {
                        if (old != null)
                        {
                            if (old.getState() == OcrState.Installed)
                            {
                                ocs.add(old);
                            }
                        }
                    }
                }

                if (!ocs.isEmpty())
                {
                    OcrContentManager.uninstallingOcrData(context, ocs);
                }

                for (LanguagePackInfo l : getLangPacksList())
                {
                    for (OfflineDirectionInfo d : l.getOfflineDirs())
                    {
                        if (d.getOcrData() != null)
                        {
                            if (d.getOcrData().getId().equalsIgnoreCase(id))
                            {
                                d.getOcrData().setState(OcrState.NotInstalled);
                            }
                        }
                    }
                }
                langInfo.setOcr2State(EContentState.NotInstalled);
                langInfo.setState(EContentState.NotInstalled);

                updateOcrState(langInfo.getOcr2Id(), EContentState.NotInstalled);

                ContentStore.writeLanguagePacks(context, getLangPacksList(), null);

                context.sendBroadcast(new Intent(ContentInstallerService.ACTION_UPDATED));

                registerPushChannels(context);
            }
        }, LOG_TAG);

        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Uninstalls only the pack's phrasebooks that are in the Installed state, then refreshes the
     * installed-phrasebook cache so a later readPhrasebook sees the change.
     */
    private static void startDeletingPhrasebook(final Context context, final LanguagePackInfo langInfo)
    {
        if (langInfo.getPhrasebookState() == EContentState.None)
        {
            return;
        }

        langInfo.setPhrasebookState(EContentState.Uninstalling);

        final Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                List<PhraseBookInfo> pbs = new ArrayList<PhraseBookInfo>();

                for (final OfflineDirectionInfo dirInfo : langInfo.getOfflineDirs())
                {
                    PhraseBookInfo pInfo = dirInfo.getPhraseBook();
                    if (pInfo != null)
                    {
                        if (pInfo.getState() == PhraseBookInfo.PhraseBookState.Installed)
                        {
                            pbs.add(pInfo);
                        }
                    }
                }

                if (!pbs.isEmpty())
                {
                    PhraseBookHelper.uninstallingPhraseBook(context, pbs);
                }
                PhraseBookHelper.updateInstalledPhrasebooks();

                langInfo.setPhrasebookState(EContentState.NotInstalled);
                langInfo.setState(EContentState.NotInstalled);

                context.sendBroadcast(new Intent(ContentInstallerService.ACTION_UPDATED));

                registerPushChannels(context);
            }
        }, LOG_TAG);

        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Works out the unpacked size needed and the download size for the recorded task in megabytes,
     * checks free storage, and shows a dialog. If space is short, the dialog has no buttons and no
     * listener. If the user confirms, the affected states are set to in-progress, RunAction is set
     * and ContentInstallerService is started for the pack.
     */
    public static void startDownloading(final Context context, final int pos)
    {
        log("startDownloading()");

        final LanguagePackInfo langInfo = getLanguagePack(pos);
        if (langInfo == null)
        {
            return;
        }

        final ETask task = langInfo.getTask();

        // reload the dictionary file list if it is missing
        if (task == ETask.Dictionaries && getDictionaryInfo() != null && getDictionaryInfo().getFiles(langInfo) == null)
        {
            try
            {
                readDictionaryUpdate(context);
            }
            catch (Exception ex)
            {
                // nothing
            }
        }

        float availableSpace = 0;
        String msg = null;
        String[] btn = new String[]
        {
            context.getString(R.string.install), context.getString(R.string.cancel)
        };
        // min_sp collects the unpacked size that must fit into free storage, and loadSpace the
        // download size shown to the user.
        float min_sp = 0;
        float loadSpace = 0;

        // On an update, a whole-pack task counts only the directions and components that report
        // updates.
        if (langInfo.getState() == EContentState.HasUpdates)
        {
            if (task == ETask.All)
            {
                for (final OfflineDirectionInfo dir : langInfo.getOfflineDirs())
                {
                    if (dir.hasUpdates())
                    {
                        // Direction sizes in bytes are converted to megabytes by dividing by 1024
                        // twice.
                        min_sp += (dir.getFilesSize() / (1024.0f * 1024.0f));
                        loadSpace += (dir.getZipFilesSize() / 1024 / 1024);
                    }
                }

                if (langInfo.getPhrasebookState() == EContentState.HasUpdates)
                {
                    min_sp += langInfo.getUpdatePbFilesSize();
                    loadSpace += langInfo.getUpdatePbZipFilesSize();
                }
                if (langInfo.getDictionaryState() == EContentState.HasUpdates)
                {
                    min_sp += langInfo.getEdFilesSize();
                    loadSpace += langInfo.getEdZipFilesSize();
                }
                if (langInfo.getOcr1State() == EContentState.HasUpdates)
                {
                    min_sp += langInfo.getOcr1FilesSize();
                    loadSpace += langInfo.getOcr1ZipFilesSize();
                }
                if (langInfo.getOcr2State() == EContentState.HasUpdates)
                {
                    min_sp += langInfo.getOcr2FilesSize();
                    loadSpace += langInfo.getOcr2ZipFilesSize();
                }
            }
            else if (task == ETask.Phrasebooks)
            {
                if (langInfo.getPhrasebookState() == EContentState.HasUpdates)
                {
                    min_sp += langInfo.getUpdatePbFilesSize();
                    loadSpace += langInfo.getUpdatePbZipFilesSize();
                }
                else
                {
                    min_sp += langInfo.getPbFilesSize();
                    loadSpace += langInfo.getPbZipFilesSize();
                }
            }
            else if (task == ETask.Dictionaries)
            {
                if (langInfo.getDictionaryState() == EContentState.HasUpdates)
                {
                    min_sp += langInfo.getEdFilesSize();
                    loadSpace += langInfo.getEdZipFilesSize();
                }
                else
                {
                    min_sp += langInfo.getEdFilesSize();
                    loadSpace += langInfo.getEdZipFilesSize();
                }
            }
            else if (task == ETask.Ocr1)
            {
                if (langInfo.getOcr1State() == EContentState.HasUpdates)
                {
                    min_sp += langInfo.getOcr1FilesSize();
                    loadSpace += langInfo.getOcr1ZipFilesSize();
                }
                else
                {
                    min_sp += langInfo.getOcr1FilesSize();
                    loadSpace += langInfo.getOcr1ZipFilesSize();
                }
            }
            else if (task == ETask.Ocr2)
            {
                if (langInfo.getOcr2State() == EContentState.HasUpdates)
                {
                    min_sp += langInfo.getOcr2FilesSize();
                    loadSpace += langInfo.getOcr2ZipFilesSize();
                }
                else
                {
                    min_sp += langInfo.getOcr2FilesSize();
                    loadSpace += langInfo.getOcr2ZipFilesSize();
                }
            }
            else if (task == ETask.Dirs)
            {
                for (final OfflineDirectionInfo dir : langInfo.getOfflineDirs())
                {
                    if (dir.hasUpdates())
                    {
                        min_sp += (dir.getFilesSize() / (1024.0f * 1024.0f));
                        loadSpace += (dir.getZipFilesSize() / 1024 / 1024);
                    }
                }
            }
        }
        else
        {
            // On a fresh whole-pack install, only the components selected on the pack are counted.
            if (task == ETask.All)
            {
                if (langInfo.isSelectedDirs())
                {
                    min_sp += langInfo.getFilesSize();
                    loadSpace += langInfo.getZipFilesSize();
                }
                if (langInfo.isSelectedPhrasebooks())
                {
                    min_sp += langInfo.getPbFilesSize();
                    loadSpace += langInfo.getPbZipFilesSize();
                }
                if (langInfo.isSelectedDictionary())
                {
                    min_sp += langInfo.getEdFilesSize();
                    loadSpace += langInfo.getEdZipFilesSize();
                }
                if (langInfo.isSelectedOcr1())
                {
                    min_sp += langInfo.getOcr1FilesSize();
                    loadSpace += langInfo.getOcr1ZipFilesSize();
                }
                if (langInfo.isSelectedOcr2())
                {
                    min_sp += langInfo.getOcr2FilesSize();
                    loadSpace += langInfo.getOcr2ZipFilesSize();
                }
            }
            else if (task == ETask.Phrasebooks)
            {
                min_sp += langInfo.getPbFilesSize();
                loadSpace += langInfo.getPbZipFilesSize();
            }
            else if (task == ETask.Dictionaries)
            {
                min_sp += langInfo.getEdFilesSize();
                loadSpace += langInfo.getEdZipFilesSize();
            }
            else if (task == ETask.Ocr1)
            {
                min_sp += langInfo.getOcr1FilesSize();
                loadSpace += langInfo.getOcr1ZipFilesSize();
            }
            else if (task == ETask.Ocr2)
            {
                min_sp += langInfo.getOcr2FilesSize();
                loadSpace += langInfo.getOcr2ZipFilesSize();
            }
            else if (task == ETask.Dirs)
            {
                min_sp += langInfo.getFilesSize();
                loadSpace += langInfo.getZipFilesSize();
            }
        }

        // Free storage is converted from bytes to megabytes so it can be compared with min_sp.
        availableSpace = FileSystemInfo.getFreeMemoryByte(context) / (1024.0f * 1024.0f);

        // The message asks for the shortfall plus 10 MB. Example: 120 MB needed with 100 MB free
        // asks for 30 MB.
        if (availableSpace < min_sp)
        {
            btn = new String[0];
            msg = String.format(context.getString(R.string.details_label_little_space), (min_sp - availableSpace + 10));
        }
        else
        {
            msg = String.format(context.getString(R.string.dialog_download_label), loadSpace);
        }

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                if (which == AlertDialog.BUTTON_NEGATIVE)
                {
                }
                else if (which == AlertDialog.BUTTON_POSITIVE)
                {
                    try
                    {
                        final Intent intent = new Intent(context, ContentInstallerService.class);
                        intent.putExtra("EXTRA_POS", pos);

                        // After an earlier error the service is told to reload details before it
                        // installs.
                        if (isHelperStateError())
                        {
                            intent.putExtra("EXTRA_LOAD_DETAILS", true);
                        }

                        if (task == ETask.All)
                        {
                            // NotInstalled or None becomes Downloading and HasUpdates becomes
                            // Updating. An Internal pack keeps its state and instead switches each
                            // selected component to Downloading.
                            if (langInfo.getState() == EContentState.NotInstalled || langInfo.getState() == EContentState.None)
                            {
                                langInfo.setState(EContentState.Downloading);
                            }
                            else if (langInfo.getState() == EContentState.HasUpdates)
                            {
                                langInfo.setState(EContentState.Updating);
                            }

                            if (langInfo.getState() == EContentState.Internal)
                            {
                                if (langInfo.isSelectedPhrasebooks())
                                {
                                    langInfo.setPhrasebookState(EContentState.Downloading);
                                }
                                if (langInfo.isSelectedDictionary())
                                {
                                    langInfo.setDictionaryState(EContentState.Downloading);
                                }
                                if (langInfo.isSelectedOcr1())
                                {
                                    langInfo.setOcr1State(EContentState.Downloading);
                                }
                                if (langInfo.isSelectedOcr2())
                                {
                                    langInfo.setOcr2State(EContentState.Downloading);
                                }
                            }
                        }
                        else if (task == ETask.Phrasebooks)
                        {
                            if (langInfo.getPhrasebookState() == EContentState.NotInstalled)
                            {
                                langInfo.setPhrasebookState(EContentState.Downloading);
                            }
                            else if (langInfo.getPhrasebookState() == EContentState.HasUpdates)
                            {
                                langInfo.setPhrasebookState(EContentState.Updating);
                            }
                        }
                        else if (task == ETask.Dictionaries)
                        {
                            if (langInfo.getDictionaryState() == EContentState.NotInstalled)
                            {
                                langInfo.setDictionaryState(EContentState.Downloading);
                            }
                            else if (langInfo.getDictionaryState() == EContentState.HasUpdates)
                            {
                                langInfo.setDictionaryState(EContentState.Updating);
                            }
                        }
                        else if (task == ETask.Ocr1)
                        {
                            if (langInfo.getOcr1State() == EContentState.NotInstalled)
                            {
                                langInfo.setOcr1State(EContentState.Downloading);
                            }
                            else if (langInfo.getOcr1State() == EContentState.HasUpdates)
                            {
                                langInfo.setOcr1State(EContentState.Updating);
                            }
                        }
                        else if (task == ETask.Ocr2)
                        {
                            if (langInfo.getOcr2State() == EContentState.NotInstalled)
                            {
                                langInfo.setOcr2State(EContentState.Downloading);
                            }
                            else if (langInfo.getOcr2State() == EContentState.HasUpdates)
                            {
                                langInfo.setOcr2State(EContentState.Updating);
                            }
                        }
                        else if (task == ETask.Dirs)
                        {
                            if (langInfo.getDirsState() == EContentState.NotInstalled)
                            {
                                langInfo.setDirsState(EContentState.Downloading);
                            }
                            else if (langInfo.getDirsState() == EContentState.HasUpdates)
                            {
                                langInfo.setDirsState(EContentState.Updating);
                            }
                        }

                        // RunAction is set before the service starts, so scans that begin
                        // meanwhile skip instead of replacing the list.
                        setHelperState(EHelperState.RunAction);
                        context.sendBroadcast(new Intent(ContentInstallerService.ACTION_UPDATED));
                        context.startService(intent);
                    }
                    catch (Exception e)
                    {
                        log("startDownloading() => DialogInterface.OnClickListener", e);
                    }
                }
            }
        };

        // The listener is passed only when there are buttons, so the not-enough-space dialog
        // offers no action.
        Dialogs.show(context, btn.length == 0 ? null : listener, context.getString(R.string.purchase_title), msg, btn);
    }

    /**
     * Installs a local file as an external direction for the given pack and returns the
     * controller's result.
     */
    public static boolean startInstalling(final Context context, File installFile, final LanguagePackInfo presetPack)
    {
        log("startInstalling(" + presetPack.toString() + ")");

        return OfflineDirectionsController.installExternalDirection(context, installFile, presetPack);
    }

    /**
     * Marks the pack Purchasing and starts the purchase on the UI thread, where a Handler can be
     * created on the main Looper. A message with what 0 means success: the list is persisted and
     * the pack becomes NotInstalled, and for a bundle the purchase details are re-checked so
     * covered packs change too. Any other what value sets NotPurchased.
     */
    private static void startPurchasing(final Activity activity, final int pos)
    {
        log("startPurchasing()");

        setStateLangInfo(pos, EContentState.Purchasing);

        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Handler handler = new Handler(new Handler.Callback()
                {
                    @Override
                    public boolean handleMessage(Message msg)
                    {
                        if (msg != null)
                        {
                            if (msg.what == 0)
                            {
                                ContentStore.writeLanguagePacks(activity, getLangPacksList(), null);
                                setStateLangInfo(pos, EContentState.NotInstalled);

                                if (getLanguagePack(pos).isAllDirections())
                                {
                                    try
                                    {
                                        checkAllPurchases(activity);
                                    }
                                    catch (Exception ex)
                                    {
                                        // skip error
                                    }
                                }
                            }
                            else
                            {
                                setStateLangInfo(pos, EContentState.NotPurchased);
                            }

                            activity.sendBroadcast(new Intent(ContentInstallerService.ACTION_UPDATED));

                            return true;
                        }

                        return false;
                    }
                });

                InAppBilling.buyPurchase(activity, getLanguagePack(pos).getContentId(), handler);
            }
        });
    }

    /**
     * Asks for confirmation, then moves the recorded task's component from Downloading to
     * CancelingInstall or from Updating to CancelingUpdate. It broadcasts ACTION_UPDATED and then
     * ACTION_STOP; finishInstalling later maps the Canceling states back.
     */
    private static void stopDownloading(final Context context, final int pos)
    {
        log("stopDownloading(" + getLanguagePack(pos).toString() + ")");

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                if (which == AlertDialog.BUTTON_NEGATIVE)
                {
                }
                else if (which == AlertDialog.BUTTON_POSITIVE)
                {
                    try
                    {
                        final LanguagePackInfo langInfo = getLanguagePack(pos);

                        switch (langInfo.getTask())
                        {
                            case All:
                                if (langInfo.getState() == EContentState.Downloading)
                                {
                                    langInfo.setState(EContentState.CancelingInstall);
                                }
                                else if (langInfo.getState() == EContentState.Updating)
                                {
                                    langInfo.setState(EContentState.CancelingUpdate);
                                }
                                break;

                            case Dirs:
                                if (langInfo.getDirsState() == EContentState.Downloading)
                                {
                                    langInfo.setDirsState(EContentState.CancelingInstall);
                                }
                                else if (langInfo.getDirsState() == EContentState.Updating)
                                {
                                    langInfo.setDirsState(EContentState.CancelingUpdate);
                                }
                                break;

                            case Phrasebooks:
                                if (langInfo.getPhrasebookState() == EContentState.Downloading)
                                {
                                    langInfo.setPhrasebookState(EContentState.CancelingInstall);
                                }
                                else if (langInfo.getPhrasebookState() == EContentState.Updating)
                                {
                                    langInfo.setPhrasebookState(EContentState.CancelingUpdate);
                                }
                                break;

                            case Dictionaries:
                                if (langInfo.getDictionaryState() == EContentState.Downloading)
                                {
                                    langInfo.setDictionaryState(EContentState.CancelingInstall);
                                }
                                else if (langInfo.getDictionaryState() == EContentState.Updating)
                                {
                                    langInfo.setDictionaryState(EContentState.CancelingUpdate);
                                }
                                break;

                            case Ocr1:
                                if (langInfo.getOcr1State() == EContentState.Downloading)
                                {
                                    langInfo.setOcr1State(EContentState.CancelingInstall);
                                }
                                else if (langInfo.getOcr1State() == EContentState.Updating)
                                {
                                    langInfo.setOcr1State(EContentState.CancelingUpdate);
                                }
                                break;

                            case Ocr2:
                                if (langInfo.getOcr2State() == EContentState.Downloading)
                                {
                                    langInfo.setOcr2State(EContentState.CancelingInstall);
                                }
                                else if (langInfo.getOcr2State() == EContentState.Updating)
                                {
                                    langInfo.setOcr2State(EContentState.CancelingUpdate);
                                }
                                break;
                        }
                        context.sendBroadcast(new Intent(ContentInstallerService.ACTION_UPDATED));
                        context.sendBroadcast(new Intent(ContentInstallerService.ACTION_STOP));
                    }
                    catch (Exception e)
                    {
                        log("stopDownloading() => DialogInterface.OnClickListener", e);
                    }
                }
            }
        };

        Dialogs.show(context, listener, R.string.purchase_title, R.string.dialog_cancel_label, new int[]
        {
            R.string.yes, R.string.cancel
        });
    }

    /**
     * Resets both OCR slots of every pack to None so readOcr recomputes them from the installed
     * OCR data; any exception is only printed.
     */
    public static void updateOcr(Context context)
    {
        try
        {
            for (final LanguagePackInfo l : getLangPacksList())
            {
                l.setOcr1State(EContentState.None);
                l.setOcr2State(EContentState.None);

                readOcr(context, l);
            }
        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sets the given state on every pack whose slot 1 or slot 2 id matches case-insensitively, and
     * clears the new flag for slot 1 only. Packs whose ids are null never match.
     */
    public static void updateOcrState(String id, EContentState state)
    {
        for (LanguagePackInfo l : getLangPacksList())
        {
            if (id.equalsIgnoreCase(l.getOcr1Id()))
            {
                l.setOcr1State(state);
                l.setNewOcr1(false);
            }
            if (id.equalsIgnoreCase(l.getOcr2Id()))
            {
                l.setOcr2State(state);
            }
        }
    }
}
