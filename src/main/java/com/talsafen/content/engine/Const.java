package com.talsafen.content.engine;

import android.content.Context;

import com.talsafen.promtservicelib.DataLocationManager;

/**
 * Folders of the content engine.
 */
public class Const
{
    /**
     * Temporary download folder of one kind of content, on the data location so that the free
     * space checked before a download is the space it uses: 1 directions, 2 phrasebooks,
     * 3 dictionary, 4 OCR data. The installer deletes it after installing.
     */
    public static String getFolderDownload(Context context, int kind)
    {
        String name;

        switch (kind)
        {
            case 1:
                name = "directions";
                break;
            case 2:
                name = "phrasebooks";
                break;
            case 3:
                name = "dictionary";
                break;
            case 4:
                name = "ocr";
                break;
            default:
                name = "other";
                break;
        }

        return DataLocationManager.getDataLocationPath(context) + "/download/" + name;
    }
}
