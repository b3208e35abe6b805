package com.talsafen.ocr;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.googlecode.tesseract.android.TessBaseAPI;
import com.talsafen.offlinelib.R;
import com.talsafen.promtservicelib.GAActivity;
import com.talsafen.promtservicelib.Slid;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Photo translation: the camera preview with the focus box over it. The shutter button takes the
 * next preview frame, cuts the focus box out of it and recognises the text in it (TessAsyncEngine,
 * in the language of the extra PREF_IN_LANG); the frame is then shown with the recognised words,
 * all selected, and a tap on a word selects or deselects it. "Translate" returns the selected words
 * (lines separated by "\n") in the extra OCR_TEXT_RESULT with RESULT_OK, together with the extras
 * PREF_IN_LANG and PREF_OUT_LANG as they came; Back and "Cancel" return RESULT_CANCELED without data.
 */
public class CameraActivity extends GAActivity implements SurfaceHolder.Callback, Camera.PreviewCallback, TouchImageView.IResultListener
{
	static final String TAG = "DBG_" + CameraActivity.class.getName();

	// read by the translator through reflection, so it must stay public
	public static final String OCR_TEXT_RESULT = "OCR_TEXT_RESULT";
	static final String PREF_IN_LANG = "PREF_IN_LANG";
	static final String PREF_OUT_LANG = "PREF_OUT_LANG";

	private int inLang;
	private int outLang;
	private String ocrLang;

	Camera camera = null;
	private int cameraOrientation = 0;
	private boolean hasSurface = false;
	// a frame is wanted by the shutter button
	private boolean capturing = false;

	private SurfaceView surfaceView;
	private FocusBoxView focusBox;
	private TouchImageView resultView;
	private ProgressBar progressBar;
	private TextView tvText;
	private Button btnCapture;
	private Button btnAccept;
	private Button btnRetake;

