/*
 * Static bitmap helpers that turn camera output into a cropped, upright region for recognition and
 * write bitmaps to storage. Scaling runs as a chain: decodeByteArray reads the frame's bounds and
 * subsamples with calculateSampleSize, createScaledBitmap then draws the calculateSrcRect region
 * into the calculateDstRect area, and rotateBitmap turns the result upright. The focused-bitmap
 * methods map a focus box from view or screen pixels to fractions of that size and apply those
 * fractions to the decoded bitmap, either before or after rotation. No state is shared between
 * calls; every method works only on its arguments.
 */
package com.talsafen.ocr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.media.ExifInterface;
import android.os.Environment;
import android.util.Pair;
import android.view.Surface;

import com.talsafen.offlinelib.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Tools {

    /**
     * Picks the BitmapFactory subsample factor by integer division along one axis. With FIT the
     * longer relative side decides: src 4000x3000 to dst 1000x1000 gives 4000/1000 = 4. With CROP
     * the other side decides, giving 3000/1000 = 3. A zero destination side throws
     * ArithmeticException. A source smaller than the target yields 0, which BitmapFactory treats
     * as 1.
     */
    public static int calculateSampleSize(
            int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScalingLogic scalingLogic
    ) {
        if (scalingLogic == ScalingLogic.FIT) {
            final float srcAspect = (float) srcWidth / (float) srcHeight;
            final float dstAspect = (float) dstWidth / (float) dstHeight;

            if (srcAspect > dstAspect) {
                return srcWidth / dstWidth;
            } else {
                return srcHeight / dstHeight;
            }
        } else {
            final float srcAspect = (float) srcWidth / (float) srcHeight;
            final float dstAspect = (float) dstWidth / (float) dstHeight;

            if (srcAspect > dstAspect) {
                return srcHeight / dstHeight;
            } else {
                return srcWidth / dstWidth;
            }
        }
    }

    /**
     * With CROP, returns the centred source region whose aspect matches the destination. For src
     * 4000x3000 and dst 1000x1000, the width becomes 3000 and left is (4000-3000)/2 = 500, giving
     * (500,0,3500,3000). FIT uses the whole source.
     */
    public static Rect calculateSrcRect(
            int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScalingLogic scalingLogic
    ) {
        if (scalingLogic == ScalingLogic.CROP) {
            final float srcAspect = (float) srcWidth / (float) srcHeight;
            final float dstAspect = (float) dstWidth / (float) dstHeight;

            if (srcAspect > dstAspect) {
                final int srcRectWidth = (int) (srcHeight * dstAspect);
                final int srcRectLeft = (srcWidth - srcRectWidth) / 2;
                return new Rect(srcRectLeft, 0, srcRectLeft + srcRectWidth, srcHeight);

            } else {
                final int srcRectHeight = (int) (srcWidth / dstAspect);
                final int scrRectTop = (srcHeight - srcRectHeight) / 2;
                return new Rect(0, scrRectTop, srcWidth, scrRectTop + srcRectHeight);
            }
        } else {
            return new Rect(0, 0, srcWidth, srcHeight);
        }
    }

    /**
     * With FIT, shrinks one side of the destination so the source aspect is kept. For src
     * 4000x3000 and dst 1000x1000 the result is (0,0,1000,750). CROP fills the full destination.
     */
    public static Rect calculateDstRect(
            int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScalingLogic scalingLogic
    ) {
        if (scalingLogic == ScalingLogic.FIT) {
            final float srcAspect = (float) srcWidth / (float) srcHeight;
            final float dstAspect = (float) dstWidth / (float) dstHeight;

            if (srcAspect > dstAspect) {
                return new Rect(0, 0, dstWidth, (int) (dstWidth / srcAspect));
            } else {
                return new Rect(0, 0, (int) (dstHeight * srcAspect), dstHeight);
            }
        } else {
            return new Rect(0, 0, dstWidth, dstHeight);
        }
    }

    public static Bitmap decodeByteArray(
            byte[] data, int dstWidth, int dstHeight, ScalingLogic scalingLogic
    ) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass decodes no pixels; it only fills outWidth and outHeight, which the sample
        // size needs.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // The flag must be cleared, or the second pass would also return no bitmap.
        options.inJustDecodeBounds = false;
        options.inSampleSize = Tools.calculateSampleSize(
                options.outWidth, options.outHeight, dstWidth, dstHeight, scalingLogic
        );
        // The subsampled result is only roughly the target size; createScaledBitmap does the exact
        // resize.
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    public static Bitmap createScaledBitmap(
            Bitmap unscaledBitmap, int dstWidth, int dstHeight, ScalingLogic scalingLogic
    ) {
        Rect srcRect = Tools.calculateSrcRect(
                unscaledBitmap.getWidth(),
                unscaledBitmap.getHeight(),
                dstWidth,
                dstHeight,
                scalingLogic
        );
        Rect dstRect = Tools.calculateDstRect(
                unscaledBitmap.getWidth(),
                unscaledBitmap.getHeight(),
                dstWidth,
                dstHeight,
                scalingLogic
        );
        // The output takes its size from dstRect, so with FIT one side can come out smaller than
        // requested.
        Bitmap scaledBitmap = Bitmap.createBitmap(
                dstRect.width(), dstRect.height(), Bitmap.Config.ARGB_8888
        );
        Canvas canvas = new Canvas(scaledBitmap);
        // FILTER_BITMAP_FLAG smooths the pixels while drawing the scaled region.
        canvas.drawBitmap(
                unscaledBitmap, srcRect, dstRect, new Paint(Paint.FILTER_BITMAP_FLAG)
        );
        return scaledBitmap;
    }

    public static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // Passing true filters the rotated pixels; for 90 or 270 degrees width and height swap.
        return Bitmap.createBitmap(
                source, 0, 0, source.getWidth(), source.getHeight(), matrix, true
        );
    }

    /**
     * On a fresh identity matrix preRotate gives the same rotation as postRotate; this variant
     * passes false, so the result is not filtered.
     */
    public static Bitmap preRotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.preRotate(angle);
        return Bitmap.createBitmap(
                source, 0, 0, source.getWidth(), source.getHeight(), matrix, false
        );
    }

    /**
     * Writes a JPEG at quality 85 into the app's external Pictures directory, then reopens it to
     * set the EXIF orientation. Returns the absolute path, or null if either step throws; after an
     * EXIF failure the JPEG is still on disk.
     */
    static String saveBitmap(Context context,
                             Bitmap bitmap,
                             final String filename,
                             int displayRotation) {
        final File file = new File(
                context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), filename
        );
        FileOutputStream os = null;
        try {
            // The stream is closed in finally whether or not compress succeeds, before
            // ExifInterface reads the file.
            os = new FileOutputStream(file.getAbsolutePath());
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, os);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        try {
            ExifInterface ei = new ExifInterface(file.getAbsolutePath());
            int orientation = ExifInterface.ORIENTATION_NORMAL;
            // displayRotation is given in degrees here
            switch (displayRotation) {
                // Any angle other than 90, 180 or 270 leaves ORIENTATION_NORMAL.
                case 0:
                    break;
                case 90:
                    orientation = ExifInterface.ORIENTATION_ROTATE_90;
                    break;
                case 180:
                    orientation = ExifInterface.ORIENTATION_ROTATE_180;
                    break;
                case 270:
                    orientation = ExifInterface.ORIENTATION_ROTATE_270;
                    break;
            }
            ei.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            ei.saveAttributes();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * rcSrc must already be in bmpMain pixel coordinates and lie inside it, or createBitmap throws
     * IllegalArgumentException.
     */
    public static BitmapResult getFocusedBitmap(Context context, Bitmap bmpMain, Rect rcSrc, int displayRotation) {
        // Crop the focus box region out of the main bitmap
        Bitmap bmpBox = Bitmap.createBitmap(bmpMain, rcSrc.left, rcSrc.top, rcSrc.width(), rcSrc.height());

        return new BitmapResult(bmpMain, bmpBox, rcSrc);
    }

    /**
     * Turns rcSrc into fractions of the preview size and applies them to bmpMain, picking the
     * mapping by displayRotation in degrees. Only 0, 90 and 270 are handled; any other value
     * returns null. The caller's rcSrc is changed by the clamping below.
     */
    public static Bitmap getFocusedBitmap2(Context context, int iPrevW, int iPrevH, Bitmap bmpMain, Rect rcSrc, int displayRotation) {
        Bitmap resBitmap = null;

        if (rcSrc.left < 0)
            rcSrc.left = 0;
        if (rcSrc.top < 0)
            rcSrc.top = 0;

        // сразу храним размер превью для дальнейшего использования
        Point pointPreview = new Point(iPrevW, iPrevH);

        // Fractions are capped at 1 so a box wider or taller than the preview cannot ask for more
        // than the whole bitmap.
        float wR = (float) rcSrc.width() / pointPreview.x;
        if (wR > 1) wR = 1;

        float hR = (float) rcSrc.height() / pointPreview.y;
        if (hR > 1) hR = 1;

        // Example: rcSrc (100,200,500,400) on a 1000x800 preview gives lR 0.1, tR 0.25, wR 0.4, hR
        // 0.25.
        float lR = (float) rcSrc.left / pointPreview.x;
        float tR = (float) rcSrc.top / pointPreview.y;

        Rect rect = new Rect();
        Rect rcOut = new Rect();

        if (displayRotation == 0) {
            // With those fractions and a 2000x1600 bitmap, the crop is left 200, right 1000, top
            // 400, bottom 800.
            rcOut.left = (int) (bmpMain.getWidth() * lR);
            rcOut.right = rcOut.left + (int) (bmpMain.getWidth() * wR);
            rcOut.top = (int) (bmpMain.getHeight() * tR);
            rcOut.bottom = rcOut.top + (int) (bmpMain.getHeight() * hR);
            // A left edge of 0 is moved to 1 while right stays, so the width shrinks by one pixel.
            if (rcOut.left == 0) rcOut.left = 1;

            resBitmap = Bitmap.createBitmap(bmpMain, rcOut.left, rcOut.top, rcOut.width(), rcOut.height());
        } else if (displayRotation == 90) {
            // The view axes are swapped against the bitmap here: the view's left fraction counts
            // from the far end of the bitmap height, and the view's top fraction runs along the
            // width.
            rcOut.right = bmpMain.getHeight() - (int) (bmpMain.getHeight() * lR);
            rcOut.top = (int) (bmpMain.getWidth() * tR);
            rcOut.left = rcOut.right - (int) (bmpMain.getHeight() * wR);
            rcOut.bottom = (int) (rcOut.top + bmpMain.getWidth() * hR);
            // The crop takes rcOut.top as x and rcOut.left as y, with width and height swapped to
            // match.
            resBitmap = Bitmap.createBitmap(bmpMain, rcOut.top, rcOut.left, rcOut.height(), rcOut.width());
        } else if (displayRotation == 270) {
            // The view's top fraction counts back from the bitmap's right edge; its left fraction
            // becomes the vertical offset.
            rcOut.right = bmpMain.getWidth() - (int) (bmpMain.getWidth() * tR);
            rcOut.top = (int) (bmpMain.getHeight() * lR);
            rcOut.left = rcOut.right - (int) (bmpMain.getWidth() * hR);
            rcOut.bottom = (int) (rcOut.top + bmpMain.getHeight() * wR);
            resBitmap = Bitmap.createBitmap(bmpMain, rcOut.left, rcOut.top, rcOut.width(), rcOut.height());
        }

        return resBitmap;
    }

    /**
     * Reuses one CameraInfo for every index and returns the first match. Returns null when no
     * back-facing camera exists.
     */
    private static CameraInfo getFrontCameraInfo(Camera camera) {
        // returns the info of the first camera facing back
        CameraInfo camInfo = new Camera.CameraInfo();
        Camera.getNumberOfCameras();
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, camInfo);
            if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return camInfo;
            }
        }
        return null;
    }

    /**
     * Decodes the camera frame at half the preview size, rotates the whole frame upright, then
     * crops the view-relative focus box from it. The result holds the rotated frame, the crop and
     * the crop rectangle in rotated-frame pixels. cameraFrame must be an encoded image that
     * BitmapFactory can decode.
     */
    public static BitmapResult getFocusedBitmap(Context context, int iPrevW, int iPrevH, Camera camera, byte[] cameraFrame, Rect rcSrc, int displayRotation) {
        // sizePair.first is used as the preview size.
        Pair<Camera.Size, Camera.Size> sizePair = FocusBoxUtils.getCamAndPreviewResolutions(context, camera.getParameters(), displayRotation);

        // соотношение размеров фотки с размером превью
        float _photoPreviewResolutionRate = 0.5f;

        CameraInfo camInfo = getFrontCameraInfo(camera);

        int degrees = 0;
        switch (displayRotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        // Rotation needed to make the sensor image upright. With a sensor orientation of 90:
        // ROTATION_0 gives 90, ROTATION_90 gives 0, ROTATION_270 gives (90-270+360)%360 = 180. An
        // unknown rotation constant leaves degrees at 0.
        int result = (camInfo.orientation - degrees + 360) % 360;

        // сразу храним размер превью для дальнейшего использования
        Point pointPreview = new Point(sizePair.first.width, sizePair.first.height);

        // здесь храним размер вью
        Point pointView = new Point(iPrevW, iPrevH);

        Point screenResolution = FocusBoxUtils.getScreenResolution(context);
        float scale = context.getResources().getDimension(R.dimen.button_pane_size);
        float scale1 = context.getResources().getDimension(R.dimen.activity_horizontal_margin);

        rcSrc.offset(0, 0);

        if (rcSrc.left < 0)
            rcSrc.left = 0;
        if (rcSrc.top < 0)
            rcSrc.top = 0;

        // The fractions here are relative to the view size passed in, not the preview size.
        float wR = (float) (rcSrc.width() * 1.0) / pointView.x;
        if (wR > 1) wR = 1;

        float hR = (float) rcSrc.height() / pointView.y;
        if (hR > 1) hR = 1;

        float lR = (float) (rcSrc.left * 1.0) / pointView.x;
        float tR = (float) rcSrc.top / pointView.y;

        Bitmap bitmap;

        // For a 1920x1080 preview this targets 960x540.
        int sampleWidth = (int) (pointPreview.x * _photoPreviewResolutionRate);
        int sampleHeight = (int) (pointPreview.y * _photoPreviewResolutionRate);

        // CROP centre-trims the frame to the target aspect, so parts of the frame outside that
        // aspect are not in the result.
        Bitmap decodedSampleBitmap = Tools.decodeByteArray(cameraFrame, sampleWidth, sampleHeight, Tools.ScalingLogic.CROP);

        Bitmap resizedSampleBitmap = Tools.createScaledBitmap(decodedSampleBitmap, sampleWidth, sampleHeight, Tools.ScalingLogic.CROP);

        // Safe to free, because createScaledBitmap drew into a new bitmap.
        decodedSampleBitmap.recycle();

        resizedSampleBitmap = Tools.rotateBitmap(resizedSampleBitmap, result);

        int _ocrWidth = resizedSampleBitmap.getWidth();
        int _ocrHeight = resizedSampleBitmap.getHeight();

        int x1 = (int) (_ocrWidth * lR);
        int y1 = (int) (_ocrHeight * tR);

        int w1 = (int) (_ocrWidth * wR);
        int h1 = (int) (_ocrHeight * hR);

        // Clamping keeps the crop inside the rotated frame. For a width of 540 with lR 0.9 and wR
        // 0.2: x1 486, w1 108, and 594 exceeds 540, so w1 becomes 54.
        if (x1 < 0)
            x1 = 0;
        if (y1 < 0)
            y1 = 0;

        if (x1 + w1 > _ocrWidth)
            w1 = _ocrWidth - x1;
        if (y1 + h1 > _ocrHeight)
            h1 = _ocrHeight - y1;

        bitmap = Bitmap.createBitmap(resizedSampleBitmap, x1, y1, w1, h1);

        Rect newRect = new Rect(x1, y1, w1 + x1, h1 + y1);

        BitmapResult bitmapResult = new BitmapResult(resizedSampleBitmap, bitmap, newRect);

        return bitmapResult;
    }

    /**
     * Crops first and rotates only the crop. It decodes at full preview size, or at half size for
     * large focus areas, and maps the view-relative box back into the unrotated frame.
     */
    public static BitmapResult getFocusedBitmap2(Context context, int iPrevW, int iPrevH, Camera camera, byte[] cameraFrame, Rect rcSrc, int displayRotation) {
        Pair<Camera.Size, Camera.Size> sizePair = FocusBoxUtils.getCamAndPreviewResolutions(context, camera.getParameters(), displayRotation);

        CameraInfo camInfo = getFrontCameraInfo(camera);

        int degrees = 0;
        switch (displayRotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        int result = (camInfo.orientation - degrees + 360) % 360;

        // сразу храним размер превью для дальнейшего использования
        Point pointPreview = new Point(sizePair.first.width, sizePair.first.height);

        // здесь храним размер вью
        Point pointView = new Point(iPrevW, iPrevH);

        Point screenResolution = FocusBoxUtils.getScreenResolution(context);
        float scale = context.getResources().getDimension(R.dimen.button_pane_size);
        float scale1 = context.getResources().getDimension(R.dimen.activity_horizontal_margin);

        rcSrc.offset(0, 0);

        if (rcSrc.left < 0)
            rcSrc.left = 0;
        if (rcSrc.top < 0)
            rcSrc.top = 0;

        float wR = (float) (rcSrc.width() * 1.0) / pointView.x;
        if (wR > 1) wR = 1;

        float hR = (float) rcSrc.height() / pointView.y;
        if (hR > 1) hR = 1;

        float lR = (float) (rcSrc.left * 1.0) / pointView.x;
        float tR = (float) rcSrc.top / pointView.y;

        // decode at half size when the focused area would be too large
        double sample = 1.0d;
        // The product is the preview area scaled by the box fractions. For a 1920x1080 preview it
        // is at most 2,073,600, so the sample stays 1.0.
        if ((int) (pointPreview.y * wR * pointPreview.x * hR) > 4194304) {
            sample = 0.5;
        }

        int sampleWidth = (int) (pointPreview.x * sample);
        int sampleHeight = (int) (pointPreview.y * sample);

        Bitmap rotatedDecodedBitmap = Tools.decodeByteArray(cameraFrame, sampleWidth, sampleHeight, Tools.ScalingLogic.CROP);

        // The sides are read back from the decoded bitmap, because subsampling need not hit
        // sampleWidth and sampleHeight exactly.
        int _bmpW = rotatedDecodedBitmap.getWidth();
        int _bmpH = rotatedDecodedBitmap.getHeight();
        Rect _tempRect = new Rect();
        // Example for 90 with lR 0.1, tR 0.2, wR 0.5, hR 0.3 on 1920x1080: left 384, top 432,
        // right 960, bottom 972. A 90-degree clockwise turn maps this onto view x 0.1 to 0.6 and y
        // 0.2 to 0.5.
        if (result == 90) {
            _tempRect.left = (int) (_bmpW * tR);
            _tempRect.top = (int) (_bmpH * (1 - lR - wR));
            _tempRect.right = (int) (_tempRect.left + _bmpW * hR);
            _tempRect.bottom = (int) (_tempRect.top + _bmpH * wR);
        } else if (result == 180) {
            _tempRect.left = (int) (_bmpW * (1 - lR - wR));
            _tempRect.top = (int) (_bmpH * (1 - tR - hR));
            _tempRect.right = (int) (_tempRect.left + _bmpW * wR);
            _tempRect.bottom = (int) (_tempRect.top + _bmpH * hR);
        } else if (result == 270) {
            _tempRect.left = (int) (_bmpW * (1 - tR - hR));
            _tempRect.top = (int) (_bmpH * lR);
            _tempRect.right = (int) (_tempRect.left + _bmpW * hR);
            _tempRect.bottom = (int) (_tempRect.top + _bmpH * wR);
        } else {
            _tempRect.left = (int) (_bmpW * lR);
            _tempRect.top = (int) (_bmpH * tR);
            _tempRect.right = (int) (_tempRect.left + _bmpW * wR);
            _tempRect.bottom = (int) (_tempRect.top + _bmpH * hR);
        }

        // The crop is taken before rotating, so the focus box is mapped back into the unrotated
        // frame here. Only the crop is rotated afterwards, which keeps the rotated copy
        // small.
        Bitmap croppedBitmap = Bitmap.createBitmap(rotatedDecodedBitmap, _tempRect.left, _tempRect.top, _tempRect.width(), _tempRect.height());
        // The full decoded frame is freed once the crop exists, so only the small crop is rotated.
        rotatedDecodedBitmap.recycle();

        rotatedDecodedBitmap = Tools.rotateBitmap(croppedBitmap, result);
        // Bitmap.createBitmap may return its source unchanged; recycling only a distinct bitmap
        // avoids freeing the one that is returned.
        if (rotatedDecodedBitmap != croppedBitmap)
            croppedBitmap.recycle();

        int _ocrWidth = rotatedDecodedBitmap.getWidth();
        int _ocrHeight = rotatedDecodedBitmap.getHeight();

        // Here the view fractions are applied to the rotated crop's own size, and the clamped
        // result becomes newRect.
        int x1 = (int) (_ocrWidth * lR);
        int y1 = (int) (_ocrHeight * tR);

        int w1 = (int) (_ocrWidth * wR);
        int h1 = (int) (_ocrHeight * hR);

        if (x1 < 0)
            x1 = 0;
        if (y1 < 0)
            y1 = 0;

        if (x1 + w1 > _ocrWidth)
            w1 = _ocrWidth - x1;
        if (y1 + h1 > _ocrHeight)
            h1 = _ocrHeight - y1;


        Rect newRect = new Rect(x1, y1, w1 + x1, h1 + y1);

        BitmapResult bitmapResult = new BitmapResult("", rotatedDecodedBitmap, newRect);

        // bmpBox is set to the same rotated crop passed to the constructor.
        bitmapResult.bmpBox = rotatedDecodedBitmap;

        return bitmapResult;
    }

    /**
     * Maps the focus box against the screen resolution rather than a view size, decodes at half
     * the camera resolution, rotates, and returns only the crop. The full rotated frame is
     * recycled before returning.
     */
    public static Bitmap getFocusedBitmap2(Context context, Camera camera, byte[] cameraFrame, Rect rcFocusBox, int displayRotation) {
        Bitmap resBitmap = null;

        // соотношение размеров фотки с размером превью
        float _photoPreviewResolutionRate = 0.5f;

        Point screenResolution = FocusBoxUtils.getCameraResolution(context, camera);

        Point pointView = FocusBoxUtils.getScreenResolution(context);

        int rotation = 0;

        // This mapping differs from the sensor-orientation formula used above: ROTATION_0 turns by
        // 90 and ROTATION_90 not at all.
        switch (displayRotation) {
            case Surface.ROTATION_0:
                rotation = 90;
                break;
            case Surface.ROTATION_90:
                rotation = 0;
                break;
            case Surface.ROTATION_180:
                rotation = 270;
                break;
            case Surface.ROTATION_270:
                rotation = 180;
                break;
        }

        double scaleFactorToScreenResolutionX = 1.0d * pointView.x;
        double scaleFactorToScreenResolutionY = 1.0d * pointView.y;

        int w1 = rcFocusBox.width();
        int h1 = rcFocusBox.height();

        int x1 = rcFocusBox.left;
        int y1 = rcFocusBox.top;

        // Math.pow(x, -1) is 1/x, so on a 1080-pixel-wide screen a 540-pixel box gives wR 0.5.
        float wR = (float) (w1 * Math.pow(scaleFactorToScreenResolutionX, -1));
        float hR = (float) (h1 * Math.pow(scaleFactorToScreenResolutionY, -1));
        float lR = (float) (x1 * Math.pow(scaleFactorToScreenResolutionX, -1));
        float tR = (float) (y1 * Math.pow(scaleFactorToScreenResolutionY, -1));

        Point pointPreview = new Point(screenResolution.x, screenResolution.y);

        int sampleWidth = (int) (pointPreview.x * _photoPreviewResolutionRate);
        int sampleHeight = (int) (pointPreview.y * _photoPreviewResolutionRate);

        Bitmap decodedSampleBitmap = Tools.decodeByteArray(cameraFrame, sampleWidth, sampleHeight, ScalingLogic.CROP);

        Bitmap resizedSampleBitmap = Tools.createScaledBitmap(decodedSampleBitmap, sampleWidth, sampleHeight, ScalingLogic.CROP);

        decodedSampleBitmap.recycle();

        resizedSampleBitmap = Tools.rotateBitmap(resizedSampleBitmap, rotation);

        int _ocrWidth = resizedSampleBitmap.getWidth();
        int _ocrHeight = resizedSampleBitmap.getHeight();

        // These values are not clamped; a box reaching past the rotated frame makes createBitmap
        // throw.
        w1 = (int) (_ocrWidth * wR);
        h1 = (int) (_ocrHeight * hR);

        x1 = (int) (_ocrWidth * lR);
        y1 = (int) (_ocrHeight * tR);

        resBitmap = Bitmap.createBitmap(resizedSampleBitmap, x1, y1, w1, h1);
        resizedSampleBitmap.recycle();

        return resBitmap;
    }

    /**
     * Writes PNG, which is lossless, so the quality value of 100 has no effect. Failures are only
     * printed; the caller gets no sign that the write failed.
     */
    public static void saveBitmap(Bitmap bitmap, String path) {
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * CROP fills the destination and trims the overflow, keeping the centre. FIT keeps the whole
     * image and shrinks one destination side instead.
     */
    public enum ScalingLogic {
        CROP, FIT
    }
}
