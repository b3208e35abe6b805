/*
 * Keeps the record of installed server directions as a JSON array in private preferences, one
 * object per direction with source, target, code and version. installExternalDirection moves
 * downloaded folders under the installed path and adds or replaces entries; deleteDirection
 * removes folders and entries. Every read-modify-write of that array runs under the class lock.
 * The installedVersions map mirrors the array as last read or written, and hasUpdates reads it
 * through getInstalledVersion.
 */
package com.talsafen.content.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import com.talsafen.content.R;
import com.talsafen.content.engine.ILanguagePack.EContentState;
import com.talsafen.ocr.content.OcrLanguageData;
import com.talsafen.promtservicelib.DataLocationManager;
import com.talsafen.promtservicelib.PMTUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

/**
 * The offline directions on the device: those built into the application (R.array.dir_internal,
 * "xx_yy" items) and those installed from the content server. An installed direction's files lie
 * in <installed path>/<dir code>/ (dicts/, topics/, mems/ by file type), the installed path being
 * <data location>/offline unless saveInstalledPath moved it; the list of installed directions
 * with their versions is kept in the preferences "PromtOfflineDirections". Also keeps the pack
 * descriptions and localized topic names downloaded with the catalogue.
 */
public class OfflineDirectionsController
{
    private static final String LOG_TAG = "com.talsafen.content.engine.OfflineDirectionsController";

    private static final String PREFS_NAME = "PromtOfflineDirections";
    private static final String PREF_INSTALLED_PATH = "installed_path";
    private static final String PREF_INSTALLED = "installed";

    /**
     * Installed versions by direction key (lower case), as last read or written.
     */
    private static final Map<String, String> installedVersions = new HashMap<String, String>();

