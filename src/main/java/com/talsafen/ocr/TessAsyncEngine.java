/*
 * Runs OCR off the UI thread. execute takes an Activity, a Bitmap, a language string and an
 * optional Integer rotation. doInBackground rotates and preprocesses the image, runs
 * TessEngine.detectTextWithRanges, and sends both progress and the final result to the activity,
 * cast to CameraActivity. stop() may be called from another thread while recognition runs.
 */
package com.talsafen.ocr;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.googlecode.tesseract.android.TessBaseAPI;

public class TessAsyncEngine extends AsyncTask<Object, Void, TessEngine.OcrResults> 
{
	static final String TAG = "DBG_" + TessAsyncEngine.class.getName();
	
	TessEngine _engine = null;
	private Activity context;
	private Bitmap bmp;
	
	/**
	 * Reads _engine once into a local, because doInBackground sets the field to null when it
	 * finishes; the engine's stop only raises a flag.
	 */
	public void stop()
	{
		TessEngine engine = _engine;
		if (engine != null)
		{
			synchronized (engine)
			{
				engine.stop();
			}
		}
	}
	
	@Override
	protected TessEngine.OcrResults doInBackground(Object... params) 
	{
		
		try
		{
			if (params.length < 3)
			{
				Log.e(TAG, "Error passing parameter to execute - missing params");
				return null;
			}
			
			if (!((params[0] instanceof Activity) && (params[1] instanceof Bitmap) && (params[2] instanceof String)))
			{
				Log.e(TAG, "Error passing parameter to execute(context, bitmap)");
				return null;
			}
			context = (Activity)params[0];
			bmp = (Bitmap)params[1];
			String strLang = (String)params[2];
			
			if (context == null || bmp == null || strLang == null)
			{
				Log.e(TAG, "Error passed null parameter to execute(context, bitmap)");
				return null;
			}
			
			int nAngle = 0;
			// The rotation defaults to 0 when the fourth param is absent or not an Integer.
			if (params.length == 4 && params[3] != null && (params[3] instanceof Integer))
				nAngle = ((Integer)params[3]).intValue();
			
			_engine = TessEngine.Generate (context);
			Bitmap bmpRot = ImagePreproc.rotate(bmp, nAngle);
			// The input bitmap is recycled here, so the caller must not draw it after execute.
			bmp.recycle();
			
			Bitmap bmpProc = ImagePreproc.process_o1(bmpRot, 0x23, 10.0);
			
			TessEngine.OcrResults res = _engine.detectTextWithRanges(strLang, bmpProc, new TessBaseAPI.ProgressNotifier() {
				
				@Override
				public void onProgressValues(TessBaseAPI.ProgressValues progressValues) 
				{
					((CameraActivity)context).updateProgress(progressValues);					
				}
			});
			bmpProc.recycle();
			synchronized (_engine)
			{
				_engine = null;
			}
				
			return res;
		}
		catch(Exception e)
		{
			Log.d(TAG, "Error: "+e + "\n" + e.getMessage());
		}
		// Any exception gives a null result, which onPostExecute still forwards to the activity if
		// context was set.
		return null;
	}
	
	@Override
	protected void onPostExecute(TessEngine.OcrResults results)
    {
		if (context == null)
			return;
		((CameraActivity)context).setOcrResult(results);
		super.onPostExecute(results);
    }
}
