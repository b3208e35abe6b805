/*
 * Saves the language packs and the offline dictionary info to one JSON file and reads them back.
 * The three public methods share one static lock, and each has its own private toJson or fromJson
 * helpers. Each writer of a key has a reader for that key. The two readers return the caller's
 * fallback when the file is missing, lacks their section or fails to parse, so a caller never gets
 * a half-built result. writeLanguagePacks first reads the current root, so the section it does not
 * rewrite survives. It writes the new JSON to a temporary file and renames it over the old one.
 */
package com.talsafen.content.engine;

import android.content.Context;
import android.util.Log;

import com.talsafen.content.engine.ILanguagePack.EContentState;
import com.talsafen.content.engine.ILanguagePack.ETask;
import com.talsafen.content.engine.OfflineDictionaryConfigHandler.DictFileInfo;
import com.talsafen.ocr.content.OcrContentManager.OcrState;
import com.talsafen.ocr.content.OcrLanguageData;
import com.talsafen.promtservicelib.phrasebook.PhraseBookInfo;
import com.talsafen.promtservicelib.phrasebook.PhraseBookInfo.PhraseBookState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the last known language packs (with their states, directions, files, phrasebooks and OCR
 * data) and the offline dictionary info between runs, as JSON in <files>/content/packs.json:
 * {"packs": [...], "dictionary": {...}}. The file lists of phrasebooks and OCR data are not kept;
 * the next load of the details reads them again.
 */
public class ContentStore
{
    private static final String LOG_TAG = "com.talsafen.content.engine.ContentStore";

    /**
     * Serializes the read-modify-write in writeLanguagePacks against the readers and other writers
     * in this process, so two writers cannot both start from the old root and drop each other's
     * section.
     */
    private static final Object lock = new Object();

    private static File getFile(Context context)
    {
        return new File(context.getFilesDir(), "content/packs.json");
    }

    /**
     * Returns null both for a missing file and for any read or parse error (which is logged), so
     * callers treat a corrupt file like an absent one.
     */
    private static JSONObject read(Context context)
    {
        File file = getFile(context);

        if (!file.exists())
        {
            return null;
        }

        try
        {
            InputStream in = new FileInputStream(file);

            try
            {
                // The buffer is sized from the file length, and the loop repeats because read may
                // return fewer bytes than asked; pos counts the bytes actually read, so only those
                // are decoded if the stream ends early.
                byte[] data = new byte[(int) file.length()];
                int pos = 0;
                int count;

                while (pos < data.length && (count = in.read(data, pos, data.length - pos)) > 0)
                {
                    pos += count;
                }

                return new JSONObject(new String(data, 0, pos, "UTF-8"));
            }
            finally
            {
                in.close();
            }
        }
        catch (Exception ex)
        {
            Log.e(LOG_TAG, "read()", ex);
            return null;
        }
    }

    /**
     * Writing goes to "packs.json.tmp" first, so a failure while writing leaves the previous
     * packs.json untouched; only the final rename replaces it.
     */
    private static void write(Context context, JSONObject root) throws IOException
    {
        File file = getFile(context);
        File tmp = new File(file.getPath() + ".tmp");

        // Creates the content folder on the first write; its result is not checked, and a folder
        // that cannot be made shows up as the FileOutputStream exception.
        file.getParentFile().mkdirs();

        OutputStream out = new FileOutputStream(tmp);

        try
        {
            out.write(root.toString().getBytes("UTF-8"));
        }
        finally
        {
            out.close();
        }

        // A failed rename becomes an IOException that writeLanguagePacks logs, and the old file
        // stays in place.
        if (!tmp.renameTo(file))
        {
            throw new IOException("can not write " + file);
        }
    }

    /**
     * isNull is true for a missing key as well as a JSON null, so both read as Java null; putOpt
     * omits null values when writing, so a null field written out reads back as null, not as
     * "null" or "".
     */
    private static String str(JSONObject o, String name)
    {
        return o.isNull(name) ? null : o.optString(name, null);
    }

    /**
     * A missing key makes getString throw, and an unknown constant name makes valueOf throw; both
     * give None, so one bad state does not fail the whole pack.
     */
    private static EContentState state(JSONObject o, String name)
    {
        try
        {
            return EContentState.valueOf(o.getString(name));
        }
        catch (Exception ex)
        {
            return EContentState.None;
        }
    }