    /**
     * Output is closed before input, and the outer finally closes the input even when the output
     * file cannot be opened.
     */
    private static void copyFile(File src, File dest) throws IOException
    {
        InputStream in = new FileInputStream(src);

        try
        {
            OutputStream out = new FileOutputStream(dest);

            try
            {
                PMTUtils.copyStream(in, out);
            }
            finally
            {
                out.close();
            }
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Moves a file or folder; across file systems it is copied, then the source is deleted.
     */
    static void move(File src, File dest) throws IOException
    {
        // A rename is enough on the same file system; it fails across file systems or when the
        // destination is in the way.
        if (src.renameTo(dest))
        {
            return;
        }

        if (src.isDirectory())
        {
            // An existing destination folder is reused, so the moved children are merged into it.
            if (!dest.exists() && !dest.mkdirs())
            {
                throw new IOException("can not make " + dest);
            }

            String[] names = src.list();

            if (names != null)
            {
                for (String name : names)
                {
                    // Recursive; an IOException from a child stops the move and leaves part of the
                    // tree in each place.
                    move(new File(src, name), new File(dest, name));
                }
            }

            // The result is not checked; the source folder goes away only once all its children
            // have left it.
            src.delete();
        }
        else
        {
            copyFile(src, dest);
            // The source is deleted only after the copy completed, since copyFile throws
            // otherwise.
            src.delete();
        }
    }

    private static SharedPreferences getPrefs(Context context)
    {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The installed external directions as stored: source, target, code, version.
     */
    private static JSONArray readInstalled(Context context)
    {
        try
        {
            // A missing key yields "[]", and a value that is not a JSON array lands in the catch,
            // so callers always get an array.
            return new JSONArray(getPrefs(context).getString(PREF_INSTALLED, "[]"));
        }
        catch (Exception ex)
        {
            return new JSONArray();
        }
    }

    private static void writeInstalled(Context context, JSONArray installed)
    {
        // commit writes synchronously before the cache is refreshed, so getInstalledVersion agrees
        // with the stored list.
        getPrefs(context).edit().putString(PREF_INSTALLED, installed.toString()).commit();

        setInstalledVersions(installed);
    }

    private static void setInstalledVersions(JSONArray installed)
    {
        // The same lock as getInstalledVersion, which may run on another thread.
        synchronized (installedVersions)
        {
            // Cleared first so that directions removed from the array also vanish from the cache.
            installedVersions.clear();

            for (int i = 0; i < installed.length(); ++i)
            {
                JSONObject o = installed.optJSONObject(i);

                if (o != null)
                {
                    // For example, {"source":"EN","target":"ru","version":"2.1"} becomes the key
                    // "en-ru" with the value "2.1"; a missing field counts as "".
                    installedVersions.put((o.optString("source") + "-" + o.optString("target")).toLowerCase(Locale.US), o.optString("version"));
                }
            }
        }
    }

    /**
     * Returns the first entry whose "source-target" matches the direction's key without case, or
     * -1.
     */
    private static int indexOf(JSONArray installed, OfflineDirectionInfo dir)
    {
        for (int i = 0; i < installed.length(); ++i)
        {
            JSONObject o = installed.optJSONObject(i);

            if (o != null && dir.toString().equalsIgnoreCase(o.optString("source") + "-" + o.optString("target")))
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Builds a new array without the entry; an index of -1 or past the end yields a copy of all
     * entries.
     */
    private static JSONArray remove(JSONArray array, int index)
    {
        JSONArray res = new JSONArray();

        for (int i = 0; i < array.length(); ++i)
        {
            if (i != index)
            {
                res.put(array.opt(i));
            }
        }

        return res;
    }

    /**
     * Deletes the pack's installed (not built-in) directions and marks its directions
     * NotInstalled.
     */
    public static void deleteDirection(Context context, LanguagePackInfo pack)
    {
        // Serialized with installExternalDirection and getInstalledDirections, which read and
        // write the same list and folders.
        synchronized (OfflineDirectionsController.class)
        {
            JSONArray installed = readInstalled(context);
            File base = new File(getInstalledPath(context));

            for (OfflineDirectionInfo dir : pack.getOfflineDirs())
            {
                // Built-in directions have no folder and no entry in the list.
                if (dir.isInternal())
                {
                    continue;
                }

                int index = indexOf(installed, dir);

                if (index >= 0)
                {
                    // The stored code names the folder; the direction's own code is used when the
                    // entry has none.
                    String code = installed.optJSONObject(index).optString("code", dir.getDirCode());

                    PMTUtils.deleteDirectory(new File(base, code));
                    // Indices shift after a removal, but indexOf searches again for each
                    // direction.
                    installed = remove(installed, index);
                }
            }

            // Written even when nothing was removed, which also refreshes the version cache.
            writeInstalled(context, installed);
        }

        // Set outside the lock, and for every direction of the pack, including built-in ones and
        // ones that had no entry.
        pack.setDirsState(EContentState.NotInstalled);
    }

    /**
     * Localized descriptions of the packs (LanguagePackInfoHandler.downloadDescriptionFile):
     *
     * <pre>
     * &lt;PackDescriptions&gt;
     *   &lt;Pack id="product id or code"&gt;&lt;Title loc="ru"&gt;...&lt;/Title&gt;&lt;Description loc="ru"&gt;...&lt;/Description&gt;&lt;/Pack&gt;
     * &lt;/PackDescriptions&gt;
     * </pre>
     */
    public static File getFileLpDescrLoc(Context context)
    {
        // Lies under the application's files folder, not under the installed path.
        return new File(context.getFilesDir(), "content/lp_descr.xml");
    }

    /**
     * Localized names of the offline engine's topics (LanguagePackInfoHandler.downloadLocTopics):
     *
     * <pre>
     * &lt;Topics&gt;&lt;Topic id="General"&gt;&lt;Name loc="ru"&gt;...&lt;/Name&gt;&lt;/Topic&gt;&lt;/Topics&gt;
     * </pre>
     */
    public static File getFileTopicsLoc(Context context)
    {
        // Under the application's files folder, next to lp_descr.xml.
        return new File(context.getFilesDir(), "content/topics_loc.xml");
    }

    /**
     * The built-in directions, then the installed ones whose folder is present.
     */
    public static List<OfflineDirectionInfo> getInstalledDirections(Context context)
    {
        // Built-in directions come first, followed by the stored ones.
        List<OfflineDirectionInfo> dirs = new ArrayList<OfflineDirectionInfo>();

        try
        {
            for (String item : context.getResources().getStringArray(R.array.dir_internal))
            {
                // "en_ru" gives sep 2, source "en" and target "ru"; items without '_' or starting
                // with it are skipped.
                int sep = item.indexOf('_');

                if (sep > 0)
                {
                    OfflineDirectionInfo dir = new OfflineDirectionInfo(item.substring(0, sep), item.substring(sep + 1));
                    dir.setInternal(true);
                    dirs.add(dir);
                }
            }
        }
        catch (Resources.NotFoundException ex)
        {
            // no built-in directions
        }

        synchronized (OfflineDirectionsController.class)
        {
            JSONArray installed = readInstalled(context);
            File base = new File(getInstalledPath(context));

            // Refreshing the cache here lets hasUpdates on directions built later compare against
            // the stored versions.
            setInstalledVersions(installed);

            for (int i = 0; i < installed.length(); ++i)
            {
                JSONObject o = installed.optJSONObject(i);

                // An entry whose folder is gone is skipped here but stays in the stored list and
                // in the cache.
                if (o == null || !new File(base, o.optString("code")).isDirectory())
                {
                    continue;
                }

                // The server URL is not stored, so these directions have none.
                dirs.add(new OfflineDirectionInfo(o.optString("source"), o.optString("target"), o.optString("code"), null, o.optString("version")));
            }
        }

        return dirs;
    }

    /**
     * Folder of the installed directions.
     */
    public static String getInstalledPath(Context context)
    {
        // A null default means saveInstalledPath was never called, so the path is derived again on
        // each call.
        String path = getPrefs(context).getString(PREF_INSTALLED_PATH, null);

        if (path == null)
        {
            // Follows the current data location, so it changes with that location until a path is
            // saved.
            path = DataLocationManager.getDataLocationPath(context) + "/offline";
        }

        return path;
    }

    /**
     * Installed version of a direction ("src-tgt"), or null when it is not installed from the
     * server; as of the last look at the installed list.
     */
    static String getInstalledVersion(String key)
    {
        synchronized (installedVersions)
        {
            // The key is lowercased as in setInstalledVersions, so "EN-RU" finds "en-ru"; built-in
            // directions give null.
            return installedVersions.get(key.toLowerCase(Locale.US));
        }
    }

    /**
     * Moves the pack's downloaded directions (<downloadFolder>/<dir code>/, as
     * ContentInstallerService unpacked them) into the installed path and records their versions.
     * A direction not downloaded this time (an update that left it out) keeps its installed
     * files. True when every direction of the pack is installed afterwards.
     */
    public static boolean installExternalDirection(Context context, File downloadFolder, LanguagePackInfo pack)
    {
        boolean result = true;

        synchronized (OfflineDirectionsController.class)
        {
            JSONArray installed = readInstalled(context);
            File base = new File(getInstalledPath(context));

            // The mkdirs result is not checked; a base that cannot be made shows up as failed
            // moves below.
            if (!base.exists())
            {
                base.mkdirs();
            }

            for (OfflineDirectionInfo dir : pack.getOfflineDirs())
            {
                // Neither kind has files to move.
                if (dir.isInternal() || dir.isOnline())
                {
                    continue;
                }

                File src = new File(downloadFolder, dir.getDirCode());
                int index = indexOf(installed, dir);

                // A direction missing from the download counts as installed only when the list
                // already has it.
                if (!src.isDirectory())
                {
                    if (index < 0)
                    {
                        result = false;
                    }

                    continue;
                }

                File dest = new File(base, dir.getDirCode());

                try
                {
                    if (dest.exists())
                    {
                        // The old folder is removed first, so files of the previous version do not
                        // mix with the new ones.
                        PMTUtils.deleteDirectory(dest);
                    }

                    move(src, dest);

                    JSONObject o = new JSONObject();
                    o.put("source", dir.getSource());
                    o.put("target", dir.getTarget());
                    o.put("code", dir.getDirCode());
                    // Records the version the direction offers, which hasUpdates later compares
                    // against.
                    o.put("version", dir.getVersion());

                    if (index >= 0)
                    {
                        // Replaced in place, so the order of the list is kept.
                        installed.put(index, o);
                    }
                    else
                    {
                        installed.put(o);
                    }
                }
                catch (Exception ex)
                {
                    // A failure for one direction is logged and the others still install; its
                    // entry is not updated.
                    Log.e(LOG_TAG, "installExternalDirection(" + dir + ")", ex);
                    result = false;
                }
            }

            // Written even when some directions failed, so the successful moves are recorded.
            writeInstalled(context, installed);
        }

        return result;
    }

    /**
     * Sets where the installed directions lie, after the data location has moved them.
     */
    public static void saveInstalledPath(Context context, String path)
    {
        // Only records the path; files are not moved, and the version cache is left as it is.
        getPrefs(context).edit().putString(PREF_INSTALLED_PATH, path).commit();
    }

    /**
     * Texts of the packs in the current language: title and description from the downloaded
     * descriptions (when they have this language), and the names and descriptions of the parts.
     * Does nothing without packs.
     */
    public static void updateLangPackDescr(Context context, List<LanguagePackInfo> packs)
    {
        if (packs == null)
        {
            return;
        }

        // The default locale's language code, such as "ru", compared against each loc attribute.
        final String lang = Locale.getDefault().getLanguage();
        final Map<String, String[]> descr = new HashMap<String, String[]>();
        File file = getFileLpDescrLoc(context);

        if (file.exists())
        {
            try
            {
                SAXParserFactory.newInstance().newSAXParser().parse(file, new DefaultHandler()
                {
                    // id is the current Pack's id and loc the last loc seen inside it; text holds
                    // the current element's characters.
                    private String id = null;
                    private String loc = null;
                    private final StringBuilder text = new StringBuilder();

                    @Override
                    public void characters(char[] ch, int start, int length)
                    {
                        // The parser may deliver an element's text in several calls, so they are
                        // appended and cleared at each start tag.
                        text.append(ch, start, length);
                    }

                    @Override
                    public void endElement(String uri, String localName, String qName)
                    {
                        String name = (localName != null && localName.length() > 0) ? localName : qName;

                        // Only elements inside a Pack whose last loc is the current language
                        // count; lang.equalsIgnoreCase(null) is false.
                        if (id != null && lang.equalsIgnoreCase(loc))
                        {
                            String[] values = descr.get(id);

                            if (values == null)
                            {
                                values = new String[2];
                                descr.put(id, values);
                            }

                            // For example, in Pack id="p1", Title loc="ru" with text " Набор "
                            // stores "Набор" at values[0] of "p1" when lang is "ru".
                            if ("Title".equals(name))
                            {
                                values[0] = text.toString().trim();
                            }
                            else if ("Description".equals(name))
                            {
                                values[1] = text.toString().trim();
                            }
                        }

                        if ("Pack".equals(name))
                        {
                            // Cleared so that elements after a Pack closes are not attributed to
                            // it.
                            id = null;
                        }
                    }

                    @Override
                    public void startElement(String uri, String localName, String qName, Attributes attributes)
                    {
                        String name = (localName != null && localName.length() > 0) ? localName : qName;

                        text.setLength(0);

                        if ("Pack".equals(name))
                        {
                            id = attributes.getValue("id");
                        }
                        else
                        {
                            // Every element other than Pack sets loc, to null when it has none.
                            loc = attributes.getValue("loc");
                        }
                    }
                });
            }
            catch (Exception ex)
            {
                // A parse error is logged; entries read before the error stay in descr and are
                // used below.
                Log.d(LOG_TAG, "updateLangPackDescr() " + ex);
            }
        }

        Resources res = context.getResources();

        for (LanguagePackInfo pack : packs)
        {
            try
            {
                // The content id is looked up first, then the pack code.
                String[] values = descr.get(pack.getContentId());

                if (values == null)
                {
                    values = descr.get(pack.getCode());
                }

                // Without an entry both fields become null, replacing any earlier values.
                pack.locTitle = (values != null) ? values[0] : null;
                pack.locDescription = (values != null) ? values[1] : null;

                List<String> dirTitles = new ArrayList<String>();

                for (OfflineDirectionInfo dir : pack.getOfflineDirs())
                {
                    dirTitles.add(dir.getTitle(res));
                }

                // Names come from the application's resources; the descriptions are built from the
                // pack's own data.
                pack.dirName = context.getString(R.string.lp_dir_name);
                pack.dirDescr = LanguagePackInfo.joinTitles(dirTitles);
                pack.pbName = context.getString(R.string.lp_pb_name);
                pack.pbDescr = pack.getTitleAllPhrasebooks(context);
                pack.edName = context.getString(R.string.lp_ed_name);
                pack.edDescr = pack.getTitleAllDictionaries(context);
                pack.ocr1Name = context.getString(R.string.lp_ocr_name);
                pack.ocr1Descr = ocrTitle(context, pack.getOcrData(pack.getOcr1Id()));
                pack.ocr2Name = context.getString(R.string.lp_ocr_name);
                pack.ocr2Descr = ocrTitle(context, pack.getOcrData(pack.getOcr2Id()));
            }
            catch (Exception ex)
            {
                // A failure for one pack is logged and the loop goes on; fields already set for it
                // keep their new values.
                Log.d(LOG_TAG, "updateLangPackDescr(" + pack.getCode() + ") " + ex);
            }
        }
    }

    private static String ocrTitle(Context context, OcrLanguageData ocr)
    {
        // Null when the pack has no OCR data for that id.
        return (ocr != null) ? ocr.getTitle(context) : null;
    }
}
