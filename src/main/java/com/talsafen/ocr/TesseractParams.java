package com.talsafen.ocr;

import android.app.Activity;

/**
 * Input of TesseractTask: the tessdata folder, the image file and the Tesseract language, and the
 * task that gets the recognised text and is then run on ParentActivity's UI thread.
 */
public class TesseractParams {
	public interface TextTask extends Runnable {
		void SetText(String text);
	}

	public String TessdataPath;
	public String ImagePath;
	public String LangPrefix;
	public Activity ParentActivity;
	public TextTask TaskAfter;
}