    /**
     * url goes through putOpt, so a null url leaves the key out and str reads it back as null.
     * Dictionary files also keep their three language ids, which readDictionaryInfo reads back.
     */
    private static JSONObject toJson(FileInfo fi) throws JSONException
    {
        JSONObject o = new JSONObject();

        o.put("name", fi.getFileName());
        o.put("type", fi.getFileType());
        o.put("size", fi.getFileSize());
        o.put("zipped", fi.getZipFileSize());
        o.putOpt("url", fi.getUrl());

        if (fi instanceof DictFileInfo)
        {
            DictFileInfo dfi = (DictFileInfo) fi;

            o.put("lid", dfi.lid);
            o.put("srcLid", dfi.srcLid);
            o.put("tgtLid", dfi.tgtLid);
        }

        return o;
    }

    private static JSONObject toJson(OfflineDirectionInfo dir) throws JSONException
    {
        JSONObject o = new JSONObject();

        o.put("source", dir.getSource());
        o.put("target", dir.getTarget());
        o.put("code", dir.getDirCode());
        o.putOpt("url", dir.getUrl());
        o.put("version", dir.getVersion());
        o.put("online", dir.isOnline());
        o.put("dictionary", dir.hasDictionary());
        o.put("internal", dir.isInternal());

        // The files array is written only for a non-null list, so dirFromJson leaves the files
        // unset for it rather than setting an empty list.
        if (dir.getFiles() != null)
        {
            JSONArray files = new JSONArray();

            for (FileInfo fi : dir.getFiles())
            {
                files.put(toJson(fi));
            }

            o.put("files", files);
        }

        PhraseBookInfo pb = dir.getPhraseBook();

        if (pb != null)
        {
            JSONObject p = new JSONObject();

            p.put("version", pb.getVersion());
            p.putOpt("url", pb.getUrl());
            p.put("state", pb.getState().name());
            o.put("phrasebook", p);
        }

        OcrLanguageData ocr = dir.getOcrData();

        if (ocr != null)
        {
            JSONObject p = new JSONObject();

            p.put("id", ocr.getId());
            p.put("lang", ocr.getLang());
            p.put("version", ocr.getVersion());
            p.putOpt("url", ocr.getUrl());
            p.put("state", ocr.getState().name());
            o.put("ocr", p);
        }

        return o;
    }

    /**
     * Enum fields are stored by name() and read back with valueOf, so renaming a constant makes
     * older files fall back to the defaults chosen in state() and packFromJson.
     */
    private static JSONObject toJson(LanguagePackInfo pack) throws JSONException
    {
        JSONObject o = new JSONObject();

        o.putOpt("contentId", pack.contentId);
        o.putOpt("code", pack.code);
        o.putOpt("title", pack.title);
        o.putOpt("description", pack.description);
        o.putOpt("flag", pack.flagImgURL);
        o.put("allDirections", pack.allDirections);
        o.put("innerLp", new JSONArray(pack.innerLp));
        o.put("internal", pack.internal);

        o.put("state", pack.state.name());
        o.put("dirsState", pack.dirsState.name());
        o.put("phrasebookState", pack.phrasebookState.name());
        o.put("dictionaryState", pack.dictionaryState.name());
        o.put("ocr1State", pack.ocr1State.name());
        o.put("ocr2State", pack.ocr2State.name());
        o.put("task", pack.task.name());
        o.putOpt("ocr1Id", pack.ocr1Id);
        o.putOpt("ocr2Id", pack.ocr2Id);

        o.put("selectedDirs", pack.selectedDirs);
        o.put("selectedPhrasebooks", pack.selectedPhrasebooks);
        o.put("selectedDictionary", pack.selectedDictionary);
        o.put("selectedOcr1", pack.selectedOcr1);
        o.put("selectedOcr2", pack.selectedOcr2);

        o.put("newPhrasebook", pack.newPhrasebook);
        o.put("newDictionary", pack.newDictionary);
        o.put("newOcr1", pack.newOcr1);
        o.put("newOcr2", pack.newOcr2);

        // The float sizes are stored as double and cast back to float on reading; a float widens
        // to double exactly, so the value round-trips unchanged.
        o.put("edFilesSize", (double) pack.edFilesSize);
        o.put("edZipFilesSize", (double) pack.edZipFilesSize);

        JSONArray dirs = new JSONArray();

        for (OfflineDirectionInfo dir : pack.getOfflineDirs())
        {
            dirs.put(toJson(dir));
        }

        o.put("dirs", dirs);

        return o;
    }

    /**
     * optString and optLong give "" and 0 for missing keys; only url, read through str, can come
     * back null.
     */
    private static FileInfo fileFromJson(JSONObject o)
    {
        return new FileInfo(o.optString("name"), o.optString("type"), o.optLong("size"), o.optLong("zipped"), str(o, "url"));
    }

