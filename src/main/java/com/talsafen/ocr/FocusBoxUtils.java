package com.talsafen.ocr;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.Pair;
import android.view.Display;
import android.view.WindowManager;

import java.util.List;

/**
 * Screen and camera sizes for the focus box and for cutting the focused part out of a camera frame.
 */
public class FocusBoxUtils {

    // sizes whose aspect is this close to the best one count as fitting as well
    private static final float ASPECT_TOLERANCE = 0.05f;
    // larger preview frames only cost time: the frame is decoded at half the camera size anyway
    private static final int MAX_PREVIEW_PIXELS = 1920 * 1080;

    /**
     * The size of the display in px as it is turned now (portrait when y > x).
     */
    public static Point getScreenResolution(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * The camera resolution chosen for this screen (see getCamAndPreviewResolutions), as a Point.
     */
    public static Point getCameraResolution(Context context, Camera camera) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Pair<Camera.Size, Camera.Size> sizes = getCamAndPreviewResolutions(context, camera.getParameters(),
                wm.getDefaultDisplay().getRotation());
        return new Point(sizes.first.width, sizes.first.height);
    }

    /**
     * first: the camera (picture) size, second: the preview size, both among the sizes the camera
     * supports and in the sensor's orientation. The preview gets the aspect ratio of the screen, so
     * the full-screen preview is not distorted much, and the largest such size up to Full HD. The
     * camera size gets the preview's aspect ratio and about twice its sides, since frames are
     * decoded at half the camera size. The sides of the screen are compared long to long, so the
     * display rotation does not change the choice.
     */
    public static Pair<Camera.Size, Camera.Size> getCamAndPreviewResolutions(Context context, Camera.Parameters parameters, int displayRotation) {
        Point screen = getScreenResolution(context);
        float screenAspect = aspect(screen.x, screen.y);

        Camera.Size preview = parameters.getPreviewSize();
        List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
        if (previewSizes != null && !previewSizes.isEmpty()) {
            float best = bestAspectDiff(previewSizes, screenAspect);
            Camera.Size smallest = null;
            preview = null;
            for (Camera.Size size : previewSizes) {
                if (Math.abs(aspect(size.width, size.height) - screenAspect) > best + ASPECT_TOLERANCE)
                    continue;
                int pixels = size.width * size.height;
                if (pixels <= MAX_PREVIEW_PIXELS && (preview == null || pixels > preview.width * preview.height))
                    preview = size;
                if (smallest == null || pixels < smallest.width * smallest.height)
                    smallest = size;
            }
            if (preview == null)
                preview = smallest;
        }

        Camera.Size picture = parameters.getPictureSize();
        List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
        if (pictureSizes != null && !pictureSizes.isEmpty() && preview != null) {
            float previewAspect = aspect(preview.width, preview.height);
            float best = bestAspectDiff(pictureSizes, previewAspect);
            long wanted = 4L * preview.width * preview.height;
            picture = null;
            for (Camera.Size size : pictureSizes) {
                if (Math.abs(aspect(size.width, size.height) - previewAspect) > best + ASPECT_TOLERANCE)
                    continue;
                long pixels = (long) size.width * size.height;
                if (picture == null || Math.abs(pixels - wanted) < Math.abs((long) picture.width * picture.height - wanted))
                    picture = size;
            }
        }
        if (picture == null)
            picture = preview;
        if (preview == null)
            preview = picture;
        return new Pair<Camera.Size, Camera.Size>(picture, preview);
    }

    // long side to short side
    private static float aspect(int w, int h) {
        if (w == 0 || h == 0)
            return 1;
        return w > h ? (float) w / h : (float) h / w;
    }

    private static float bestAspectDiff(List<Camera.Size> sizes, float target) {
        float best = Float.MAX_VALUE;
        for (Camera.Size size : sizes) {
            float diff = Math.abs(aspect(size.width, size.height) - target);
            if (diff < best)
                best = diff;
        }
        return best;
    }
}
