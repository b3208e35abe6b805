/*
 * Runs one Tesseract session per call. detectTextWithRanges initializes a TessBaseAPI for the
 * given language and folder and recognizes the bitmap. It then walks the result iterator at
 * symbol, word, line, block and paragraph level, collecting text, confidence and box into
 * OcrResults, and frees the native objects. The engine is also the API's progress listener: it
 * forwards progress to the caller's notifier in 10% steps and, once stop() has set the flag, asks
 * the running API to stop. detectText is a fixed-language variant that returns only the full text.
 */
package com.talsafen.ocr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.googlecode.tesseract.android.ResultIterator;
import com.googlecode.tesseract.android.TessBaseAPI;

import java.util.ArrayList;

public class TessEngine implements TessBaseAPI.ProgressNotifier
{
	static final String TAG = "DBG_" + TessEngine.class.getName();
	int _progress = 0;
	private Context context;
	/**
	 * Volatile because stop() is called from a different thread from the one running recognition.
	 */
	private volatile boolean _isStop = false;
	
	/**
	 * Set only while detectTextWithRanges runs, so onProgressValues can stop the active session.
	 */
	TessBaseAPI tessBaseAPI = null;
	TessBaseAPI.ProgressNotifier _progressNotifier = null;
	
	enum OcrResStatus
	{
		OK,
		Error,
		Cancel, 
		NotFound
	}
	
	/**
	 * One recognized unit: its text, Tesseract's confidence and its bounding box on the bitmap.
	 * extra is left null here.
	 */
	class ResultRange
	{
		String text;
		float conf;
		Rect rc;
		Object extra;
		
		ResultRange(String txt, float c, Rect r)
		{
			text = txt;
			conf = c;
			rc = r;
		}
		
	}
	
	/**
	 * When a run is cancelled the arrays and text stay null and only status is set.
	 */
	class OcrResults
	{
		OcrResStatus status;
		String text;
		ResultRange[] arrWords;
		ResultRange[] arrLines;
		ResultRange[] arrBlock;
		ResultRange[] arrPara;
		ResultRange[] arrSymbols;
	}

	private TessEngine(Context ctx)
	{
		context = ctx;
	}
	
	public static TessEngine Generate(Context ctx)
	{
		return new TessEngine(ctx);	
	}
	
	
	/**
	 * Always uses the language "rus" and the folder from TessDataManager, and returns only the
	 * full text from getUTF8Text.
	 */
	public String detectText(Bitmap bitmap) {
	    
		Log.d(TAG, "Initialization of TessBaseApi");        
	    TessDataManager.initTessTrainedData(context);
	    TessBaseAPI tessBaseApi = new TessBaseAPI();     
	    String datapath = TessDataManager.getTesseractFolder();
	    Log.d(TAG, "Tess folder: "+ datapath);
	        
	    tessBaseApi.setDebug(true);
	    tessBaseApi.init(datapath, "rus");
	    tessBaseApi.setPageSegMode(2);

	    Log.d(TAG, "Ended initialization of TessEngine");
	    
	    Log.d(TAG, "Running inspection on bitmap");
	    tessBaseApi.setImage(bitmap);
	    String text = tessBaseApi.getUTF8Text();
	    Log.d(TAG, "Got data: "+ text);
	    
	    ResultIterator iter = tessBaseApi.getResultIterator();
	    
	    int level = TessBaseAPI.PageIteratorLevel.RIL_WORD; 
	    
	    iter.begin();
	    	    
	    do
	    {
	    	String txt = iter.getUTF8Text(level);
	    	float conf = iter.confidence(level);
	    	Rect rc = iter.getBoundingRect(level);
	    }
	    while (iter.next(level) == true);
	    
	    iter.delete();
	    tessBaseApi.end();
	    System.gc();
	    return text;
	  }
	
