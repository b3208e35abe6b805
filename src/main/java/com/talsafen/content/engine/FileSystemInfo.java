package com.talsafen.content.engine;

import android.content.Context;

import com.talsafen.content.R;
import com.talsafen.promtservicelib.DataLocationManager;

import java.io.File;

/**
 * Free space at the data location, and sizes in readable units.
 */
public class FileSystemInfo
{
    public enum ESize
    {
        B, KB, MB, GB
    }

    /**
     * A size in the largest unit that keeps the value at 1 or more.
     */
    public static class SizeAuto
    {
        public final float value;
        public final ESize type;

        public SizeAuto(float value, ESize type)
        {
            this.value = value;
            this.type = type;
        }
    }

    /**
     * Example: 1,610,612,736 bytes gives 1.5 GB, 52,428,800 bytes 50 MB, 512 bytes 512 B.
     */
    public static SizeAuto calcValueAuto(long bytes)
    {
        float value = bytes;
        ESize type = ESize.B;

        while (value >= 1024 && type != ESize.GB)
        {
            value /= 1024;
            type = ESize.values()[type.ordinal() + 1];
        }

        return new SizeAuto(value, type);
    }

    /**
     * Bytes free for the application at the data location (the folder is made if missing).
     */
    public static long getFreeMemoryByte(Context context)
    {
        File dir = null;

        try
        {
            dir = new File(DataLocationManager.getDataLocationPath(context));

            if (!dir.exists())
            {
                dir.mkdirs();
            }
        }
        catch (Exception ex)
        {
            dir = null;
        }

        if (dir == null || !dir.exists())
        {
            dir = context.getFilesDir();
        }

        return dir.getUsableSpace();
    }

    public static String getSizeName(Context context, ESize size)
    {
        switch (size)
        {
            case KB:
                return context.getString(R.string.fs_size_kb);
            case MB:
                return context.getString(R.string.fs_size_mb);
            case GB:
                return context.getString(R.string.fs_size_gb);
            default:
                return context.getString(R.string.fs_size_b);
        }
    }
}