    private static OfflineDirectionInfo dirFromJson(JSONObject o)
    {
        // Missing boolean keys read as false, so a direction from an entry without them is
        // offline, without dictionary and not internal.
        OfflineDirectionInfo dir = new OfflineDirectionInfo(o.optString("source"), o.optString("target"), str(o, "code"), str(o, "url"), o.optString("version"));

        dir.setOnline(o.optBoolean("online"));
        dir.setDictionary(o.optBoolean("dictionary"));
        dir.setInternal(o.optBoolean("internal"));

        JSONArray files = o.optJSONArray("files");

        if (files != null)
        {
            List<FileInfo> list = new ArrayList<FileInfo>();

            for (int i = 0; i < files.length(); ++i)
            {
                list.add(fileFromJson(files.optJSONObject(i)));
            }

            dir.setFiles(list);
        }

        JSONObject p = o.optJSONObject("phrasebook");

        if (p != null)
        {
            // The phrasebook is rebuilt with the direction's own source and target, which is why
            // they are not stored inside the "phrasebook" object.
            PhraseBookInfo pb = new PhraseBookInfo(dir.getSource(), dir.getTarget(), p.optString("version"), str(p, "url"));

            try
            {
                // A missing state reads as "", and valueOf throws for it just as for an unknown
                // name.
                pb.setState(PhraseBookState.valueOf(p.optString("state")));
            }
            catch (Exception ex)
            {
                // the new book's own state
            }

            dir.setPhraseBook(pb);
        }

        p = o.optJSONObject("ocr");

        if (p != null)
        {
            OcrLanguageData ocr = new OcrLanguageData(p.optString("id"), p.optString("lang"), p.optString("version"), str(p, "url"));

            try
            {
                ocr.setState(OcrState.valueOf(p.optString("state")));
            }
            catch (Exception ex)
            {
                // the new data's own state
            }

            dir.setOcrData(ocr);
        }

        return dir;
    }

    private static LanguagePackInfo packFromJson(JSONObject o)
    {
        // contentId and code go to the constructor; the remaining fields are set afterwards and
        // may override what the constructor chose.
        LanguagePackInfo pack = new LanguagePackInfo(str(o, "contentId"), str(o, "code"));

        pack.title = str(o, "title");
        pack.description = str(o, "description");
        pack.flagImgURL = str(o, "flag");
        pack.allDirections = o.optBoolean("allDirections");
        pack.internal = o.optBoolean("internal");

        JSONArray inner = o.optJSONArray("innerLp");

        if (inner != null)
        {
            for (int i = 0; i < inner.length(); ++i)
            {
                pack.innerLp.add(inner.optString(i));
            }
        }

        pack.state = state(o, "state");
        pack.dirsState = state(o, "dirsState");
        pack.phrasebookState = state(o, "phrasebookState");
        pack.dictionaryState = state(o, "dictionaryState");
        pack.ocr1State = state(o, "ocr1State");
        pack.ocr2State = state(o, "ocr2State");

        // A missing or unknown task name makes the pack fall back to ETask.All.
        try
        {
            pack.task = ETask.valueOf(o.getString("task"));
        }
        catch (Exception ex)
        {
            pack.task = ETask.All;
        }

        pack.ocr1Id = str(o, "ocr1Id");
        pack.ocr2Id = str(o, "ocr2Id");

        // The default passed to optBoolean is the value the constructor just set, so an entry
        // without these keys keeps the constructor's selection instead of becoming false.
        pack.selectedDirs = o.optBoolean("selectedDirs", pack.selectedDirs);
        pack.selectedPhrasebooks = o.optBoolean("selectedPhrasebooks", pack.selectedPhrasebooks);
        pack.selectedDictionary = o.optBoolean("selectedDictionary", pack.selectedDictionary);
        pack.selectedOcr1 = o.optBoolean("selectedOcr1", pack.selectedOcr1);
        pack.selectedOcr2 = o.optBoolean("selectedOcr2", pack.selectedOcr2);

        pack.newPhrasebook = o.optBoolean("newPhrasebook");
        pack.newDictionary = o.optBoolean("newDictionary");
        pack.newOcr1 = o.optBoolean("newOcr1");
        pack.newOcr2 = o.optBoolean("newOcr2");

        // The sizes go through setEdSizes rather than straight into the fields; missing keys give
        // 0.
        pack.setEdSizes((float) o.optDouble("edFilesSize", 0), (float) o.optDouble("edZipFilesSize", 0));

        JSONArray dirs = o.optJSONArray("dirs");

        if (dirs != null)
        {
            for (int i = 0; i < dirs.length(); ++i)
            {
                // Directions are appended to the list that getOfflineDirs returns for this pack.
                pack.getOfflineDirs().add(dirFromJson(dirs.optJSONObject(i)));
            }
        }

        return pack;
    }

