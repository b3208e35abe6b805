package com.talsafen.hwcn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talsafen.offlinelib.R;
import com.talsafen.ocr.CameraActivity;
import com.talsafen.ocr.OcrDataActivity;
import com.talsafen.ocr.content.OcrContentManager;
import com.talsafen.ocr.content.OcrInstallerService;
import com.talsafen.pmtappfree.HwTRRUActivity;
import com.talsafen.promtservicelib.Slid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/** Photo translation (OCR) and the OCR language data it needs, from the launcher. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OcrTest {

    /**
     * English without OCR data: the photo button leads to the OCR data screen, which installs it from the
     * content server; then a photo of a printed English line comes back, with the word the user dropped left
     * out, as the source text and is translated.
     */
    @Test
    public void photoOfPrintedLineIsTranslated() {
        HwTRRUActivity main = startWith(Slid.English);
        installEnglish(main);

        CameraActivity cam = openCamera(main);
        snap(cam, "The big house");
        TextView text = cam.findViewById(R.id.tvOcrText);
        assertEquals("The big house", text.getText().toString());
        tapWord(cam, "big");
        assertEquals("The house", text.getText().toString());
        cam.findViewById(R.id.btnOcrAccept).performClick();

        assertTrue(cam.isFinishing());
        // the result goes back to the translator as the system hands it over
        shadowOf(main).receiveResult(cameraIntent, shadowOf(cam).getResultCode(), shadowOf(cam).getResultIntent());
        TestApp.waitFor("the translation", () -> translation(main).contains(">Дом<"));
        assertEquals("The house", ((TextView) main.findViewById(R.id.edText)).getText().toString());
    }

    /**
     * The photo button's branches: no source language (Auto) is refused with a message; a language without OCR
     * data offers the OCR data screen, whose list of all languages has no data for it.
     */
    @Test
    public void photoNeedsSourceLanguageWithData() throws Exception {
        HwTRRUActivity main = startWith(Slid.Auto);
        main.findViewById(R.id.ibPhoto).performClick();
        assertEquals(main.getString(R.string.ocr_auto_lang_err), message());
        assertNull(next(main, CameraActivity.class));
        assertNull(next(main, OcrDataActivity.class));

        direction(Slid.German);
        main.findViewById(R.id.ibPhoto).performClick();
        assertEquals(main.getString(R.string.ocr_install_data_msg), message());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // the screen shows at once while the server is slow to give the list, as in a new process
        Field serverData = OcrContentManager.class.getDeclaredField("serverOcrData");
        serverData.setAccessible(true);
        serverData.set(null, null);
        Thread slow = TestApp.slowContentServer();
        OcrDataActivity data = Robolectric.buildActivity(OcrDataActivity.class, next(main, OcrDataActivity.class))
                .setup().get();
        assertTrue("the screen waited for the server", slow.isAlive());
        slow.interrupt();
        tab(data, 1);
        TestApp.waitFor("all languages", () -> TestApp.texts(data.findViewById(R.id.listItems)).contains("English"));
        List<String> all = TestApp.texts(data.findViewById(R.id.listItems));
        assertTrue(all.toString(), all.contains("English") && all.contains("Russian") && !all.contains("German"));
    }

    /** English data deleted on the OCR data screen (as Settings opens it): the photo button asks for it again. */
    @Test
    public void deletedDataIsAskedForAgain() {
        HwTRRUActivity main = startWith(Slid.English);
        installEnglish(main);
        OcrDataActivity data = Robolectric.buildActivity(OcrDataActivity.class, new Intent(main, OcrDataActivity.class))
                .setup().get();
        tab(data, 0);
        ListView installed = data.findViewById(R.id.lvInstalled);
        assertTrue(TestApp.texts(installed).contains("English"));
        installed.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        installed.getChildAt(0).findViewById(R.id.btnInstalledHeaderTitle).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.waitFor("English deleted", () -> !OcrContentManager.isInstalledOcrData(main, "eng"));
        assertFalse(new File(OcrContentManager.getTessDataDir(main), "eng.traineddata").exists());

        main.findViewById(R.id.ibPhoto).performClick();
        assertEquals(main.getString(R.string.ocr_install_data_msg), message());
        assertNull(next(main, CameraActivity.class));
    }

    /**
     * Without a camera the screen says so and closes; a frame without text finds nothing (the message, no
     * Translate), Retake goes back to the camera, Cancel returns nothing.
     */
    @Test
    public void cameraWithoutCameraOrText() {
        HwTRRUActivity main = startWith(Slid.English);
        installEnglish(main);
        ShadowCamera.clearCameraInfo();
        main.findViewById(R.id.ibPhoto).performClick();
        CameraActivity none = Robolectric.buildActivity(CameraActivity.class, next(main, CameraActivity.class))
                .setup().get();
        assertEquals(main.getString(R.string.ocr_camera_err), ShadowToast.getTextOfLatestToast());
        assertTrue(none.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(none).getResultCode());

        CameraActivity cam = openCamera(main);
        snap(cam, "");
        assertEquals(main.getString(R.string.ocr_res_err), ((TextView) cam.findViewById(R.id.tvOcrText)).getText());
        assertFalse(cam.findViewById(R.id.btnOcrAccept).isEnabled());
        cam.findViewById(R.id.btnOcrRetake).performClick();
        assertEquals(View.VISIBLE, cam.findViewById(R.id.btnOcrCapture).getVisibility());
        assertTrue(cam.findViewById(R.id.btnOcrCapture).isEnabled());
        cam.findViewById(R.id.btnOcrCancel).performClick();
        assertTrue(cam.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cam).getResultCode());
        assertNull(shadowOf(cam).getResultIntent());
    }

    private static Intent cameraIntent;

    private static HwTRRUActivity startWith(Slid source) {
        direction(source);
        HwTRRUActivity main = TestApp.start().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return main;
    }

    private static void direction(Slid source) {
        TestApp.context().getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", 0).edit()
                .putInt("PREF_IN_LANG", source.Id()).putInt("PREF_OUT_LANG", Slid.Russian.Id()).commit();
    }

    /** Through the photo button: the OCR data screen, English ticked, Install, confirmed; the installer runs. */
    private static void installEnglish(HwTRRUActivity main) {
        main.findViewById(R.id.ibPhoto).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        OcrDataActivity data = Robolectric.buildActivity(OcrDataActivity.class, next(main, OcrDataActivity.class))
                .setup().get();
        tab(data, 1);
        ListView list = data.findViewById(R.id.listItems);
        assertTrue(TestApp.texts(list.getChildAt(1)).contains("English"));
        list.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        list.getChildAt(0).findViewById(R.id.btnInstalledHeaderTitle).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent service = shadowOf(data).getNextStartedService();
        assertEquals(OcrInstallerService.class.getName(), service.getComponent().getClassName());
        ServiceController<OcrInstallerService> installer =
                Robolectric.buildService(OcrInstallerService.class, service).create().startCommand(0, 1);
        TestApp.waitFor("English OCR data", () -> OcrContentManager.isInstalledOcrData(main, "eng")
                && !OcrContentManager.hasInstallingOcr());
        installer.destroy();
        data.finish();
    }

    /** The photo button starts the camera screen, with a camera facing back, turned as a phone's is. */
    private static CameraActivity openCamera(HwTRRUActivity main) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        main.findViewById(R.id.ibPhoto).performClick();
        cameraIntent = next(main, CameraActivity.class);
        return Robolectric.buildActivity(CameraActivity.class, cameraIntent).setup().get();
    }

    /** Shutter, the camera's next preview frame holding the line, recognition to its end. */
    private static void snap(CameraActivity cam, String line) {
        cam.findViewById(R.id.btnOcrCapture).performClick();
        Camera camera = ReflectionHelpers.getField(cam, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frame(line, size.width, size.height));
        TestApp.waitFor("recognition", () -> cam.findViewById(R.id.btnOcrRetake).getVisibility() == View.VISIBLE);
    }

    /** Taps the recognised word on the shown photo. */
    private static void tapWord(CameraActivity cam, String word) {
        ImageView view = cam.findViewById(R.id.ocrResult);
        for (Object range : (Object[]) ReflectionHelpers.callInstanceMethod(view, "getSelectedResultArray")) {
            if (!word.equals(ReflectionHelpers.getField(range, "text")))
                continue;
            RectF rc = new RectF((Rect) ReflectionHelpers.getField(range, "rc"));
            view.getImageMatrix().mapRect(rc);
            long t = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, rc.centerX(), rc.centerY(), 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, rc.centerX(), rc.centerY(), 0));
            ShadowLooper.idleMainLooper();
            return;
        }
        throw new AssertionError(word + " not recognised");
    }

    /**
     * A w x h NV21 preview frame of a sensor turned by 90 degrees: black text in the middle of a white page
     * that stands upright on the screen.
     */
    private static byte[] frame(String text, int w, int h) {
        Bitmap page = Bitmap.createBitmap(h, w, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(w / 20f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, h / 2f, w / 2f + paint.getTextSize() / 3, paint);
        Matrix turn = new Matrix();
        turn.postRotate(-90);
        Bitmap sensor = Bitmap.createBitmap(page, 0, 0, h, w, turn, true);
        int[] px = new int[w * h];
        sensor.getPixels(px, 0, w, 0, 0, w, h);
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int i = 0; i < px.length; i++)
            nv21[i] = (byte) (16 + (66 * Color.red(px[i]) + 129 * Color.green(px[i]) + 25 * Color.blue(px[i])) / 256);
        Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
        return nv21;
    }

    /** Shows a tab (Robolectric's TabHost does not select the first one by itself, as Android's does). */
    private static void tab(OcrDataActivity data, int index) {
        ((TabHost) data.findViewById(android.R.id.tabhost)).setCurrentTab(index);
        ShadowLooper.idleMainLooper();
    }

    private static String translation(HwTRRUActivity main) {
        ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) main.findViewById(R.id.resWebView))
                .getLastLoadDataWithBaseURL();
        return page == null ? "" : page.data;
    }

    private static String message() {
        ShadowLooper.idleMainLooper();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** The next activity of that class act started (others before it are passed over), or null. */
    private static Intent next(Activity act, Class<?> cls) {
        ShadowLooper.idleMainLooper();
        for (Intent i; (i = shadowOf(act).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()))
                return i;
        return null;
    }
}
