/*
 * Resolves where the Tesseract data lives. initTessTrainedData asks OcrContentManager for the OCR
 * folder and derives a fixed trained-data path under its tessdata subfolder, kept in static fields
 * that the getters return. The class also has helpers that copy one asset, or a whole asset tree,
 * into a target directory by recursing through folders.
 */
package com.talsafen.ocr;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.talsafen.ocr.content.OcrContentManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TessDataManager 
{
	
    static final String TAG = "DBG_" + TessDataManager.class.getName();
    private static final String subdir = "tessdata";
    private static final String tessdir = "tessdata";
    /**
     * getTrainedDataPath always names this one file, whatever language the engine is given.
     */
    private static final String filename = "rus.traineddata";
    
    /**
     * Stays false until initTessTrainedData runs, so getTrainedDataPath returns null before that.
     */
    private static boolean initiated = false;
    
    private static String tesseractFolder = null;
    
    private static String trainedDataPath = null;


    /////////////////////////////
    // MAIN COPY DIR FROM ASSETS FUNCTIONS
    /////////////////////////////

    private static void copyFile(Context ctx, String parentDir, String filename)
    {
        // Copies one asset into parentDir. Names are joined by plain concatenation, so parentDir
        // must end with a separator. An existing file is overwritten, and errors are only logged.
        AssetManager assetManager = ctx.getAssets();

        InputStream in = null;
        OutputStream out = null;
        String newFileName = null;
        try {
            Log.i("tag", "copyFile() "+filename);
            in = assetManager.open(filename);
            
            // a trailing ".jpg" is stripped from the copied file name
            if (filename.endsWith(".jpg"))
                newFileName = parentDir + filename.substring(0, filename.length()-4);
            else
                newFileName = parentDir + filename;
            
            // Example: asset "tessdata/x.jpg" with parentDir "/d/" is written to "/d/tessdata/x".
            out = new FileOutputStream(newFileName);

            // Copies in 1 KB chunks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) 
            {
                out.write(buffer, 0, read);
            }
            in.close();
            in = null;
            out.flush();
            out.close();
            out = null;
        } 
        catch (Exception e) 
        {
            Log.e("tag", "Exception in copyFile() of "+newFileName);
            Log.e("tag", "Exception in copyFile() "+e.toString());
        }
    }
    
    
    /**
     * An asset path that lists no children is copied as a file. Otherwise the matching directory
     * is created under parentDir, and each child is copied recursively with a path relative to the
     * asset root.
     */
    private static void copyFileOrDir(Context ctx, String parentDir, String filename)
    {
        AssetManager assetManager = ctx.getAssets();

        String assets[] = null;
        try 
        {
            Log.i("tag", "copyFileOrDir() "+filename);
            assets = assetManager.list(filename);
            if (assets.length == 0) 
            {
                copyFile(ctx, parentDir, filename);
            } 
            else
            {
                String fullPath = parentDir + filename;
                Log.i("tag", "path="+fullPath);
                File dir = new File(fullPath);
                if (!dir.exists())
                    dir.mkdirs();
                Log.i("tag", "could not create dir "+fullPath);
                for (int i = 0; i < assets.length; ++i) 
                {
                    String p;
                    // Example: name "tessdata" with child "a.bin" recurses on "tessdata/a.bin"; an
                    // empty name adds no prefix.
                    if (filename.equals(""))
                        p = "";
                    else
                        p = filename + "/";

                    copyFileOrDir(ctx, parentDir, p+assets[i]);
                }
            }
        } catch (IOException ex) {
            Log.e("tag", "I/O Exception", ex);
        }
    }
      
    public static String getTesseractFolder(){
    	return tesseractFolder;
    }
    
    public static String getTrainedDataPath(){
    	if (initiated)
    		return trainedDataPath;
    	else
    		return null;
    }
    
    /**
     * This records the folder reported by OcrContentManager and the trained data file path
     * inside it. Both detect methods call it
     * before every run.
     */
    public static void initTessTrainedData(Context context){
    	tesseractFolder = OcrContentManager.getOcrDir(context);
    	// Example: folder "/x/ocr" gives "/x/ocr/tessdata/rus.traineddata".
    	trainedDataPath = new File(new File(tesseractFolder, tessdir), filename).getPath();
        initiated = true;
      
    }
}
