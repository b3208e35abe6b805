/*
 * Gathers device, OS, locale, time, storage and memory facts into a localized plain-text report,
 * which getInfo builds for feedback. Storage figures come from StatFs through three helpers that
 * use the long-returning getters from API 18 and the int getters below it, and formatMemSize turns
 * byte counts into short KB/MB/GB labels. getFilesInfo walks app directories recursively and tags
 * each file with its size and a CRC32 from getCRC32. The external card is chosen the same way in
 * three places: the first SECONDARY_STORAGE entry without "usb", otherwise the primary external
 * storage directory. The class keeps no state between calls.
 */
package com.talsafen.promtservicelib;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Time;

import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.CRC32;

public class FeedBackSysInfo {
    /**
     * Bytes per filesystem block: from API 18 the long getter is used, below it the older int
     * getter.
     */
    private static long getBlockSize(StatFs statFs) {
        // /SDK INT
        if (Build.VERSION.SDK_INT >= 18) {
            return statFs.getBlockSizeLong();
        }
        return statFs.getBlockSize();
    }

    /**
     * Total block count of the filesystem, with the same API-level switch as getBlockSize.
     */
    private static long getBlockCount(StatFs statFs) {
        // SDK Int
        if (Build.VERSION.SDK_INT >= 18) {
            return statFs.getBlockCountLong();
        }

        return statFs.getBlockCount();
    }

    /**
     * Blocks free for the app, with the same API-level switch; callers multiply this by the block
     * size to get bytes.
     */
    private static long getAvailableBlocks(StatFs statFs) {
        // SDK Int
        if (Build.VERSION.SDK_INT >= 18) {
            return statFs.getAvailableBlocksLong();
        }

        return statFs.getAvailableBlocks();
    }

