package com.talsafen.offlinelib.dialog_translator;

import android.content.Context;
import android.util.Log;

import com.talsafen.promtservicelib.PMTUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The phrases of the dialog translator, oldest first. They are kept in getFilesDir() as a JSON file
 * {"items": [{"source", "raw", "translation", "dirId", "template", "type"}, ...]}.
 * <p>
 * getArray() gives the list itself, not a copy: the screen's adapter shows it, so add, clear and
 * save change what the adapter shows (the screen calls notifyDataSetChanged afterwards).
 */
public class DialogTranslatorCache {

    private static final String TAG = "DialogTranslatorCache";
    private static final String FILE_NAME = "dialog_translator.json";

    private final ArrayList<DTItem> items = new ArrayList<DTItem>();

    private DialogTranslatorCache() {
    }

    /**
     * Reads the saved phrases. A missing file gives an empty dialog; so does an unreadable one,
     * and a record that can't be read is skipped.
     */
    public static DialogTranslatorCache load(Context context) {
        DialogTranslatorCache cache = new DialogTranslatorCache();
        try {
            InputStream in = context.openFileInput(FILE_NAME);
            try {
                JSONArray arr = new JSONObject(PMTUtils.readString(in)).optJSONArray("items");
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        try {
                            cache.items.add(DTItem.fromJson(arr.getJSONObject(i)));
                        } catch (JSONException e) {
                            Log.d(TAG, "load: skipped " + i + ": " + e);
                        }
                    }
                }
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            // nothing saved yet
        } catch (Exception e) {
            Log.d(TAG, "load: " + e);
        }
        return cache;
    }

    /** The live list of phrases, oldest first. */
    public ArrayList<DTItem> getArray() {
        return items;
    }

    public void add(DTItem item) {
        items.add(item);
    }

    public void clear() {
        items.clear();
    }

    public int size() {
        return items.size();
    }

    /**
     * Keeps only the last limit phrases (all of them when limit is not positive) and writes them
     * to the file.
     */
    public void save(Context context, int limit) {
        if (limit > 0) {
            while (items.size() > limit)
                items.remove(0);
        }

        try {
            JSONArray arr = new JSONArray();
            for (DTItem item : items)
                arr.put(item.toJson());
            JSONObject o = new JSONObject();
            o.put("items", arr);

            OutputStream out = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
            try {
                out.write(o.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (JSONException e) {
            Log.d(TAG, "save: " + e);
        } catch (IOException e) {
            Log.d(TAG, "save: " + e);
        }
    }
}
