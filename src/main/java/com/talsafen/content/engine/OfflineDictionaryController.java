/*
 * Manages the dictionary installed on the device through static helpers. Each query opens an
 * OfflineDictionary2Installation on the dictionary folder and closes it in a finally block.
 * install moves the downloaded files, then config.xml, into the folder and checks, direction by
 * direction, that every needed file is present. delete removes each direction's files and drops
 * the whole folder when nothing is left. Both keep the keys of installed directions in
 * SharedPreferences as one semicolon-joined string, which loadInstalledList splits again.
 */
package com.talsafen.content.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.talsafen.content.engine.OfflineDictionaryConfigHandler.DictFileInfo;
import com.talsafen.promtservicelib.DataLocationManager;
import com.talsafen.promtservicelib.IOfflineDictionaryInstallation;
import com.talsafen.promtservicelib.MobileContent2;
import com.talsafen.promtservicelib.OfflineDictionary2Config;
import com.talsafen.promtservicelib.OfflineDictionary2Installation;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.Slid;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The offline dictionary on the device: its SQLite files and config.xml in one folder
 * (getDictionaryDir, <data location>/dictionary), the layout OfflineDictionary2Installation reads.
 * Which directions were installed is kept in the preferences "PromtOfflineDictionary".
 */
public class OfflineDictionaryController
{
    private static final String LOG_TAG = "com.talsafen.content.engine.OfflineDictionaryController";

    private static final String PREFS_NAME = "PromtOfflineDictionary";
    /**
     * Key of the semicolon-joined list of direction keys, for example "a;b".
     */
    private static final String PREF_INSTALLED = "installed";

    /**
     * Folder of the installed dictionary; OfflineDictionary2Installation is made on it.
     */
    public static File getDictionaryDir(Context context)
    {
        return new File(DataLocationManager.getDataLocationPath(context) + "/dictionary");
    }

    private static OfflineDictionary2Installation getInstallation(Context context)
    {
        return new OfflineDictionary2Installation(getDictionaryDir(context), context, false);
    }

    private static PMTUtils.Direction toDirection(OfflineDirectionInfo dir)
    {
        // Both ends are turned from RFC prefixes into language ids, the form the installation uses
        // to find direction files.
        return new PMTUtils.Direction(Slid.FromRFCPrefix(dir.getSource()).Id(), Slid.FromRFCPrefix(dir.getTarget()).Id());
    }