	public OcrResults detectTextWithRanges(String strLang, Bitmap bitmap, TessBaseAPI.ProgressNotifier prgNotifier) 
	{   
		// The notifier is stored and the stop flag reset before init, so a stop left over from an
		// earlier run does not cancel this one.
		_progressNotifier = prgNotifier;
		Log.d(TAG, "Initialization of TessBaseApi");        
	    _isStop = false;
		TessDataManager.initTessTrainedData(context);
	     // Passing this makes the engine the progress listener, so onProgressValues is called
	     // during recognition.
	     tessBaseAPI = new TessBaseAPI(this);     
	    String datapath = TessDataManager.getTesseractFolder();
	    Log.d(TAG, "Tess folder: "+ datapath);

	    tessBaseAPI.setDebug(false);
	    ArrayList<String> names = new ArrayList<String>();
	    ArrayList<String> values = new ArrayList<String>();
	    names.add("load_system_dawg");
	    values.add("F");
	    names.add("load_freq_dawg");
	    values.add("F");
	    names.add("load_punc_dawg");
	    values.add("F");
	    names.add("load_number_dawg");
	    values.add("F");
	    names.add("load_unambig_dawg");
	    values.add("F");
	    names.add("load_bigram_dawg");
	    values.add("F");
	    names.add("load_fixed_length_dawgs");
	    values.add("F");
	

	    tessBaseAPI.init(datapath, strLang);
	    // Any language string containing "ara", such as "ara" or "eng+ara", selects mode 6; all
	    // others select mode 2.
	    if (strLang.indexOf("ara") != -1)
	    	tessBaseAPI.setPageSegMode(6);
	    else
	    	tessBaseAPI.setPageSegMode(2); 
	    
	    Log.d(TAG, "Ended initialization of TessEngine");
	    
	    Log.d(TAG, "Running inspection on bitmap");
	    tessBaseAPI.setImage(bitmap);
	    // Recognition runs here on the calling thread, and progress callbacks arrive during this
	    // call.
	    String text = tessBaseAPI.getUTF8Text();
	    Log.d(TAG, "Got data: "+ text);
	    
	    ResultIterator iter = tessBaseAPI.getResultIterator();
	    
	    OcrResults res = new OcrResults();
	    
	    ArrayList<ResultRange> lst = new ArrayList<ResultRange>();
	    
	    // The flag is checked once after recognition. A stop during recognition makes the whole
	    // result Cancel, but a stop after this point is not seen.
	    if (_isStop == false)
	    {
		    int level = TessBaseAPI.PageIteratorLevel.RIL_SYMBOL; 
	    	// begin() rewinds the iterator before each level, because the previous loop left it at
	    	// the end. With do-while, every level yields at least one entry.
	    	iter.begin();
	    	do
	    	{
	    		String txt = iter.getUTF8Text(level);
	    		float conf = iter.confidence(level);
	    		Rect rc = iter.getBoundingRect(level);

	    		lst.add(new ResultRange(txt, conf, rc));
	    	}
	    	while (iter.next(level) == true);
	    
	    	res.arrSymbols = lst.toArray(new ResultRange[lst.size()]);
	    
	    	lst = new ArrayList<ResultRange>();
	    	iter.begin();
	    	level = TessBaseAPI.PageIteratorLevel.RIL_WORD; 
	    	do
	    	{
	    		String txt = iter.getUTF8Text(level);
	    		float conf = iter.confidence(level);
	    		Rect rc = iter.getBoundingRect(level);
	    		lst.add(new ResultRange(txt, conf, rc));
	    	}
	    	while (iter.next(level) == true);
	    
	    	res.arrWords = lst.toArray(new ResultRange[lst.size()]);
	    
	    	lst = new ArrayList<ResultRange>();
	    	iter.begin();
	    	level = TessBaseAPI.PageIteratorLevel.RIL_TEXTLINE;
	    	do
	    	{
	    		String txt = iter.getUTF8Text(level);
	    		float conf = iter.confidence(level);
	    		Rect rc = iter.getBoundingRect(level);
	    		lst.add(new ResultRange(txt, conf, rc));
	    	}
	    	while (iter.next(level) == true);

	    	res.arrLines = lst.toArray(new ResultRange[lst.size()]);
	    
	    	lst = new ArrayList<ResultRange>();
	    	iter.begin();
	    	level = TessBaseAPI.PageIteratorLevel.RIL_BLOCK;
	    	do
	    	{
	    		String txt = iter.getUTF8Text(level);
	    		float conf = iter.confidence(level);
	    		Rect rc = iter.getBoundingRect(level);
	    		lst.add(new ResultRange(txt, conf, rc));
	    	}
	    	while (iter.next(level) == true);

	    	res.arrBlock = lst.toArray(new ResultRange[lst.size()]);

	    	lst = new ArrayList<ResultRange>();
	    	iter.begin();
	    	level = TessBaseAPI.PageIteratorLevel.RIL_PARA;
	    	do
	    	{
	    		String txt = iter.getUTF8Text(level);
	    		float conf = iter.confidence(level);
	    		Rect rc = iter.getBoundingRect(level);
	    		lst.add(new ResultRange(txt, conf, rc));
	    	}
	    	while (iter.next(level) == true);

	    	res.arrPara = lst.toArray(new ResultRange[lst.size()]);

	    	// The same full text as above, read again from the API.
	    	res.text = tessBaseAPI.getUTF8Text();
	    	// The status depends only on the words: an empty page still leaves the one entry of the
	    	// do-while, without text, so that gives NotFound even if symbols were found.
	    	res.status = (res.arrWords.length > 0 && res.arrWords[0].text != null) ? OcrResStatus.OK : OcrResStatus.NotFound;
	    }
	    else
	    	res.status = OcrResStatus.Cancel;
	    // The native iterator and API are released on both paths. Clearing tessBaseAPI stops a
	    // late progress callback from calling stop on an ended session.
	    if (iter != null)
	    	iter.delete();
	    tessBaseAPI.end();
	    tessBaseAPI = null;
	    System.gc();
	    return res;
	  }
	
	@Override
	public void onProgressValues(TessBaseAPI.ProgressValues progressValues) 
	{
		if (_isStop && tessBaseAPI != null)
			tessBaseAPI.stop();
		// Forwards only multiples of 10 that differ from the last one forwarded: 10, 20 and 30
		// pass, while a repeated 20 or 23 is dropped. _progress starts at 0, so a first 0% is not
		// forwarded.
		if (progressValues.getPercent() % 10  == 0 && _progress != progressValues.getPercent())
		{
			Log.d(TAG, "onProgress - "+progressValues.getPercent());
			_progress = progressValues.getPercent();
			if (_progressNotifier != null)
				_progressNotifier.onProgressValues(progressValues);
		}
	}
	
	/**
	 * Only raises the flag; the native stop happens at the next progress callback, or the run ends
	 * as Cancel.
	 */
	public void stop()
	{
		_isStop = true;
	}
}
