package com.talsafen.ocr;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * A camera frame (or picture) together with the focused part cut out of it: bmpMain is the whole
 * image, bmpBox the crop and rect the crop's place in bmpMain.
 */
public class BitmapResult {
    public Bitmap bmpMain;
    public Bitmap bmpBox;
    public Rect rect;

    public BitmapResult(Bitmap main, Bitmap box, Rect rect) {
        this.bmpMain = main;
        this.bmpBox = box;
        this.rect = rect;
    }

    /**
     * The crop is set by the caller afterwards; path (the file of the image) is not kept.
     */
    public BitmapResult(String path, Bitmap main, Rect rect) {
        this.bmpMain = main;
        this.rect = rect;
    }
}