    private static void saveInstalledList(Context context, List<String> list)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // commit writes synchronously. An empty list is stored as an empty string, which
        // loadInstalledList reads as an empty list rather than null. A key containing ";" would
        // come back split in two.
        prefs.edit().putString(PREF_INSTALLED, TextUtils.join(";", list)).commit();
    }

    /**
     * True when a direction's files of the dictionary are installed (whether or not they pass
     * the installation's binding check, which is made when they are opened).
     */
    public static boolean checkDictByDir(Context context, int srcLid, int tgtLid)
    {
        OfflineDictionary2Installation installation = getInstallation(context);

        try
        {
            OfflineDictionary2Installation.FileInfo fi = installation.getDirectionDBInfo(srcLid, tgtLid);

            // The info is null when the installed config has no file for this pair.
            return fi != null && fi.installed;
        }
        catch (Exception ex)
        {
            // Any failure, such as a folder with no readable config, counts as not installed.
            return false;
        }
        finally
        {
            installation.close();
        }
    }

    /**
     * True when a dictionary is installed and version (major.minor...) is newer than its own.
     */
    public static boolean checkNewVersion(Context context, String version)
    {
        OfflineDictionary2Installation installation = getInstallation(context);

        try
        {
            // With no valid installation there is nothing to update, so the offered version is
            // never reported as newer.
            if (!installation.isValid())
            {
                return false;
            }

            return new MobileContent2.Version(version).isGreaterThen(new MobileContent2.Version(installation.getVersion()));
        }
        catch (Exception ex)
        {
            // A version string that cannot be parsed or compared ends here and yields false.
            Log.d(LOG_TAG, "checkNewVersion(" + version + ") " + ex);
            return false;
        }
        finally
        {
            installation.close();
        }
    }

    /**
     * Deletes the pack's directions of the dictionary: each direction's file and the word files
     * no other installed direction uses (OfflineDictionary2Installation.getFilesToDelete). When no
     * direction is left, the whole dictionary folder goes.
     */
    public static void delete(Context context, LanguagePackInfo pack)
    {
        File dictDir = getDictionaryDir(context);
        // A list that was never saved is treated as empty.
        List<String> installedList = loadInstalledList(context);

        if (installedList == null)
        {
            installedList = new ArrayList<String>();
        }

        OfflineDictionary2Installation installation = getInstallation(context);

        try
        {
            for (OfflineDirectionInfo dir : pack.getOfflineDirs())
            {
                // The key is removed even when the direction has nothing installed.
                installedList.remove(dir.toString());

                PMTUtils.Direction direction = toDirection(dir);

                try
                {
                    // Directions the installed config does not list have no files to delete.
                    if (installation.getDirectionDBInfo(direction.srcLid, direction.tgtLid) == null)
                    {
                        continue;
                    }

                    for (IOfflineDictionaryInstallation.FileInfo fi : installation.getFilesToDelete(direction))
                    {
                        // Null entries are skipped; the result of each File.delete is ignored.
                        if (fi != null)
                        {
                            new File(dictDir, fi.fileName).delete();
                        }
                    }
                }
                catch (Exception ex)
                {
                    // A failure on one direction is logged, and the remaining directions are still
                    // processed.
                    Log.e(LOG_TAG, "delete(" + dir + ")", ex);
                }
            }

            // Starts as true so that an exception in the check below removes the folder, whereas a
            // check that returns invalid sets it to false and keeps the folder.
            boolean empty = true;

            try
            {
                empty = installation.isValid() && installation.isEmpty();
            }
            catch (Exception ex)
            {
                // no readable config: nothing usable is left
            }

            if (empty)
            {
                // The installation is closed before its folder is deleted; the finally block
                // closes it a second time on this path.
                installation.close();
                PMTUtils.deleteDirectory(dictDir);
                // Cleared to match the removed folder, so the saved list becomes empty, not null.
                installedList.clear();
            }
        }
        finally
        {
            installation.close();
        }

        // Saved even when some deletions failed.
        saveInstalledList(context, installedList);
    }

    /**
     * Of all files, those installed; a new list.
     */
    public static List<DictFileInfo> getCurrentListFileInfo(Context context, List<DictFileInfo> files)
    {
        List<DictFileInfo> result = new ArrayList<DictFileInfo>();
        File dictDir = getDictionaryDir(context);

        if (files != null)
        {
            for (DictFileInfo fi : files)
            {
                // Presence is judged by file name only, not by size or content.
                if (new File(dictDir, fi.getFileName()).exists())
                {
                    result.add(fi);
                }
            }
        }

        return result;
    }

    /**
     * Of the given files (those of a pack), the ones not installed yet; a new list.
     */
    public static List<DictFileInfo> getActualListFileInfo(Context context, List<DictFileInfo> files)
    {
        List<DictFileInfo> result = new ArrayList<DictFileInfo>();
        File dictDir = getDictionaryDir(context);

        if (files != null)
        {
            for (DictFileInfo fi : files)
            {
                // A file already in the folder by that name is not downloaded again, whatever its
                // size.
                if (!new File(dictDir, fi.getFileName()).exists())
                {
                    result.add(fi);
                }
            }
        }

        return result;
    }

    /**
     * Moves the downloaded files (unpacked in downloadFolder, with the config.xml the service
     * fetched) into the dictionary folder, config.xml last, and adds the pack's directions whose
     * files are then all present to the installed list. True when all of them are.
     */
    public static boolean install(Context context, File downloadFolder, LanguagePackInfo pack)
    {
        File dictDir = getDictionaryDir(context);
        File config = new File(downloadFolder, "config.xml");

        // Without a config nothing is moved, and the dictionary folder is left untouched.
        if (!config.exists())
        {
            Log.e(LOG_TAG, "install(): no config.xml");
            return false;
        }

        if (!dictDir.exists())
        {
            dictDir.mkdirs();
        }

        try
        {
            InputStream in = new FileInputStream(config);
            OfflineDictionary2Config cfg;

            // The stream is closed even when parsing throws.
            try
            {
                cfg = new OfflineDictionary2Config(in);
            }
            finally
            {
                in.close();
            }

            // Order: word files, then direction files, then the dictionary list file.
            List<OfflineDictionary2Config.FileInfo> files = new ArrayList<OfflineDictionary2Config.FileInfo>();
            files.addAll(cfg.listLanguageDBInfo());
            files.addAll(cfg.listDirectionDBInfo());

            if (cfg.getDictDBInfo() != null)
            {
                files.add(cfg.getDictDBInfo());
            }

            for (OfflineDictionary2Config.FileInfo fi : files)
            {
                File src = new File(downloadFolder, fi.fileName);

                // Files missing from the download are skipped, so copies already in the dictionary
                // folder stay in use.
                if (src.exists())
                {
                    File dest = new File(dictDir, fi.fileName);

                    // An older copy with the same name is removed before the move.
                    if (dest.exists())
                    {
                        dest.delete();
                    }

                    OfflineDirectionsController.move(src, dest);
                }
            }

            File destConfig = new File(dictDir, "config.xml");

            if (destConfig.exists())
            {
                destConfig.delete();
            }

            // Moved last, so the installed config describes the new files only once they are
            // already in place.
            OfflineDirectionsController.move(config, destConfig);
        }
        catch (Exception ex)
        {
            // A failure partway through leaves the files already moved in the folder and saves no
            // installed list.
            Log.e(LOG_TAG, "install()", ex);
            return false;
        }

        List<String> installedList = loadInstalledList(context);

        if (installedList == null)
        {
            installedList = new ArrayList<String>();
        }

        // Stays true unless some direction with a dictionary lacks a file; a pack with no such
        // direction returns true.
        boolean result = true;
        OfflineDictionary2Installation installation = getInstallation(context);

        try
        {
            for (OfflineDirectionInfo dir : pack.getOfflineDirs())
            {
                if (!dir.hasDictionary())
                {
                    continue;
                }

                boolean installed = true;

                try
                {
                    // The installation is asked for the files of this single direction; a null
                    // entry or any file absent from the folder marks the direction as not
                    // installed. The loop does not stop at the first gap.
                    for (IOfflineDictionaryInstallation.FileInfo fi : installation.getFilesToInstall(new ArrayList<PMTUtils.Direction>(Arrays.asList(toDirection(dir)))))
                    {
                        if (fi == null || !new File(dictDir, fi.fileName).exists())
                        {
                            installed = false;
                        }
                    }
                }
                catch (Exception ex)
                {
                    // If the check itself fails, the direction counts as not installed.
                    installed = false;
                }

                if (installed)
                {
                    // A key already present is not added twice.
                    if (!installedList.contains(dir.toString()))
                    {
                        installedList.add(dir.toString());
                    }
                }
                else
                {
                    // One incomplete direction makes the result false, but complete ones are still
                    // recorded.
                    result = false;
                }
            }
        }
        finally
        {
            installation.close();
        }

        saveInstalledList(context, installedList);

        // After files change, the update flag is recomputed by comparing the offered version with
        // the one now installed.
        OfflineDictionaryInfo info = LanguagePackHelper.getDictionaryInfo();

        if (info != null && info.getVersionAndURL() != null)
        {
            info.setUpdate(checkNewVersion(context, info.getVersionAndURL().getVersion()));
        }

        return result;
    }

    /**
     * Keys ("src-tgt") of the directions whose dictionary is installed; null when no list was
     * ever kept.
     */
    public static List<String> loadInstalledList(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String value = prefs.getString(PREF_INSTALLED, null);

        if (value == null)
        {
            // null tells callers that no list was ever saved, unlike an empty string, which yields
            // an empty list.
            return null;
        }

        List<String> list = new ArrayList<String>();

        for (String key : value.split(";"))
        {
            // Empty pieces, as in "" or "a;;b", are dropped.
            if (key.length() > 0)
            {
                list.add(key);
            }
        }

        return list;
    }

    /**
     * For a dictionary installed before the list was kept: the pack's directions whose file is
     * in the dictionary folder.
     */
    public static List<String> loadInstalledListOld(Context context, LanguagePackInfo pack)
    {
        List<String> list = new ArrayList<String>();

        for (OfflineDirectionInfo dir : pack.getOfflineDirs())
        {
            PMTUtils.Direction direction = toDirection(dir);

            // Each call opens and closes its own installation, reading the installed config once
            // per direction.
            if (checkDictByDir(context, direction.srcLid, direction.tgtLid))
            {
                list.add(dir.toString());
            }
        }

        return list;
    }
}