    /**
     * The stored dictionary info, or fallback when none is stored.
     */
    public static OfflineDictionaryInfo readDictionaryInfo(Context context, OfflineDictionaryInfo fallback)
    {
        synchronized (lock)
        {
            JSONObject root = read(context);
            JSONObject o = (root != null) ? root.optJSONObject("dictionary") : null;

            if (o == null)
            {
                return fallback;
            }

            try
            {
                // version and url are read with getString, so a stored dictionary without either
                // throws here and the whole call returns fallback.
                OfflineDictionaryInfo info = new OfflineDictionaryInfo(new VersionAndURL(o.getString("version"), o.getString("url")));

                info.setUpdate(o.optBoolean("update"));

                JSONArray files = o.optJSONArray("files");

                if (files != null)
                {
                    List<DictFileInfo> list = new ArrayList<DictFileInfo>();

                    for (int i = 0; i < files.length(); ++i)
                    {
                        JSONObject f = files.getJSONObject(i);

                        // Each file entry must be an object with a name, or the whole info falls
                        // back. Missing type, sizes or ids give "" or 0, and a url is not read.
                        list.add(new DictFileInfo(f.getString("name"), f.optString("type"), f.optLong("size"), f.optLong("zipped"), f.optInt("lid"), f.optInt("srcLid"), f.optInt("tgtLid")));
                    }

                    info.setFiles(list);
                }

                return info;
            }
            catch (Exception ex)
            {
                Log.e(LOG_TAG, "readDictionaryInfo()", ex);
                return fallback;
            }
        }
    }

    /**
     * The stored packs (a new mutable list), or fallback when none are stored.
     */
    public static List<LanguagePackInfo> readLanguagePacks(Context context, List<LanguagePackInfo> fallback)
    {
        synchronized (lock)
        {
            JSONObject root = read(context);
            JSONArray packs = (root != null) ? root.optJSONArray("packs") : null;

            if (packs == null)
            {
                return fallback;
            }

            try
            {
                List<LanguagePackInfo> list = new ArrayList<LanguagePackInfo>();

                for (int i = 0; i < packs.length(); ++i)
                {
                    // getJSONObject throws for an entry that is not an object, so one bad entry
                    // makes the whole call return fallback, not a shorter list.
                    list.add(packFromJson(packs.getJSONObject(i)));
                }

                return list;
            }
            catch (Exception ex)
            {
                Log.e(LOG_TAG, "readLanguagePacks()", ex);
                return fallback;
            }
        }
    }

    /**
     * Stores the packs, and the dictionary info unless it is null (the stored one is kept then).
     * A null list stores nothing.
     */
    public static void writeLanguagePacks(Context context, List<LanguagePackInfo> packs, OfflineDictionaryInfo dictionaryInfo)
    {
        // The null check comes before the lock: a null list leaves the file as it is.
        if (packs == null)
        {
            return;
        }

        synchronized (lock)
        {
            try
            {
                // The current root is read so that its "dictionary" section stays when no new info
                // is given. If the file cannot be read, root starts empty, and the stored
                // dictionary is lost on this write.
                JSONObject root = read(context);

                if (root == null)
                {
                    root = new JSONObject();
                }

                JSONArray array = new JSONArray();

                // The loop walks a copy of the caller's list taken before any toJson call.
                for (LanguagePackInfo pack : new ArrayList<LanguagePackInfo>(packs))
                {
                    array.put(toJson(pack));
                }

                root.put("packs", array);

                // Both the info and its VersionAndURL must be present; otherwise the "dictionary"
                // section read above is written back unchanged.
                if (dictionaryInfo != null && dictionaryInfo.getVersionAndURL() != null)
                {
                    JSONObject o = new JSONObject();

                    o.put("version", dictionaryInfo.getVersionAndURL().getVersion());
                    o.put("url", dictionaryInfo.getURL());
                    o.put("update", dictionaryInfo.hasUpdate());

                    if (dictionaryInfo.getFiles() != null)
                    {
                        JSONArray files = new JSONArray();

                        for (DictFileInfo fi : dictionaryInfo.getFiles())
                        {
                            files.put(toJson(fi));
                        }

                        o.put("files", files);
                    }

                    root.put("dictionary", o);
                }

                // Any JSON, IO or rename failure is only logged: the caller gets no sign of it,
                // and the previous file is kept.
                write(context, root);
            }
            catch (Exception ex)
            {
                Log.e(LOG_TAG, "writeLanguagePacks()", ex);
            }
        }
    }
}
