/*
 * Finds and opens help pages, either from a copy of the bundled help assets in internal storage or
 * from a content server. openHelpPage chooses the tablet or phone variant of a page. On first need
 * it copies the whole help asset tree into the files directory, then starts HelpViewActivity with
 * a file or web URI. getPageTitle looks up a page's title in the help_content resource arrays.
 */
package com.talsafen.offlinelib;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.net.Uri;
import android.util.Log;

import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.configfile.ConfigFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class HelpData {
    public static final String HELP_URL = "https://download.content.example/offlinedict/android/help/content/2.1";
    public static final String HELP_VERSION = "2.1";

    HelpData() {
    }

    /**
     * Walks the asset tree recursively. An asset whose listing is empty is treated as a file and
     * copied; otherwise its directory is created under path and each child is visited by its full
     * asset path. Example: path "/data/files/" with "help" creates "/data/files/help" and then
     * visits each child as "help/<child>". A failed mkdirs is only logged, and the child copies
     * then fail one at a time.
     */
    private static void copyFileOrDir(Context context, String path, String assetPath) {
        AssetManager assetManager = context.getAssets();

        try {
            Log.i("tag", "copyFileOrDir() " + assetPath);
            String[] assets = assetManager.list(assetPath);
            if (assets.length == 0) {
                copyFile(context, path, assetPath);
            } else {
                String fullPath = path + assetPath;
                Log.i("tag", "path=" + fullPath);
                File dir = new File(fullPath);
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                if (!dir.exists()) {
                    Log.i("tag", "could not create dir " + fullPath);
                }

                for (int i = 0; i < assets.length; ++i) {
                    String p;
                    // At the asset root (empty assetPath), child names must not get a leading
                    // slash.
                    if (assetPath.equals("")) {
                        p = "";
                    } else {
                        p = assetPath + "/";
                    }

                    copyFileOrDir(context, path, p + assets[i]);
                }
            }
        } catch (IOException e) {
            Log.e("tag", "I/O Exception", e);
        }

    }

    /**
     * The target is path joined directly to the asset name, so path must end with a separator; for
     * example, "help/phone/a.png.jpg" is written as path + "help/phone/a.png". Data is copied in 1
     * KB chunks.
     */
    private static void copyFile(Context context, String path, String filename) {
        AssetManager assetManager = context.getAssets();
        String newFileName = null;
        InputStream in = null;
        OutputStream out = null;

        try {
            Log.i("tag", "copyFile() " + filename);
            in = assetManager.open(filename);
            String fullFileName;
            // ".jpg" suffix is stripped from the target name
            if (filename.endsWith(".jpg")) {
                fullFileName = filename.substring(0, filename.length() - 4);
                newFileName = path + fullFileName;
            } else {
                newFileName = path + filename;
            }

            out = new FileOutputStream(newFileName);
            byte[] buffer = new byte[1024];

            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }

            in.close();
            out.flush();
            out.close();
        } catch (Exception e) {
            Log.e("tag", "Exception in copyFile() of " + newFileName);
            Log.e("tag", "Exception in copyFile() " + e.toString());
            PMTUtils.closeQuietly(in);
            PMTUtils.closeQuietly(out);
            if (out != null) {
                new File(newFileName).delete();
            }
        }

    }

    private static String getAssetPath(Context context, String filename) {
        // No separator is added between the device folder and filename, so filename should start
        // with "/"; on a phone, "/index.html" gives "help/phone/index.html".
        return String.format("help/%s%s", PMTUtils.isTablet(context) ? "tablet" : "phone", filename);
    }

    public static String getHelpUrl() {
        // Builds the remote help root from the configured content URL plus a fixed path whose last
        // segment matches HELP_VERSION.
        return ConfigFile.getContentUrl() + "/offlinedict/android/help/content/2.1";
    }

    public static boolean isHelpPageExist(Context context, String help_link) {
        // Returns true for any context and link.
        return true;
    }

    public static void openHelpPage(Context context, String title, String help_link, boolean localFile) {
        boolean isTablet = PMTUtils.isTablet(context);
        String path;
        // Example: on a tablet with link "/start.html", the local path is
        // "<filesDir>/help/tablet/start.html". If that file is missing, the whole help tree is
        // copied, not just this page; if it is still missing afterwards, nothing opens.
        if (localFile) {
            path = String.format("%s/help/%s%s", context.getFilesDir().getAbsolutePath(), isTablet ? "tablet" : "phone", help_link);
            File file = new File(path);
            if (!file.exists()) {
                copyFileOrDir(context, context.getFilesDir().getAbsolutePath() + "/", "help");
            }

            if (!file.exists()) {
                return;
            }
        } else {
            // The remote path is the help root plus "/phone" or "/tablet" plus the link, and its
            // existence is not checked.
            path = String.format("%s/%s%s", getHelpUrl(), isTablet ? "tablet" : "phone", help_link);
        }

        Intent intent = new Intent(context, HelpViewActivity.class);
        if (localFile) {
            intent.setData(Uri.parse("file://" + path));
        } else {
            intent.setData(Uri.parse(path));
        }

        PMTUtils.startOutActivity(context, intent);
    }

    public static String getPageTitle(Context context, String help_link) {
        // Each help_content item is the id of a string array: item 0 is a title and item 1 is a
        // fragment searched for in help_link. The first array whose fragment occurs wins; for
        // example, {"Start", "start.html"} with link "/phone/start.html" gives "Start". Ids of 0
        // are skipped, and each array needs at least two entries.
        TypedArray helpArray = context.getResources().obtainTypedArray(R.array.help_content);
        if (helpArray == null) {
            return "";
        } else {
            for (int i = 0; i < helpArray.length(); ++i) {
                int id = helpArray.getResourceId(i, 0);
                if (id > 0) {
                    String[] values = context.getResources().getStringArray(id);
                    if (help_link.indexOf(values[1]) != -1) {
                        // The TypedArray is recycled on both the match path and the fall-through
                        // path before returning.
                        helpArray.recycle();
                        return values[0];
                    }
                }
            }

            helpArray.recycle();
            return "";
        }
    }
}
