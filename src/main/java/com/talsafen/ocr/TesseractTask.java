/*
 * A Runnable that recognizes an image file through the native tesseract library, using the folder,
 * file path and language from TesseractParams, then hands the text to TaskAfter and runs TaskAfter
 * on the parent activity's UI thread.
 */
package com.talsafen.ocr;

public class TesseractTask implements Runnable {
	private TesseractParams OcrParams;
	
	static {  
        // The library is loaded once, when the class is first used, before any native method can
        // run.
        System.loadLibrary("tesseract");  
    }
    public TesseractTask(TesseractParams Params)
    {
    	this.OcrParams = Params;
    }
	
    @Override
    public void run() {
    	
    	String text = RecognizeImage(OcrParams.TessdataPath, OcrParams.ImagePath, OcrParams.LangPrefix);
    	OcrParams.TaskAfter.SetText(text);
    	OcrParams.ParentActivity.runOnUiThread(OcrParams.TaskAfter);
    }
    
    public native static void NativeSetTempFolder(String tmpFolder);
    
    public native static String RecognizeImage(String datapath, String file, String lang);
}