	TessAsyncEngine ocrTask = null;
	private BitmapResult frame = null;
	private TessEngine.OcrResults results = null;
	private String selectedText = "";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.ocr_camera);

		inLang = getIntent().getIntExtra(PREF_IN_LANG, -1);
		outLang = getIntent().getIntExtra(PREF_OUT_LANG, 0);
		ocrLang = Slid.FromId(inLang).OCRPrefix();

		surfaceView = (SurfaceView) findViewById(R.id.cameraPreview);
		focusBox = (FocusBoxView) findViewById(R.id.focusBox);
		resultView = (TouchImageView) findViewById(R.id.ocrResult);
		progressBar = (ProgressBar) findViewById(R.id.pbOcr);
		tvText = (TextView) findViewById(R.id.tvOcrText);
		btnCapture = (Button) findViewById(R.id.btnOcrCapture);
		btnAccept = (Button) findViewById(R.id.btnOcrAccept);
		btnRetake = (Button) findViewById(R.id.btnOcrRetake);

		resultView.setResultListener(this);
		surfaceView.getHolder().addCallback(this);

		btnCapture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				capture();
			}
		});
		btnAccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				accept();
			}
		});
		btnRetake.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				retake();
			}
		});
		findViewById(R.id.btnOcrCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});

		showPreview();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (!openCamera())
		{
			Toast.makeText(this, R.string.ocr_camera_err, Toast.LENGTH_LONG).show();
			cancel();
			return;
		}
		if (hasSurface)
			startPreview(surfaceView.getHolder());
	}

	@Override
	protected void onPause()
	{
		releaseCamera();
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		stopRecognition();
		recycleFrame();
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		// from the recognition or its results Back goes to the camera again
		if (frame != null)
			retake();
		else
			cancel();
	}

	// ---------------------------------------------------------------- camera

	/**
	 * Opens the first camera facing back (the one Tools takes the orientation of) and sets it up for
	 * this screen; false when there is none or it can't be opened.
	 */
	private boolean openCamera()
	{
		if (camera != null)
			return true;
		Camera.CameraInfo info = new Camera.CameraInfo();
		int id = -1;
		for (int i = 0; i < Camera.getNumberOfCameras(); i++)
		{
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
			{
				id = i;
				break;
			}
		}
		if (id < 0)
			return false;
		try
		{
			camera = Camera.open(id);
		}
		catch (RuntimeException e)
		{
			Log.e(TAG, "Camera can't be opened: " + e);
			camera = null;
		}
		if (camera == null)
			return false;

		int rotation = getDisplayRotation();
		// the turn from the sensor to the screen, as Tools.getFocusedBitmap turns the frame
		cameraOrientation = (info.orientation - rotationDegrees(rotation) + 360) % 360;
		try
		{
			Camera.Parameters params = camera.getParameters();
			Pair<Camera.Size, Camera.Size> sizes = FocusBoxUtils.getCamAndPreviewResolutions(this, params, rotation);
			params.setPictureSize(sizes.first.width, sizes.first.height);
			params.setPreviewSize(sizes.second.width, sizes.second.height);
			params.setPreviewFormat(ImageFormat.NV21);
			List<String> focusModes = params.getSupportedFocusModes();
			if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			else if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			camera.setParameters(params);
			camera.setDisplayOrientation(cameraOrientation);

			Camera.Size preview = camera.getParameters().getPreviewSize();
			if (cameraOrientation == 90 || cameraOrientation == 270)
				focusBox.setResolution(preview.height, preview.width, rotation);
			else
				focusBox.setResolution(preview.width, preview.height, rotation);
			focusBox.invalidate();
		}
		catch (RuntimeException e)
		{
			Log.e(TAG, "Camera can't be set up: " + e);
			releaseCamera();
			return false;
		}
		return true;
	}

	private void startPreview(SurfaceHolder holder)
	{
		if (camera == null)
			return;
		try
		{
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		}
		catch (Exception e)
		{
			Log.e(TAG, "Preview can't be started: " + e);
		}
	}

	private void releaseCamera()
	{
		capturing = false;
		if (camera != null)
		{
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		hasSurface = true;
		startPreview(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		hasSurface = false;
		if (camera != null)
			camera.stopPreview();
	}

	private int getDisplayRotation()
	{
		return getWindowManager().getDefaultDisplay().getRotation();
	}

	private static int rotationDegrees(int rotation)
	{
		switch (rotation)
		{
		case Surface.ROTATION_90:
			return 90;
		case Surface.ROTATION_180:
			return 180;
		case Surface.ROTATION_270:
			return 270;
		default:
			return 0;
		}
	}

	// ---------------------------------------------------------------- capture and recognition

	/**
	 * The next preview frame is taken (onPreviewFrame).
	 */
	void capture()
	{
		if (camera == null || capturing || ocrTask != null)
			return;
		capturing = true;
		focusBox.setFreezeMode(true);
		btnCapture.setEnabled(false);
		camera.setOneShotPreviewCallback(this);
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam)
	{
		if (!capturing || camera == null)
			return;
		capturing = false;
		try
		{
			Camera.Size size = camera.getParameters().getPreviewSize();
			byte[] jpeg = frameToJpeg(data, size.width, size.height);

			int viewW = surfaceView.getWidth();
			int viewH = surfaceView.getHeight();
			if (viewW <= 0 || viewH <= 0)
			{
				Point screen = FocusBoxUtils.getScreenResolution(this);
				viewW = screen.x;
				viewH = screen.y;
			}
			// the focus box exists once it has been drawn; before that the whole frame is read
			Rect box = focusBox.getBox() != null ? new Rect(focusBox.getBox()) : new Rect(0, 0, viewW, viewH);

			recycleFrame();
			frame = Tools.getFocusedBitmap(this, viewW, viewH, camera, jpeg, box, getDisplayRotation());
		}
		catch (Exception e)
		{
			Log.e(TAG, "Frame can't be read: " + e);
			frame = null;
			showPreview();
			return;
		}

		// the engine recycles the bitmap it gets, and the crop may be the frame itself
		Bitmap bmp = frame.bmpBox.copy(Bitmap.Config.ARGB_8888, false);
		showRecognition();
		ocrTask = new TessAsyncEngine();
		ocrTask.execute(this, bmp, ocrLang, Integer.valueOf(0));
	}

	/**
	 * Called by TessAsyncEngine on its worker thread.
	 */
	public void updateProgress(TessBaseAPI.ProgressValues progressValues)
	{
		final int percent = progressValues.getPercent();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressBar.setProgress(percent);
			}
		});
	}

	/**
	 * Called by TessAsyncEngine on the UI thread; null when recognition failed.
	 */
	public void setOcrResult(TessEngine.OcrResults res)
	{
		ocrTask = null;
		if (isFinishing() || frame == null)
			return;
		if (res != null && res.status == TessEngine.OcrResStatus.Cancel)
		{
			showPreview();
			return;
		}

		results = res;
		resultView.setImageBitmap(frame.bmpMain);
		if (res == null || res.status != TessEngine.OcrResStatus.OK)
		{
			// shows the message ocr_res_err over the frame
			resultView.setResults(null, null, false);
		}
		else
		{
			// the words were found in the crop; they are shown on the whole frame
			offset(res.arrWords, frame.rect.left, frame.rect.top);
			offset(res.arrLines, frame.rect.left, frame.rect.top);
			resultView.setResults(res.arrWords, new Rect(frame.rect), true, 0, 0);
			resultView.setNeedCaption(true);
		}
		showResults();
		onTextChanged(resultView.getSelectedResultArray());
		if (selectedText.isEmpty())
		{
			// the view draws it in white, which a light photo hides
			tvText.setText(R.string.ocr_res_err);
			tvText.setVisibility(View.VISIBLE);
		}
	}

	private static void offset(TessEngine.ResultRange[] ranges, int dx, int dy)
	{
		if (ranges == null)
			return;
		for (TessEngine.ResultRange r : ranges)
			if (r.rc != null)
				r.rc.offset(dx, dy);
	}

	@Override
	public void onTextChanged(TessEngine.ResultRange[] arr)
	{
		selectedText = joinWords(arr);
		tvText.setText(selectedText);
		tvText.setVisibility(selectedText.isEmpty() ? View.GONE : View.VISIBLE);
		btnAccept.setEnabled(!selectedText.isEmpty());
	}

	/**
	 * The words in reading order: a space between words of a line, "\n" where a new line of the
	 * recognised text begins.
	 */
	private String joinWords(TessEngine.ResultRange[] words)
	{
		StringBuilder sb = new StringBuilder();
		int lastLine = -1;
		for (TessEngine.ResultRange word : words)
		{
			if (word.text == null || word.text.isEmpty())
				continue;
			int line = findLine(word.rc);
			if (sb.length() > 0)
				sb.append(line != lastLine ? '\n' : ' ');
			sb.append(word.text);
			lastLine = line;
		}
		return sb.toString();
	}

	private int findLine(Rect rc)
	{
		if (results == null || results.arrLines == null || rc == null)
			return -1;
		for (int i = 0; i < results.arrLines.length; i++)
		{
			Rect line = results.arrLines[i].rc;
			if (line != null && line.contains(rc.centerX(), rc.centerY()))
				return i;
		}
		return -1;
	}

	/**
	 * An NV21 preview frame as a JPEG picture, the form Tools decodes.
	 */
	private static byte[] frameToJpeg(byte[] nv21, int width, int height)
	{
		int frameSize = width * height;
		if (nv21 == null || nv21.length < frameSize * 3 / 2)
			throw new IllegalArgumentException("Not an NV21 frame of " + width + "x" + height);
		int[] argb = new int[frameSize];
		for (int j = 0; j < height; j++)
		{
			int uvp = frameSize + (j >> 1) * width;
			int u = 0, v = 0;
			for (int i = 0; i < width; i++)
			{
				int y = (0xff & nv21[j * width + i]) - 16;
				if (y < 0)
					y = 0;
				if ((i & 1) == 0)
				{
					v = (0xff & nv21[uvp++]) - 128;
					u = (0xff & nv21[uvp++]) - 128;
				}
				int y1192 = 1192 * y;
				int r = clamp(y1192 + 1634 * v);
				int g = clamp(y1192 - 833 * v - 400 * u);
				int b = clamp(y1192 + 2066 * u);
				argb[j * width + i] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
			}
		}
		Bitmap bmp = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
		bmp.recycle();
		return out.toByteArray();
	}

	private static int clamp(int c)
	{
		return c < 0 ? 0 : (c > 262143 ? 262143 : c);
	}

	// ---------------------------------------------------------------- result

	void accept()
	{
		if (selectedText.isEmpty())
			return;
		Intent data = new Intent();
		data.putExtra(OCR_TEXT_RESULT, selectedText);
		data.putExtra(PREF_IN_LANG, inLang);
		data.putExtra(PREF_OUT_LANG, outLang);
		setResult(RESULT_OK, data);
		finish();
	}

	void retake()
	{
		stopRecognition();
		resultView.setImageBitmap(null);
		recycleFrame();
		results = null;
		showPreview();
	}

	void cancel()
	{
		stopRecognition();
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * The task ends soon with the status Cancel (setOcrResult); until then no new frame is taken.
	 */
	private void stopRecognition()
	{
		if (ocrTask != null)
			ocrTask.stop();
	}

	private void recycleFrame()
	{
		if (frame != null)
		{
			if (frame.bmpBox != null && frame.bmpBox != frame.bmpMain)
				frame.bmpBox.recycle();
			if (frame.bmpMain != null)
				frame.bmpMain.recycle();
			frame = null;
		}
	}

	// ---------------------------------------------------------------- screen states

	private void showPreview()
	{
		capturing = false;
		selectedText = "";
		focusBox.setFreezeMode(false);
		focusBox.setVisibility(View.VISIBLE);
		resultView.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		tvText.setVisibility(View.GONE);
		btnCapture.setVisibility(View.VISIBLE);
		btnCapture.setEnabled(true);
		btnAccept.setVisibility(View.GONE);
		btnRetake.setVisibility(View.GONE);
	}

	private void showRecognition()
	{
		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);
		btnCapture.setEnabled(false);
	}

	private void showResults()
	{
		progressBar.setVisibility(View.GONE);
		focusBox.setVisibility(View.GONE);
		resultView.setVisibility(View.VISIBLE);
		btnCapture.setVisibility(View.GONE);
		btnAccept.setVisibility(View.VISIBLE);
		btnRetake.setVisibility(View.VISIBLE);
	}
}