    /**
     * Computes the CRC32 of a file's full contents, reading 64 KiB at a time. Any failure to open
     * or read returns 0, which is also a value a real checksum can have.
     */
    public static long getCRC32(File file) {
        long result = 0;
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(file);

            CRC32 zipCRC = new CRC32();
            byte[] buff = new byte[65536];
            int len;
            while ((len = stream.read(buff)) != -1) {
                // Only the len bytes actually read are fed in, so a short last chunk adds no
                // leftover buffer bytes.
                zipCRC.update(buff, 0, len);
            }
            result = zipCRC.getValue();

        } catch (Exception e) {

        } finally {
            PMTUtils.closeQuietly(stream);
        }
        return result;
    }


    /**
     * Wraps the path in a File and delegates to the File-based overload.
     */
    public static long getExternalSDFreeSpace(Context context, String path) {
        return getExternalSDFreeSpace(context, new File(path));
    }

    /**
     * Returns the path of the chosen external storage, or an empty string when storage is not
     * mounted or no candidate is found.
     */
    public static String getExternalSDPath(Context context) {
        String result = "";
        String state = Environment.getExternalStorageState();

        if (state.equals(Environment.MEDIA_MOUNTED)) {
            File ext = null;
            try {
                // первый путь из SECONDARY_STORAGE, не являющийся USB
                if (System.getenv("SECONDARY_STORAGE") != null) {
                    // SECONDARY_STORAGE holds colon-separated mount points, and the match on "usb"
                    // ignores case. For example, "/mnt/usb_a:/mnt/sd1" picks "/mnt/sd1" because
                    // the first entry contains "usb".
                    String[] paths = System.getenv("SECONDARY_STORAGE").split(":");
                    for (String sPath : paths) {
                        if (sPath.toLowerCase().indexOf("usb") == -1) {
                            ext = new File(sPath);
                            break;
                        }
                    }
                } else {
                    ext = Environment.getExternalStorageDirectory();
                }
                // If every entry contains "usb", ext stays null and this line throws; the catch
                // then leaves result empty.
                result = ext.getPath();
            } catch (Exception e) {

            }
        }
        return result;
    }

    /**
     * Free bytes on the filesystem holding f_ext, computed as available blocks times block size.
     * Returns 0 for a null file, for a filesystem reporting zero blocks, or on any StatFs failure.
     */
    public static long getExternalSDFreeSpace(Context context, File f_ext) {
        long result = 0;
        if (f_ext != null) {
            try {
                StatFs statFs = new StatFs(f_ext.getPath());
                long ext_space = getBlockCount(statFs);
                if (ext_space > 0) {

                    long blockSize = getBlockSize(statFs);
                    result = getAvailableBlocks(statFs) * blockSize;
                    formatMemSize(result);
                    formatMemSize(ext_space * blockSize);

                }
            } catch (Exception e) {

            }
        }
        return result;
    }

    /**
     * Free bytes on the data partition, computed as in the File overload but with no try block, so
     * a StatFs failure reaches the caller.
     */
    public static long getInternalFreeSpace(Context context) {
        long result = 0;
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());

        long blockSize = getBlockSize(statFs);
        result = getAvailableBlocks(statFs) * blockSize;
        getBlockCount(statFs);

        return result;
    }

    /**
     * Divides by 1024 at most three times using integer division, so results are truncated. 512
     * gives "512", 1536 gives "1KB", and 5,000,000,000 goes 4882812 → 4768 → "4GB". Sizes of 1024
     * GB and more stay in GB, for example "2048GB".
     */
    private static String formatMemSize(long size) {
        String suffex = null;
        long q = size;
        // The do-while(false) body runs once, and each break stops at the first unit where the
        // value drops below 1024.
        do {
            if (q < 1024) {
                break;
            }
            q /= 1024;
            suffex = "KB";
            if (q < 1024) {
                break;
            }
            q /= 1024;
            suffex = "MB";
            if (q < 1024) {
                break;
            }
            q /= 1024;
            suffex = "GB";
        } while (false);
        StringBuilder result = new StringBuilder();
        result.append(Long.toString(q));
        if (suffex != null) {
            result.append(suffex);
        }

        return result.toString();
    }

    /**
     * Free bytes on the external card, picked as in getExternalSDPath; returns 0 when storage is
     * not mounted or selection fails.
     */
    protected static long getExternalSDFreeSpace(Context context) {
        long result = 0;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            File ext = null;
            try {
                if (System.getenv("SECONDARY_STORAGE") != null) {
                    String[] paths = System.getenv("SECONDARY_STORAGE").split(":");
                    for (String sPath : paths) {
                        if (sPath.toLowerCase().indexOf("usb") == -1) {
                            ext = new File(sPath);
                            break;
                        }
                    }
                } else {
                    ext = Environment.getExternalStorageDirectory();
                }
                result = getExternalSDFreeSpace(context, ext);
            } catch (Exception e) {

            }
        }
        return result;
    }

    /**
     * Recursively lists every file under path as one tab-separated line: folder prefix, name,
     * length in bytes and CRC32 in hex. A top call with folder "" yields lines starting "/\t", and
     * files in subdirectory a start "/a/\t". Returns "" for a non-directory, and each directory's
     * block ends with an extra newline.
     */
    private static String getFilesInfo(String path, String folder) {
        String result = "";
        try {
            File d = new File(path);
            if (!d.isDirectory()) {
                return "";
            }
            // listFiles returns null for an unreadable directory; the loop then throws, and the
            // catch leaves only the trailing newline.
            File[] files = d.listFiles();
            for (File f : files) {
                if (f.isDirectory()) {
                    result += getFilesInfo(f.getAbsolutePath(),
                            folder + "/" + f.getName());
                } else {
                    result += String.format("%s/\t%s\t%s\t%X\n", folder,
                            f.getName(), f.length(), getCRC32(f));
                }
            }
        } catch (Exception e) {

        }
        result += "\n";
        return result;
    }

    /**
     * Builds the report line by line, taking labels from string resources. The order is device, OS
     * build, language, local date and time, time zone, Google Play services version, app file
     * listings, internal and external storage, and RAM. Sections wrapped in try blocks are left
     * out when they fail.
     */
    public static String getInfo(Context context) {
        String result = "";

        result += String.format("%s: %s %s\n",
                context.getString(R.string.feedback_message_sysinfo_device),
                Build.BRAND, Build.MODEL);
        result += String.format("%s: Android %s (Api %s),%s, %s\n",
                context.getString(R.string.feedback_message_sysinfo_os),
                Build.VERSION.RELEASE, Build.VERSION.SDK_INT,
                Build.VERSION.CODENAME, Build.DISPLAY);

        String lang = "";
        lang = String.format("%s: %s %s\n",
                context.getString(R.string.feedback_message_sysinfo_lang),
                Locale.getDefault().getLanguage(), Locale.getDefault()
                        .getDisplayLanguage());

        result += lang;

        // android.text.format.Time with this strftime-style pattern gives day.month.year
        // hours:minutes:seconds in the current time zone.
        Time time = new Time();
        time.setToNow();
        result += String.format(
                "%s: %s\n",
                context.getString(R.string.feedback_message_sysinfo_datetime),
                time.format("%d.%m.%Y %H:%M:%S"));
        result += String.format("%s: %s\n",
                context.getString(R.string.feedback_message_sysinfo_timezone),
                TimeZone.getDefault().getDisplayName());

        // This line is skipped when the Google Play services package is not installed, because
        // getPackageInfo throws in that case.
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo("com.google.android.gms", 0);
            result += String.format("GMS: %s\n", packageInfo.versionName);
        } catch (Exception e) {

        }

        try {

            String externalStorageFiles = PMTUtils
                    .getExternalFilesDir(context);
            String externalStorageCache = PMTUtils
                    .getExternalCacheDir(context);
            String d = context.getFilesDir().getAbsolutePath();
            // One section holding the label and files dir with its listing, then each external dir
            // path followed by its own listing.
            result += String.format("%s: %s\n%s\n%s\n%s\n%s\n%s\n",
                    context.getString(R.string.feedback_message_data), d,
                    getFilesInfo(d, ""), externalStorageFiles,
                    getFilesInfo(externalStorageFiles, ""),
                    externalStorageCache, getFilesInfo(externalStorageCache, ""));
        } catch (Exception e) {
        }

        File ext = null;
        // Internal figures come from the data partition and sit outside any try, so a StatFs
        // failure here propagates out of getInfo.
        StatFs statFs = new StatFs(
                Environment.getDataDirectory().getPath());

        long blockSize = getBlockSize(statFs);
        long availableBlocks = getAvailableBlocks(statFs);
        long count = getBlockCount(statFs);
        result += String.format(
                "%s - %s: %s, %s: %s\n",
                context.getString(R.string.feedback_message_sysinfo_internal_memory),
                context.getString(R.string.feedback_message_sysinfo_avail),
                formatMemSize(availableBlocks * blockSize),
                context.getString(R.string.feedback_message_sysinfo_all),
                formatMemSize(count * blockSize));

        //  получаем Данные по внешней карте
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            try {

                // Uses the same card selection as getExternalSDPath. The external line is added
                // only when a card is found and it reports a non-zero block count.
                if (System.getenv("SECONDARY_STORAGE") != null) {
                    String[] paths = System.getenv("SECONDARY_STORAGE").split(":");
                    for (String sPath : paths) {
                        if (sPath.toLowerCase().indexOf("usb") == -1) {
                            ext = new File(sPath);
                            break;
                        }
                    }
                } else {
                    ext = Environment.getExternalStorageDirectory();
                }

                if (ext != null) {
                    statFs = new StatFs(ext.getPath());
                    long ext_space = getBlockCount(statFs);
                    if (ext_space > 0) {

                        blockSize = getBlockSize(statFs);
                        availableBlocks = getAvailableBlocks(statFs);

                        long s1 = blockSize * availableBlocks;
                        String s_ext_avil = formatMemSize(s1);
                        long s2 = blockSize * ext_space;
                        String s_ext_all = formatMemSize(s2);

                        result += String
                                .format("%s - %s: %s, %s: %s\n",
                                        context.getString(R.string.feedback_message_sysinfo_external_memory),
                                        context.getString(R.string.feedback_message_sysinfo_avail),
                                        s_ext_avil,
                                        context.getString(R.string.feedback_message_sysinfo_all),
                                        s_ext_all);
                    }
                }
            } catch (Exception e) {

            }
        }
        ActivityManager mi = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi2 = new ActivityManager.MemoryInfo();
        mi.getMemoryInfo(mi2);
        // MemoryInfo.totalMem exists only from API 16, so older devices report just the available
        // RAM.
        if (Build.VERSION.SDK_INT >= 16) {

            result += String.format(
                    "%s - %s: %s, %s: %s\n",
                    context.getString(R.string.feedback_message_sysinfo_ram),
                    context.getString(R.string.feedback_message_sysinfo_avail),
                    formatMemSize(mi2.availMem),
                    context.getString(R.string.feedback_message_sysinfo_all),
                    formatMemSize(mi2.totalMem));
        } else {
            result += String.format(
                    "%s - %s: %s\n",
                    context.getString(R.string.feedback_message_sysinfo_ram),
                    context.getString(R.string.feedback_message_sysinfo_avail),
                    formatMemSize(mi2.availMem));
        }

        return result;
    }
}
