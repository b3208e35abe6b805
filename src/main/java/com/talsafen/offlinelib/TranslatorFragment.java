/*
 * Drives a translation screen as an abstract fragment; phone and tablet subclasses supply the
 * spinners, swap button, spinner adapters and colors. onInitUI binds views and listeners and
 * creates the helper. The onInitApp service callback then fills the language and template spinners
 * through the lazily created connector. Source text arrives by typing, clipboard, share intents,
 * speech results or history; onTranslateClickHandler passes it to the helper, and
 * onTranslateResult stores a history element and renders its HTML in the web view. Chosen
 * languages and template persist in shared preferences, and isCompleteTranslation blocks new
 * requests until the previous one reports completion.
 */
package com.talsafen.offlinelib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.ActionBar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.GestureDetectorCompat;

import com.talsafen.analytics.Tracker;
import com.talsafen.content.ContentActivity;
import com.talsafen.content.engine.OfflineDictionaryController;
import com.talsafen.drawermenu.DrawerMenuActivity;
import com.talsafen.promtservicelib.Favorites;
import com.talsafen.promtservicelib.History;
import com.talsafen.promtservicelib.HistoryElement;
import com.talsafen.promtservicelib.IForvoConnector;
import com.talsafen.promtservicelib.IOfflineDictionary;
import com.talsafen.promtservicelib.IOfflineDictionaryInstallation;
import com.talsafen.promtservicelib.IPromtActivityHelperCallback;
import com.talsafen.promtservicelib.IPromtConnector;
import com.talsafen.promtservicelib.IPromtServiceListener;
import com.talsafen.promtservicelib.PMTActivityHelper;
import com.talsafen.promtservicelib.PMTNetUtils;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.Pair;
import com.talsafen.promtservicelib.PromtJavaScript;
import com.talsafen.promtservicelib.PromtServiceException;
import com.talsafen.promtservicelib.Slid;
import com.talsafen.promtservicelib.SpinnerData;
import com.talsafen.promtservicelib.TTSEngine;
import com.talsafen.promtservicelib.passport.PromtPassportUtils;
import com.talsafen.promtservicelib.phrasebook.PhraseBookHelper;
import com.talsafen.promtservicelib.phrasebook.ShowTextActivity;
import com.talsafen.promtservicelib.sourcelogs.SourceLogs;
import com.talsafen.promtservicelib.sourcelogs.SourceLogsHandler;
import com.talsafen.tts.PromtTTS;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.getbase.floatingactionbutton.FloatingActionButton;

/**
 * Subclasses must return live views from the abstract spinner and swap-button getters, because
 * onInitUI stores them in fields that most other methods dereference.
 */
public abstract class TranslatorFragment extends BaseFragment implements IPromtServiceListener, IPromtActivityHelperCallback  {
	private final static String TAG = "TranslatorFragment";

	
	/**
	 * getExternalSendTo compares an incoming int extra with VALUE_EXTRA_TRANSLATE. A match and a
	 * mismatch both translate; they differ only in which Tracker event is logged.
	 */
	public final static String EXTRA_TRANSLATE = "com.talsafen.offline.extra.TRANSLATE";
	public final static int VALUE_EXTRA_TRANSLATE = 1;
	protected static final int PROVIDER_TAG = 1;
	
	/**
	 * Assigned in onInitUI. Every preference load and save helper below reads it, so those helpers
	 * need onInitUI to have run first.
	 */
	public  SharedPreferences prefsUser;
    protected Spinner spinnerInDir;
    protected Spinner spinnerOutDir;
    protected Spinner spinnerTpl;
    protected ImageButton ibSwap;
    protected ImageButton ibPhoto;
    /**
     * Static, so every instance shares it and it outlives fragment recreation. Setting it to false
     * makes the next onResume skip one clipboard check, and onResume then sets it back to true.
     */
    public static boolean enableClipboardCopy = true; 
  	private ImageButton ibTranslate;
  	private ImageButton ibClrText;
  	private ImageButton ibMic;
  	private ViewFlipper mViewFlipper;
  	
  	protected WebViewEx webViewFrame;
  	
  	protected EditTextEx edText;
  	private String textSource;
  	
  	/**
  	 * Static, so lazy connector creation in getConnector is serialized across threads and across
  	 * all instances, even though connector_ belongs to each instance.
  	 */
  	private static Object connectorLock = new Object();
    private PMTActivityHelper helper = null;
    private IPromtConnector connector_ = null;
    private boolean mBlockTextChanged = false;
    private boolean mIsWordTranslation = false;
    /**
     * Passed to SpeechDialog as the target request code; onActivityResult only accepts results
     * that carry this code.
     */
    protected  int SPEECH_DLG_RESULT = 993;
    String template, src, trg, userDir;
    
    GestureDetectorCompat mGestDetector;
    
	GestureDetector.OnGestureListener mGestListener = new GestureDetector.OnGestureListener() {

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,	float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,	float velocityX, float velocityY) {
			// The fling thresholds scale with the screen. On a 1080 x 1920 display, a horizontal
			// swipe must travel more than 360 px and a vertical one more than 384 px, and either
			// must move faster than 100 px per second on its axis.
			DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
			
			final int SWIPE_MIN_DISTANCE_HORIZONTAL = dm.widthPixels / 3;
		    final int SWIPE_THRESHOLD_VELOCITY = 100;
		    final int SWIPE_MIN_DISTANCE_VERTICAL = dm.heightPixels / 5;
		    float dx = Math.abs(e1.getX() - e2.getX());
		    float dy = Math.abs(e1.getY() - e2.getY());
		    float vax = Math.abs(velocityX);
		    float vay = Math.abs(velocityY);


		    // The horizontal test runs first, so a diagonal fling that passes both tests counts
		    // only as left or right. Returning false leaves the touch events to the views that
		    // forwarded them.
		    if (vax > SWIPE_THRESHOLD_VELOCITY 
			    	&& dx > SWIPE_MIN_DISTANCE_HORIZONTAL
			    	) {
		        if(e1.getX() > e2.getX()){ // right to left
		            onSwipeLeft();
		        } else {
		            onSwipeRight();
		        }
		    } else if (vay > SWIPE_THRESHOLD_VELOCITY             
		            && dy > SWIPE_MIN_DISTANCE_VERTICAL
		            ) 
		    { // проверка на вертикальность свайпа
		           if(e1.getY() > e2.getY()){ // bottom to top
		               onSwipeUp();
		           } else {
		               onSwipeDown();
		           }
		       }
		    return false;
		}
	};
	
    /**
     * PMTUtils.isTablet chooses the subclass, and that subclass supplies the layout-specific
     * abstract members.
     */
    public static TranslatorFragment newInstance(Context context) {
    	TranslatorFragment fragment;
    	if (PMTUtils.isTablet(context)) {
    		fragment = new TranslatorFragmentTablet();
        } else {
        	fragment = new TranslatorFragmentPhone();
        }
        return fragment;
    }  
    
    /**
     * Converts density-independent pixels to pixels for the current display; at a density of 2.0,
     * 10 dip gives 20.0 px.
     */
    protected float Dip2Pixels(int dip) {
    	Resources r = getContext().getResources();
    	return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r 
    			.getDisplayMetrics());    	
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// -1 is Activity.RESULT_OK. Only the speech dialog result is handled, and on success data
		// is expected to be non-null. The recognized text is wrapped in a one-item list because
		// showSpeechResultDlg takes a list.
		if (resultCode == -1 && requestCode == SPEECH_DLG_RESULT) {
			String result = data.getStringExtra(SpeechDialog.RESULT_TEXT);
			data.getIntExtra(SpeechDialog.RESULT_LANG, 0);

			if ((result != null) && (!result.isEmpty())) {	
				SourceLogsHandler.setSourceLog(SourceLogs.VOICE);
				ArrayList<String> speechResult = new ArrayList<String>();
				speechResult.add(result);
				Log.d("TranslatorFragment", "onActivityResult");
				showSpeechResultDlg(speechResult);
			}
		}
	}
	
	@Override
	public void onChangeDirection() {
		// Posted to the UI thread because it changes spinners and button visibility. It may be
		// invoked as a connector listener callback.
		runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				TranslatorFragment.this.highlightSource(true);
				// Detaching the listeners keeps the helper's spinner updates from re-entering
				// onSpinnersItemSelected. setEnableSpinnersListener(true) re-attaches them
				// afterwards.
				setEnableSpinnersListener(false);
				helper.changeDirection(getConnector().getActiveDirection());
				updateTemplates(getSourceLangID(), getTargetLangID());
				setEnableSpinnersListener(true);
				
				int sourceLang = getConnector().getActiveDirection().left;
				// The mic and source speaker buttons follow the new source language. They are made
				// INVISIBLE rather than GONE, so the layout does not shift.
				ibMic.setVisibility((PMTProjActivityBase.isEnableRecognize(Slid.FromId(sourceLang))) ? View.VISIBLE : View.INVISIBLE);
				ImageView spkSrc = (ImageView)findViewById(R.id.ibSpeakSrc);
				if (spkSrc != null)
					spkSrc.setVisibility(TTSEngine.isLangAvailable(sourceLang) ? View.VISIBLE : View.INVISIBLE);
				updateOfflineMode();
				updatePhoto(sourceLang);
			}
		});		
	}
	
	/**
	 * Reads the layout's current state and asks setSrcFullScreen for the opposite. If
	 * ALIGN_PARENT_BOTTOM is set, the source pane is stretched, so true is passed and
	 * setSrcFullScreen shrinks it. The icon is switched to match.
	 */
	private void ToggleSrcFullScreen() {
		View layoutSrc = findViewById(R.id.layoutSrc);
		RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)layoutSrc.getLayoutParams();
		Boolean bFullScreen = false;
		// The rules array is indexed by verb, so the length check guards the index before it is
		// read.
		if (rlp.getRules().length > RelativeLayout.ALIGN_PARENT_BOTTOM)
			bFullScreen = rlp.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM] != 0;
		setSrcFullScreen(bFullScreen);
		ImageView ibShowSrc = (ImageView)findViewById(R.id.ibShowSrc);
		ibShowSrc.setImageResource(bFullScreen ? R.drawable.source_show : R.drawable.source_collapse);			
		setActiveCard(ActiveCard.Src);
	}
	
	protected void setSrcFullScreen(Boolean bFullScreen) {
		View cvSrc = findViewById(R.id.cvSrc);
		ViewGroup.LayoutParams cvlp = cvSrc.getLayoutParams();
		View layoutSrc = findViewById(R.id.layoutSrc);
		RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)layoutSrc.getLayoutParams();
		// With false, the source pane fills its parent, accepts up to 200 lines, and hides the
		// translation toolbar and the action bar. With true, it wraps its content at 5 lines and
		// the bars return.
		if (!bFullScreen) {
			rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			layoutSrc.setLayoutParams(rlp);
			cvlp.height = ViewGroup.LayoutParams.MATCH_PARENT;
			edText.setMaxLines(200);
		} else {
			rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
			layoutSrc.setLayoutParams(rlp);
			cvlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			edText.setMaxLines(5);
		}
		cvSrc.setLayoutParams(cvlp);
		View toolbarTrans = findViewById(R.id.toolbarTrans);
		if (!bFullScreen) {
			if (toolbarTrans != null)
				toolbarTrans.setVisibility(View.GONE);
			getActionBar().hide();
		} else {
			if (toolbarTrans != null)
				toolbarTrans.setVisibility(View.VISIBLE);
			// The action bar stays hidden while the mode is Highlighted, so collapsing the pane
			// during text entry does not bring it back.
			if (mActionMode != ActionMode.Highlighted)
				getActionBar().show();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {	
		super.onConfigurationChanged(newConfig);
		// Suppresses the clipboard check on the next onResume, which then re-enables it.
		enableClipboardCopy = false;
		onTabletRightMarginChange(getView());
		setOrientationBtn();
		setEditTextMaxLines();
	}
	
	
	protected void ToggleTrgFullScreen() {
		ToggleTrgFullScreen(false);
	}
	
	/**
	 * Opens ShowTextActivity with the share text, the current orientation and an optional
	 * "autoclose" flag of "1". Any failure, including a null share text or a detached activity, is
	 * only logged.
	 */
	protected void ToggleTrgFullScreen(final boolean autoClose) {
		runOnUiThread(new Runnable(){
        	@Override
        	public void run(){
				try {
					Bundle bundle = new Bundle();
					bundle.putString("target", getText4Share());
					if (autoClose)
						bundle.putString("autoclose", "1");
					bundle.putInt("orientation", getResources().getConfiguration().orientation);
					Intent showText = new Intent(getActivity(), ShowTextActivity.class);

			        showText.putExtras(bundle);
			        Tracker.eventShowScreen(getActivity(), Tracker.Screen.FullScreen.name());
			        // onActivityResult handles only SPEECH_DLG_RESULT, so the result sent back for
			        // this request code is ignored.
			        startActivityForResult(showText, 17 * 17);
				} catch (Exception e) {
					e.printStackTrace();
				}		
        	}});
        
	}
	
	protected abstract void setTrgFullScreen(boolean bFullScreen);
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is inflated only when isAPI11plus holds; on earlier levels no items are added.
		if (PMTUtils.isAPI11plus())
		{
			super.onCreateOptionsMenu(menu, inflater);
			inflater.inflate(R.menu.main_menu, menu);
		}
		
	} 
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.setHasOptionsMenu(false);
		// Clears the container before inflating with attachToRoot false, which leaves attaching to
		// the framework. This code assumes container is non-null.
		container.removeAllViews();
		return inflater.inflate(R.layout.main, container, false);
	}
	
	private void enabledControls(final boolean val) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The view fields stay null until onInitUI assigns them. An exception from an
				// early call is caught here, so the controls keep their previous state.
				try {
					spinnerInDir.setEnabled(val);
					spinnerOutDir.setEnabled(val);
					spinnerTpl.setEnabled(val);
					
					ibTranslate.setEnabled(val);
					edText.setEnabled(val);
					ibSwap.setEnabled(val);
					ibMic.setEnabled(val);
				} catch (RuntimeException e) {
					e.printStackTrace();
				}			
			}
		});		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Both objects are nulled after release, so a later getConnector call would create a fresh
		// connector rather than reuse the closed one.
		if (connector_ != null) {
			connector_.close();
			connector_ = null;
		}
		
		if (helper != null) {
			helper.destroy();
			helper = null;
		}
	}
	
	/**
	 * Clears the source text, the web view and the history cursor, then hides the result buttons.
	 * Any RuntimeException is swallowed.
	 */
	public void onEditTextRemove(View v) {
		try {
			clearTextFields(true);
			clearHistoryBuf();
			highlightSource(false);
			showTransButtons(false);
			// The keyboard and Highlighted mode are applied only when the edit box actually gains
			// focus.
			if (edText.requestFocus()) {
				((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(edText, InputMethodManager.SHOW_IMPLICIT); 
				setActionMode(ActionMode.Highlighted);
			}
			Tracker.eventClearText();
		} catch (RuntimeException e) {
		}
	
	}
	
	@Override
	public void onHiddenChanged(boolean hide) {
		super.onHiddenChanged(hide);		
		updateActionBar(!hide);
		if (!hide) {
			setClipboardText();		
			getExternalSendTo(getMyArguments(true));
		} else {
			PopupMsg.close(false);
		}
		if (!hide)
	        Tracker.eventShowScreen(getActivity(), Tracker.Screen.Translator.name());

	}
	
	/**
	 * isInitApp becomes true only at the end of a successful init runnable, and onResume waits for
	 * it before touching the clipboard. isConnectorAdopted separates the first onInitApp call from
	 * restarts.
	 */
	private boolean isInitApp = false;
	private boolean isPasteText = true;
	private boolean isConnectorAdopted = false;
	@Override
	public void onInitApp() throws PromtServiceException {
		try {
			// The first call adopts the connector and later calls restart it. If the activity is
			// already detached, the method returns after storing the connector. The first call is
			// told by its own flag, since the screen may have made the connector meanwhile.
			if (!isConnectorAdopted)	{
				isConnectorAdopted = true;
				connector_ = getConnector();
				if (getActivity() == null)
					return;
				
				if (PhraseBookHelper.isShowUpdate(getActivity()))
					checkUpdates();
			} else {
				connector_.restart();
			}
			
			// Set before the UI runnable is posted, so the mic visibility computed inside it sees
			// the current recognition support.
			PMTProjActivityBase.setEnableRecognize(PMTUtils.isRecognizeFeatureExist(getContext()));
			
			runOnUiThread(new Runnable(){
				@Override
				public void run(){		
					try {
						ArrayList<Integer> lstIn;
						// The auto-detect entry is inserted at index 0, so it appears first in the
						// source spinner when the activity supports it.
						lstIn = getConnector().getInputLangs(0);
						
						if (isDirAutoDetectSupported())
							lstIn.add(0, Slid.Auto.Id());
						
						// Whatever getLocaleLang returns, srclang ends up as the English id. It is
						// only the fallback used when no PREF_IN_LANG value is stored.
						int srclang = 0;
						srclang = PMTUtils.getLocaleLang();
						if (srclang != Slid.English.Id())
							srclang = Slid.English.Id(); //English 
						// fillDirectionList returns the selected language id, or -1 when nothing
						// could be selected. That id then picks the output list and the active
						// direction; -1 skips both steps.
						int selItemInputLang = helper.fillDirectionList(lstIn, spinnerInDir, loadInLangToPref(srclang), getSrcSpinnerAdapter()); 
							
			
						if (-1 != selItemInputLang) {
							int selItemOutLang = 	
								helper.fillDirectionList(getConnector().getOutputLangs(selItemInputLang), spinnerOutDir, loadOutLangToPref(-1), getTrgSpinnerAdapter());
							getConnector().setActiveDirection(selItemInputLang, selItemOutLang, false);						
							updateTemplates(getSourceLangID(), getTargetLangID());
					
							Tracker.eventInitApp(getString(R.string.app_id), Locale.getDefault().getLanguage());
						}
						ibClrText.setVisibility(edText.getText().length() == 0 ? View.INVISIBLE : View.VISIBLE); 
						ibMic.setVisibility((PMTProjActivityBase.isEnableRecognize(Slid.FromId(selItemInputLang))) ? View.VISIBLE : View.INVISIBLE);
						updatePhoto(selItemInputLang);
						
						// Controls and spinner listeners are enabled only after the spinners are
						// filled, so filling them does not fire onSpinnersItemSelected.
						enabledControls(true);
						setEnableSpinnersListener(true);
						
						invalidateOptionsMenu();
						
						enableClipboardCopy = enableClipboardCopy;
						enableClipboardCopy = true;	
						isInitApp = true;
					}
					catch (RuntimeException e) {
						// On a runtime failure the controls stay disabled and isInitApp stays
						// false, so onResume will not auto-paste.
						enabledControls(false);
					}
				}});
		} catch (PromtServiceException e) {
			// A service failure before the UI step disables the controls and is rethrown to the
			// caller.
			enabledControls(false);	
			throw e;
		}
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onInitUI(final Bundle savedInstanceState) {
		super.onInitUI(savedInstanceState);
		
		// If the network or data-location check fails, the method returns with no views bound. The
		// dialog's button re-runs the whole onInitUI with a null state.
		if (!((PMTProjActivityBase)getActivity()).checkNetworkConnection(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				onInitUI(null);
			}

		}))
			return;

		if (!((PMTProjActivityBase)getActivity()).checkDataLocation(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                onInitUI(null);
            }

        }))
            return;

		try {
			// Mode 0 is Context.MODE_PRIVATE. The same preference file name is reopened in
			// onTranslateResult and isOfflineDictionaryEnabled.
			prefsUser = getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", 0);
			
			spinnerInDir = getSpinnerInDir();
			spinnerOutDir = getSpinnerOutDir();
			spinnerTpl = getSpinnerTopics();
			
			ibTranslate = (ImageButton)findViewById(R.id.btTranslate);
			ibClrText = (ImageButton)findViewById(R.id.ibCleareText);
			ibMic = (ImageButton)findViewById(R.id.ibMic);
			ibPhoto = (ImageButton)findViewById(R.id.ibPhoto);
			edText = (EditTextEx)findViewById(R.id.edText);	
			ibSwap = getSwapButton();
			
			fabTranslate = (FloatingActionButton)findViewById(R.id.fabTranslate);		
			// Dismissing the keyboard with Back returns the screen to Normal mode.
			edText.setOnEditTextImeBackListener(new EditTextImeBackListener() {
				
				@Override
				public void onImeBack(EditTextEx ctrl, String text) {
					setActionMode(ActionMode.Normal);
				}
			});	 
			if (fabTranslate != null)
				fabTranslate.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						SourceLogsHandler.setSourceLog(SourceLogs.TEXT);
						onTranslateClickHandler(v);
					}
				});
			edText.setOnClickListener(onSrcEditClick);
			edText.addTextChangedListener(onTextChangedHandler);
			edText.setOnFocusChangeListener(onFocusChangeListener);
			// Touching the source box makes it the active card and, if it has text, enters
			// Highlighted mode. The event is also fed to the shared gesture detector, and
			// returning false lets the EditText still place the cursor.
			edText.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent e) {
					setActiveCard(ActiveCard.Src);
				
					if (edText.getText().length() > 0)
						setActionMode(ActionMode.Highlighted);
					mGestDetector.onTouchEvent(e);
					return false;
				}
			});
			
			webViewFrame = (WebViewEx)findViewById(R.id.resWebView);
			webViewFrame.getSettings().setJavaScriptEnabled(true);
			// Pages rendered in the web view can call the bridge object under the name jsObj; the
			// shareText links parsed by getCopyAndShareText use this mechanism.
			webViewFrame.addJavascriptInterface(new PromtJavaScript(this), "jsObj");
			webViewFrame.getSettings().setSupportZoom(true);
			webViewFrame.getSettings().setBuiltInZoomControls(true);
			
			// isNeedWebViewScroll returns true here. A subclass returning false turns off the web
			// view's own scrolling and focus, presumably leaving scrolling to an outer container.
			if (!isNeedWebViewScroll()){
				webViewFrame.setScrollContainer(false);
				webViewFrame.setFocusable(false);
				webViewFrame.setFocusableInTouchMode(false);
				webViewFrame.setNoScrollMode(true);
			}
			
			// Converts the edit box's pixel text size to sp, so both panes show similar text. For
			// example, 42 px at a scaledDensity of 3.0 gives a default font size of 14.
			float sp = edText.getTextSize() / getResources().getDisplayMetrics().scaledDensity;
			webViewFrame.getSettings().setDefaultFontSize(Math.round(sp));
			
			// A single detector is shared by the source box, the target card and the web view, so
			// a fling on any of them triggers the same swipe actions.
			mGestDetector = new GestureDetectorCompat(getActivity(), mGestListener);
			((CardView)findViewById(R.id.cvTrg)).setOnTouchListener(new View.OnTouchListener() {
	
				@Override
				public boolean onTouch(View v, MotionEvent e) {			
					setActiveCard(ActiveCard.Trg);
					setActionMode(ActionMode.Normal);
					mGestDetector.onTouchEvent(e);
					return false;
				}
							
			});	
	
			((CardView)findViewById(R.id.cvSrc)).setOnTouchListener(new View.OnTouchListener() {
	
				@Override
				public boolean onTouch(View v, MotionEvent e) {			
					
					setActiveCard(ActiveCard.Src);
	
					return false;
				}
			});	 
			webViewFrame.setBackgroundColor(getResources().getColor(getTargetViewBgColor()));
			
			// software layer for all target views on Jelly Bean
			if ((android.os.Build.VERSION_CODES.JELLY_BEAN == android.os.Build.VERSION.SDK_INT) || 
				    (android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 == android.os.Build.VERSION.SDK_INT)||
				    (android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 == android.os.Build.VERSION.SDK_INT)) { 
			
				if (findViewById(R.id.scrollMain) != null) {
					// Software layers are applied to every view under the parent of scrollMain. If
					// that view is absent, they are applied only to the cvTrg subtree, and in both
					// cases to the web view.
					List<View> views  = getAllChildrenBFS((FrameLayout)(findViewById(R.id.scrollMain).getParent()));
					for (View aview: views) {
						ViewCompat.setLayerType(aview, 1, (Paint)null);
					}
				} else 
				if (findViewById(R.id.cvTrg) != null) {
					List<View> views  = getAllChildrenBFS((View)(findViewById(R.id.cvTrg)));
					for (View aview: views) {
						ViewCompat.setLayerType(aview, 1, (Paint)null);
					}
				}
				ViewCompat.setLayerType((View)webViewFrame, 1, (Paint)null);
			}
			// On these early API levels this listener remembers the last touch point. When a move
			// exceeds 20 px on either axis, it dispatches a left-shift key event to the web view.
			if (android.os.Build.VERSION.SDK_INT <= 8) {
		    
		    	webViewFrame.setOnTouchListener(new View.OnTouchListener() { 
					private float mLastTouchX = -1;
					private float mLastTouchY = -1; 
					 
					private boolean moved(MotionEvent event) { 
						return Math.abs(event.getX() - mLastTouchX) > 20 || Math.abs(event.getY() - mLastTouchY) > 20; 
					}
					
					@SuppressLint("ClickableViewAccessibility")
					@Override 
					public boolean onTouch(View v, MotionEvent event) { 
						if (event.getAction() == MotionEvent.ACTION_DOWN) { 
							// The anchor is set on ACTION_DOWN only when it is still unset (-1),
							// so an anchor kept from an earlier gesture stays in place.
							mLastTouchX = mLastTouchX == -1 ? event.getX() : mLastTouchX;
							mLastTouchY = mLastTouchY == -1 ? event.getY() : mLastTouchY;
						} 
						boolean bMoved = moved(event); 
						if (bMoved) { 
							new KeyEvent(0, 0,0,KeyEvent.KEYCODE_SHIFT_LEFT,0, 0).dispatch(webViewFrame);
						}
						
						// After a move the anchor is reset to -1, so the next ACTION_DOWN starts a
						// fresh measurement; otherwise it follows the latest point.
						mLastTouchX = bMoved ? -1 : event.getX(); 
						mLastTouchY = bMoved ? -1 : event.getY(); 
						return false; 
					} 
				});
	
			}
			// Touching the web view makes the target card active, returns to Normal mode and feeds
			// the shared gesture detector. Returning false keeps WebView scrolling and zooming
			// working.
			webViewFrame.setCustomOnTouchListener(new View.OnTouchListener() {
				private final Point mStartPosition = new Point();
				private final Point mSize = new Point();
				
				float dx=0, dy=0, x=0, y=0;
				
				RelativeLayout.LayoutParams parms;
				RelativeLayout.LayoutParams parmsStart;
				LinearLayout.LayoutParams par;
	
				@Override
				public boolean onTouch(View v, MotionEvent e) {
					setActiveCard(ActiveCard.Trg);
					setActionMode(ActionMode.Normal);
	                mGestDetector.onTouchEvent(e);
					return false;
				}});		
	
			// The result buttons stay hidden until a translation is shown.
			showTransButtons(false);
			
			ImageView btShowTrans = (ImageView)findViewById(R.id.ibShowTrans);
			if (btShowTrans != null) {
				btShowTrans.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ToggleTrgFullScreen();						
					}
				});
			}
	
	
			ImageView ibShareTranslate = (ImageView)findViewById(R.id.ibShareTranslate);
			if (ibShareTranslate != null) {
				ibShareTranslate.setOnClickListener(new OnClickListener() {		
					@Override
					public void onClick(View v) {
						// getText4Share returns null when there is no current history element, and
						// then nothing is shared.
						String txtToShare = getText4Share();
						if (txtToShare != null) {
							Tracker.eventShowScreen(getActivity(), Tracker.Screen.SendTo.name());
							PMTUtils.shareTextForResult(getActivity(), txtToShare);
						}
					}
				});
			}		
	
			ImageView ibCopyTranslate = (ImageView)findViewById(R.id.ibCopyTranslate);
			if (ibCopyTranslate != null) {
				ibCopyTranslate.setOnClickListener(new OnClickListener() {		
					@Override
					public void onClick(View v) {
						String text = getText4Share();
						if (text != null) {
							PMTUtils.setClipboardText(getContext(), text);
							Toast.makeText(getContext(), R.string.copy_text_alert, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}				
	
			ImageView ibSpeakTrans = (ImageView)findViewById(R.id.ibSpeakTrans);
			if (ibSpeakTrans != null) {
				ibSpeakTrans.setOnClickListener(new OnClickListener() {		
					@Override
					public void onClick(View v) {
						String text = getText4Share();
						if (text != null) {
							// The engine is asked using the target language's RFC prefix. A toast
							// is shown instead when that language is unavailable.
							String rfc = Slid.FromId(getTargetLangID()).RFCPrefix();
							if (TTSEngine.isLangAvailable(rfc)) {
								TTSEngine.speakText(null, text, rfc, null, null);
								Tracker.eventSpeakText(text.length());
							}
							else{
								Toast.makeText(getContext(), R.string.tts_err_lang_not_available, Toast.LENGTH_LONG).show();
							}
						}
					}});
		}			
			
			ImageView ibSpeakSrc = (ImageView)findViewById(R.id.ibSpeakSrc);
			if (ibSpeakSrc != null) {
				ibSpeakSrc.setOnClickListener(new OnClickListener() {		
					@Override
					public void onClick(View v) {
						// The source speaker reads the edit box text as it stands, even if it has
						// not been translated yet.
						String text = edText.getText().toString();
						if (text != null) {
							String rfc = Slid.FromId(getSourceLangID()).RFCPrefix();
							if (TTSEngine.isLangAvailable(rfc)) {
								TTSEngine.speakText(null, text, rfc, null, null);
								Tracker.eventSpeakText(text.length());
							}
							else{
								Toast.makeText(getContext(), R.string.tts_err_lang_not_available, Toast.LENGTH_LONG).show();
							}
						}
					}});
			}
			
			ImageView ibPhoto = (ImageView)findViewById(R.id.ibPhoto);
			if (ibPhoto != null){
				ibPhoto.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						showPhotoActivity();
					}});
			}
					
			ImageView ibFavTrans = (ImageView)findViewById(R.id.ibFavTrans);
			if (ibFavTrans != null) {
				ibFavTrans.setOnClickListener(new OnClickListener() {		
					@Override
					public void onClick(View v) {
						// A sign-in is required only when the activity needs the cloud; otherwise
						// toggling a favorite works offline.
						if (!((PMTProjActivityBase)getActivity()).isNeedPromtCloud() || PromtPassportUtils.isSignedIn(getContext(), getView())){
							HistoryElement elem = getCurHistoryElement();
							if (elem == null) 
								return;
							// Only adding a favorite checks the limit; removing one is always
							// allowed.
							if (!elem.favorite && favLimitExceeded(getContext().getApplicationContext()))
								return;
							elem.favorite = !elem.favorite;
							
							// The queue snapshot is saved back. When elem came from
							// getHistoryArray, it is an entry of mHistoryQ, so the flipped flag is
							// persisted.
							History.get().save(getContext(), mHistoryQ);
				
							((ImageView)v).setImageResource(elem.favorite ? R.drawable.result_star_filled : R.drawable.result_star);
							if (elem.favorite){			
								Favorites.get().add(getContext(), elem, ((PMTProjActivityBase)getActivity()).getMaxHisoryItems()); 
							} else {
								((Favorites)Favorites.get()).remove(getContext(), elem);
							}
							if (((PMTProjActivityBase)getActivity()).isNeedPromtCloud() && PromtPassportUtils.isSignedIn(getContext()))
								new AsyncTask<Void, Void, Void>() {							

									@Override
									protected Void doInBackground(Void... arg0) {
										Synchronize.synchronize(getContext());
										return null;
									}
								}.execute();
						}
						
					}
				});
			}
			
			final ImageView ivLogo = (ImageView)findViewById(R.id.textResLogo);
			if (ivLogo != null) {
				ivLogo.setOnClickListener(new OnClickListener() {			
					@Override
					public void onClick(View v) {
						// updateTranslation stores a ProviderInfo in the logo's tag. The Russian
						// URL is used when the configured locale language is "ru", and the
						// international URL otherwise.
						ProviderInfo p = null;
						if (ivLogo.getTag() != null)
							p = (ProviderInfo)ivLogo.getTag();					
						if (p!=null){
							String url_string = getResources().getConfiguration().locale.getLanguage().compareToIgnoreCase("ru") == 0 ? p.getUrlRu() : p.getUrlInt();
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url_string));
							startActivity(browserIntent);
						}
					}
				});
			}		
			
			onTabletRightMarginChange(getView());

            // The helper is created only after all views are bound. Many methods dereference
            // helper, so they depend on onInitUI having reached this point.
            helper = new PMTActivityHelper(this);
            helper.initApp(((PMTProjActivityBase)getActivity()).isNeedInitDlg(), false);

			setEditTextMaxLines();
			setActionMode(ActionMode.Normal);
			updateOfflineMode();
			// If an external intent was handled, the next onResume skips the clipboard so the
			// shared text is not replaced.
			enableClipboardCopy = getExternalSendTo(getMyArguments(true)) ? false : true;
			Tracker.eventShowScreen(getActivity(), Tracker.Screen.Translator.name());

		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Walks the tree breadth first, using the list as a queue. The result includes root, so a root
	 * with children A and B, where A has child C, gives [root, A, B, C].
	 */
	private List<View> getAllChildrenBFS(View root) {
		List<View> visited = new ArrayList<View>();
		List<View> unvisited = new ArrayList<View>();
		unvisited.add(root);
		while (!unvisited.isEmpty()) {
			View child = unvisited.remove(0);
			visited.add(child);
			if (!(child instanceof ViewGroup))
				continue;
			ViewGroup group = (ViewGroup)child;
			int childCount = group.getChildCount();
			for (int i = 0; i < childCount; i++)
				unvisited.add(group.getChildAt(i));
		}
		return visited;
	}
	
	public void setEditTextMaxLines() {
	}
	
	public void setOrientationBtn() {
	}
	
	private void onTabletRightMarginChange(View view) {
	}

	
	/**
	 * An element picked from history or favorites takes precedence. Otherwise the cursor counts
	 * back from the end of the array: with 5 entries, position 0 gives index 4 and position 2
	 * gives index 2. The bound check calls getHistoryArray first, so mHistory is filled before it
	 * is indexed.
	 */
	protected HistoryElement getCurHistoryElement() {
		if (_curHistoryElement != null)
			return _curHistoryElement;
		
		if (getHistoryArray().length <= mHistoryPosition)
			return null;
		return getHistoryArray()[mHistory.length-mHistoryPosition-1];
	}
	
	// collects the texts of all shareText() links of the translation html
	private String getCopyAndShareText(String html) {
		// group(1) is the quoted argument with its closing "')". The closing "')" becomes a newline, the
		// leading quote is dropped and escaped \n becomes a real newline. shareText('a\nb')
		// therefore gives "a", newline, "b", newline. With no links the result is "".
		Matcher m = Pattern.compile("\"javascript:shareText\\(('(.*?)'\\))\">").matcher(html);
		String result = "";
		// Each match appends its own text, so two links produce both texts one after the other,
		// each followed by a newline.
		while (m.find()) {
			String part = m.group(1);
			if (part.endsWith("')"))
				part = part.substring(0, part.length() - 2) + "\n";
			if (part.startsWith("'"))
				part = part.substring(1);
			result = result + part.replace("\\n", "\n");
		}
		return result;
	}
	
	/**
	 * Prefers the texts of the shareText links and falls back to short_translation when the HTML
	 * has none. Returns null with no current element.
	 */
	private String getText4Share() {
		HistoryElement elem = getCurHistoryElement();
		if (elem == null)
			return null;
		String text = getCopyAndShareText(elem.translation);
		return text.isEmpty() ? elem.short_translation : text;
	}
	
	@Override
	public void setVisibleLinkEDToResult(boolean visible) {
		// The flag is static on the helper class, so it affects every screen that uses that class.
		PMTActivityHelper.LINK_ED_VISIBLE = visible;
	}
	
	public void onInputVoice(View v) {
		// The dialog opens only when recognition is enabled and the permission check passes. Code
		// 10010 is matched again in onRequestPermissionsResult.
		if (PMTProjActivityBase.isEnableRecognize()) {
			if (SpeechDialog.checkDynamicPermissions(TranslatorFragment.this, 10010))
				showSpeechDlg();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_mic)
			onInputVoice(null);
		else 
			super.onOptionsItemSelected(item);
		
		// Returns true for every item, including those passed to super, so no other handler sees
		// them.
		return true;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		PopupMsg.close(false);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		try {
			if (PMTUtils.isAPI11plus()) {
				// findItem returns null when the item is missing. The resulting exception is
				// swallowed, as is any other.
				menu.findItem(R.id.menu_mic).setVisible(PMTProjActivityBase.isEnableRecognize());
			}			
		} catch (Exception e) {}		
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 10010: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// A grant only sets a flag; the dialog itself opens in the next onResume.
				_showSpeechDlg = true;

			} else {
				// When the system reports that no rationale should be shown, the user is sent to a
				// dialog explaining the missing microphone permission.
				if (permissions.length > 0 && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0]))
					PMTProjActivityBase.showNoPermissionDialog(getActivity(), getString(R.string.no_permission_mic), 10008, null);
			}
		}
			break;
		}
	}
	
	boolean _showSpeechDlg = false;

	@Override
	public void onResume() {
		super.onResume();

		// The flag is cleared after showing the dialog, so a deferred speech dialog opens exactly
		// once.
		if (_showSpeechDlg) {
			showSpeechDlg();
			_showSpeechDlg = false;
		}

		// A one-time suppression from onConfigurationChanged or onInitUI skips the clipboard for
		// exactly one resume, because the flag is reset to true right after.
		if (isInitApp) {
			if (enableClipboardCopy)
				setClipboardText();
			enableClipboardCopy = true;
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	public void onSwapDirection(View v) {
		// Listeners stay detached during the swap so the helper's spinner changes do not fire
		// selection handlers. The empty catch lets the re-attach at the end always run.
		setEnableSpinnersListener(false);
		try {
			helper.SwapDirection(getTrgSpinnerAdapter());			
			updateTemplates(getSourceLangID(), getTargetLangID());
			onChangeDirection();
			// A swap re-translates only when PREF_AUTO_TR_LANG_CHANGED is set; it defaults to
			// false.
			if (prefsUser.getBoolean("PREF_AUTO_TR_LANG_CHANGED", false))
				onTranslateClickHandler(null);
			fillTrackParams();
			Tracker.eventLangRevert(template, src, trg, userDir);
		} catch (RuntimeException e) {
		}
		setEnableSpinnersListener(true);
	}

	
	
	protected void onSwipeDown() {
	}
	
	private void onSwipeUp() {
	}
	
	protected void onSwipeLeft() {
		// Forgets the picked element, clears both panes and resets the history cursor, then slides
		// the result out. The layout is set to GONE when the animation ends.
		_curHistoryElement = null;
  	    clearTextFields(true);
		clearHistoryBuf();
		setActionMode(ActionMode.Normal);
		Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.out_left);
		anim.setDuration(500);
		anim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
					
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
					
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				findViewById(R.id.layoutResult).setVisibility(View.GONE);
			}
		});
		findViewById(R.id.layoutResult).startAnimation(anim);
	}
	
	protected void onSwipeRight() {
		// Steps the cursor toward older entries. Nothing happens at the end of history. The
		// content slides out to the right, the entry is shown with position -1 so the new cursor
		// is kept, and the content slides back in from the left.
		_curHistoryElement = null;
		final HistoryElement he = getNextHistoryElement();
		if (he == null)
			return;		
			Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.out_right);
			anim.setDuration(500);
			anim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
						
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
						
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					showHistoryItem(he, -1);
					Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.in_left);
					anim.setDuration(500);
					anim.setAnimationListener(new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
								
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
								
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							
						}
					});
					findViewById(R.id.layoutMainContent).startAnimation(anim);
				}
			});
			findViewById(R.id.layoutMainContent).startAnimation(anim);		
	}
	
	public void onTranslateClickHandler(View v) {
		try {
			// isCompleteTranslation gates requests. It is cleared here and reopened by
			// onTranslateResult with is_complete, by any text edit, or by callers that set it
			// first, so repeated taps during a request do nothing.
			if (isCompleteTranslation && edText.getText().toString().length() > 0) {
				isCompleteTranslation = false;
				clearTextFields(false);
				clearHistoryBuf();
				hideKeyboard();
				// The edit text is copied into textSource (trimmed) through setSourceText, and
				// that copy is what gets sent.
				setSourceText(edText.getText().toString());
				helper.translate(textSource, isVisible());
			}
		} catch (RuntimeException e) {
			// If starting the request throws, the gate is reopened so the user can try again.
			isCompleteTranslation = true;
		}
	}
	
	/**
	 * Tracked by setActiveCard, which calls onSetActiveCard only on a real change.
	 */
	protected enum ActiveCard {
		Unknown,
		Src,
		Trg,
	}
	
	/**
	 * Unknown is only the starting value; setActionMode is a no-op in this class, so subclasses
	 * decide what the modes change.
	 */
	protected enum ActionMode {
		Unknown,
		Normal,
		Highlighted,
	}
	
	/**
	 * Tells onSpinnersItemSelected which of the three spinners fired.
	 */
	enum EControl {
		SPINNER_TPL,
		SPINNER_IN_DIR,
		SPINNER_OUT_DIR,
	}
	
	/* Handlers */
    public  OnItemSelectedListener onSpinnerChangedListener = 
    	new OnItemSelectedListener()
    { 
    	@Override
    	public void onItemSelected(AdapterView<?> adapterview, View arg1, int position,
    			long id) {
    		try {
	    		// Spinners are matched by identity with the stored fields. Exceptions are
	    		// swallowed, so a failed selection does not crash the screen.
	    		if (adapterview.equals(spinnerTpl))
	    			onSpinnersItemSelected(EControl.SPINNER_TPL);
	    		else if (adapterview.equals(spinnerInDir))
	    			onSpinnersItemSelected(EControl.SPINNER_IN_DIR);
	    		else if (adapterview.equals(spinnerOutDir))
	    			onSpinnersItemSelected(EControl.SPINNER_OUT_DIR);
			} catch (RuntimeException e) {
			}
    	}
    	
    	@Override
    	public void onNothingSelected(AdapterView<?> adapterview) {
    	}
    };
    
    private View.OnClickListener onSrcEditClick = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		// Only a click on an already focused source box enters Highlighted mode; the first tap
    		// just gives it focus.
    		if (v.hasFocus())
    			setActionMode(ActionMode.Highlighted);
    	}
    };
    
    private View.OnClickListener onHistoryClick = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		onDrawerMenuItemClick(DRAWER_MENU_CMD.HISTORY, null);
    	}
    };
    
    private View.OnClickListener onPhrasebookClick = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		onDrawerMenuItemClick(DRAWER_MENU_CMD.PHRASEBOOK, null);
    	}
    };
    

    private void fillTrackParams(){
    	// userDir comes from the saved preference languages, while src and trg come from the
    	// current spinners. The two can differ right after a change that has not been saved yet.
    	Locale locale = PMTUtils.getLocaleToDirId(prefsUser.getInt("PREF_OUT_LANG", 0));
    	String outLang = locale.getLanguage();
    	userDir = PMTUtils.getLocaleToDirId(prefsUser.getInt("PREF_IN_LANG", 0)).getLanguage()+"-"+outLang;
    	template = getTplCode();
		src = PMTUtils.getLocaleToDirId(getSourceLangID()).getLanguage();
    	trg = PMTUtils.getLocaleToDirId(getTargetLangID()).getLanguage();
    }
    
	private void onSpinnersItemSelected(EControl control){
		try {
			// Listeners are detached for the whole handler. The finally block re-attaches them
			// even after the early return for an unchanged direction.
			setEnableSpinnersListener(false);
			boolean need_translate = false;
			if (control == EControl.SPINNER_TPL) {
				getConnector().setActiveTpl(((SpinnerData)spinnerTpl.getSelectedItem()).value);
				// A template change auto-translates by default (default true); language changes
				// below default to false.
				need_translate = prefsUser.getBoolean("PREF_AUTO_TR_TPL_CHANGED", true);
				fillTrackParams();
				Tracker.eventTemplateChange(template, src, trg, userDir);
				saveTplPref(((SpinnerData)spinnerTpl.getSelectedItem()).value);
			} else {		
				if (control == EControl.SPINNER_IN_DIR) {				
					final int selInLang = getSourceLangID();
					int selOutLang = getTargetLangID();
					Pair<Integer, Integer> pos = getConnector().getActiveDirection();
					if (pos != null  &&  pos.left == selInLang  &&  pos.right == selOutLang)
						return;	// no change
					
					// The output list is rebuilt for the new source, with the current target
					// passed as the preferred selection so it survives when still valid.
					helper.fillDirectionList(getConnector().getOutputLangs(selInLang),
												spinnerOutDir, getTargetLangID(), getTrgSpinnerAdapter()); 
					getConnector().setActiveDirection(selInLang, getTargetLangID(), false); 			
					
					ibMic.setVisibility((PMTProjActivityBase.isEnableRecognize(Slid.FromId(selInLang))) ? View.VISIBLE : View.INVISIBLE);
					updatePhoto(selInLang);
					ImageView spkSrc = (ImageView)findViewById(R.id.ibSpeakSrc);
					if (spkSrc != null)
						spkSrc.setVisibility(TTSEngine.isLangAvailable(selInLang) ? View.VISIBLE : View.INVISIBLE);
					updateTemplates(selInLang, getTargetLangID());					
	
					fillTrackParams();
					Tracker.eventSrcLangChange(template, src, trg, userDir);
					// Swapping is disabled while auto-detect is the source, since auto-detect
					// cannot become a target.
					ibSwap.setEnabled(getSourceLangID() != Slid.Auto.Id());
					saveInLangToPref(getSourceLangID());
				} else if (control == EControl.SPINNER_OUT_DIR){
					getConnector().setActiveDirection(getSourceLangID(), getTargetLangID(), false);
					updateTemplates(getSourceLangID(), getTargetLangID());
					fillTrackParams();
					Tracker.eventTrgLangChange(template, src, trg, userDir);
					saveOutLangToPref(getTargetLangID());
				}
				need_translate = prefsUser.getBoolean("PREF_AUTO_TR_LANG_CHANGED", false);		
			}
			updateOfflineMode();
	
			if (need_translate) {
				// The gate is forced open so this automatic translation runs even if the last
				// request had not completed.
				isCompleteTranslation = true;
				onTranslateClickHandler(null);
			} else {
				highlightSource(true);
			}
		} finally {
			setEnableSpinnersListener(true);	
		}
	}
	
	/**
	 * Counts the stored favorites and refuses a new one at 1000 or more, showing a toast.
	 */
	private boolean favLimitExceeded(Context con){
		int sizeFav = new Favorites().getElements(con).size();
		if (sizeFav >= 1000){
			Toast.makeText(con, R.string.limit_error, Toast.LENGTH_SHORT).show();
			return true;
		}
		return false;
	}
	
	private FloatingActionButton fabTranslate;
	
	public TextWatcher onTextChangedHandler = 
	new TextWatcher() {
		// Holds the position of a newline just typed; -1 means none is pending.
		private int _iEnterPos = -1;

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// вызывается ПЕРЕД afterTextChanged
			Log.d("TranslatorFragment", "onTextChangedHandler - onTextChanged");
			// Programmatic setText through setSourceText sets mBlockTextChanged, so loading text
			// does not highlight the source pane.
			if (!mBlockTextChanged)
				highlightSource(true);
			// Any edit reopens the translation gate, so changed text can always be translated.
			isCompleteTranslation = true;
			boolean emptyText = edText.getText().length() <= 0;
			ibTranslate.setEnabled(!emptyText);
			ibClrText.setVisibility(emptyText ? View.INVISIBLE : View.VISIBLE);

			int sourceLang = getConnector().getActiveDirection().left;
			ibMic.setVisibility((PMTProjActivityBase.isEnableRecognize(Slid.FromId(sourceLang))) ? View.VISIBLE : View.INVISIBLE);
			if (!emptyText) {
				edText.setHint("");
			} else {
				edText.setHint(R.string.edit_text_hint);
			}
			if (s.length() == 0)
				return;

			// Typing Enter at the end of "hello" arrives with start 5 and count 1, so _iEnterPos
			// becomes 5. Pasted text containing newlines has a count above 1 and is left alone.
			if (prefsUser.getBoolean("PREF_AUTO_TR_ENTER", true) && count == 1 && s.charAt(start) == '\n')
				_iEnterPos = start;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {
		}

		@Override
		public void afterTextChanged(Editable editableTxt) {
			Log.d("TranslatorFragment", "onTextChangedHandler - afterTextChanged");
			// The position is cleared before the delete. The delete fires this watcher again, and
			// the cleared value stops it from deleting and translating twice.
			if (_iEnterPos != -1) {
				final int pos = _iEnterPos;
				_iEnterPos = -1;
				editableTxt.delete(pos, pos + 1);
				SourceLogsHandler.setSourceLog(SourceLogs.TEXT);
				onTranslateClickHandler(null);
			}
			// The normal text style is reapplied after every change.
			edText.setTextAppearance(getActivity(), R.style.normalText);
		}
	};
	
	
	public OnKeyListener onTextKeyListener = new OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
           // If the event is a key-down event on the "enter" button
           if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
             (keyCode == KeyEvent.KEYCODE_ENTER)) {
        	   // Consumes only the Enter key-down, so the key is not also inserted.
        	   onTranslateClickHandler(null);
             return true;
           }
           return false;
        }
    };
    
    boolean _orinetationListenerEnabled = true;
        
	public void setEnabledOrientationListener(boolean val) {
		_orinetationListenerEnabled = val;
	}
	
	public void setEnableSpinnersListener(boolean val) {
		Log.d(this.getClass().getCanonicalName(), String.format("setEnableSpinnersListener (%s)", Boolean.toString(val)));

		try {
			if (!val) {
				spinnerInDir.setOnItemSelectedListener(null);
				spinnerOutDir.setOnItemSelectedListener(null);
				spinnerTpl.setOnItemSelectedListener(null);
			} else {
						// Re-attaching through post() defers it until after work already queued on
						// each spinner. Detaching takes effect at once.
						spinnerInDir.post(new Runnable() {
							@Override
							public void run() {
								spinnerInDir.setOnItemSelectedListener(onSpinnerChangedListener);
							}
						});
						spinnerOutDir.post(new Runnable() {
							@Override
							public void run() {
								spinnerOutDir.setOnItemSelectedListener(onSpinnerChangedListener);
							}
						});
						spinnerTpl.post(new Runnable() {
							@Override
							public void run() {
								spinnerTpl.setOnItemSelectedListener(onSpinnerChangedListener);
							}
						});
			}
		} catch (Exception e) {
			Log.d(this.getClass().getCanonicalName(), String.format("setEnableSpinnersListener FAILED: %s", e.toString()));
		}
	}
	
    // классы для установки фонового рисунка выпадывающих списков
	protected void setSpinnersBgColor(int nResIdColor) {
        // One Drawable object becomes the background of all three spinners.
        Drawable drable = getResources().getDrawable(nResIdColor);
        spinnerInDir.setBackgroundDrawable(drable);
        spinnerOutDir.setBackgroundDrawable(drable);
        spinnerTpl.setBackgroundDrawable(drable);
	}
	
	protected void setSpinnersTextColor(int nResIdColor) {
		// A spinner without an adapter gets its lazily created one first, so the color applies
		// once items are filled. Only ToolbarSpinnerAdapter instances are recolored.
		SpinnerAdapter sa = spinnerInDir.getAdapter();
		if (sa == null)
		{
			spinnerInDir.setAdapter(getSrcSpinnerAdapter());
			sa = spinnerInDir.getAdapter();
		}
		if (sa instanceof ToolbarSpinnerAdapter)
		{
			ToolbarSpinnerAdapter ta = (ToolbarSpinnerAdapter)sa;
			ta.setTextColor(getResources().getColor(nResIdColor));
			ta.notifyDataSetChanged();
		}
		
		sa = spinnerOutDir.getAdapter();
		if (sa == null)
		{
			spinnerOutDir.setAdapter(getTrgSpinnerAdapter());
			sa = spinnerOutDir.getAdapter();
		}
		if (sa instanceof ToolbarSpinnerAdapter)
		{
			ToolbarSpinnerAdapter ta = (ToolbarSpinnerAdapter)sa;
			ta.setTextColor(getResources().getColor(nResIdColor));
			ta.notifyDataSetChanged();
		}

		sa = spinnerTpl.getAdapter();
		if (sa == null)
		{
			spinnerTpl.setAdapter(getTopicsSpinnerAdapter());
			sa = spinnerTpl.getAdapter();
		}
		if (sa instanceof ToolbarSpinnerAdapter)
		{
			ToolbarSpinnerAdapter ta = (ToolbarSpinnerAdapter)sa;
			ta.setTextColor(getResources().getColor(nResIdColor));
			ta.notifyDataSetChanged();
		}
	}
    
    
	public OnFocusChangeListener onFocusChangeListener = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
		        if (v instanceof EditText) {		        	
			          if (v.getId() == edText.getId()) {
			          }
		        }
		}
	};

	View mPrevView = null;
	private String mTargetHtml = "";

	private void setHistoryView(HistoryElement he) {
		// The card layout is inflated once and cached in mPrevView; later calls reuse it.
		if (mPrevView == null)
			mPrevView = getActivity().getLayoutInflater().inflate(R.layout.translation_card, null);
	}

   
    @Override
    public void onUpdateSourceText(String text) {
    	// Clears the panes and the history cursor, loads the new text and requests a translation.
    	// It does not reopen isCompleteTranslation, so the request runs only if the gate is
    	// already open.
    	clearTextFields(true);
    	clearHistoryBuf();
    	setSourceText(text);
    	onTranslateClickHandler(null);  	
    }
    
    protected abstract boolean isTrgFullScreen();
											
	
	private void checkClipboardPaste(String clipboardText){
		// The text is recorded as seen before the popup appears, so ignoring the popup still stops
		// the same clipboard text from being offered again.
		prefsUser.edit().putString("PREF_LAST_CLIPBOARD_TEXT", clipboardText).commit();
		PopupMsg.show(getActivity(), R.string.clipboard_text_request2, new OnClickListener() {

			@Override
			public void onClick(View v) {
				copyTextFromClipboard(clipboardText);
			}
		});
	}
	
	private void copyTextFromClipboard(String clipboardText){
		prefsUser.edit().putString("PREF_LAST_CLIPBOARD_TEXT", clipboardText).commit();
		setSourceText(clipboardText);
		clearTextFields(false);
		clearHistoryBuf();
		fillTrackParams();
		Tracker.eventBufferInsert(clipboardText.length(), template, src, trg, userDir);
		// Ordinary text is translated at once. Text that looks like a URL (compared in lower case)
		// is only loaded and highlighted.
		if (!PMTNetUtils.isURL(clipboardText.toLowerCase(Locale.getDefault()))){
			isCompleteTranslation = true;
			onTranslateClickHandler(null);
		}
		else
			highlightSource(true);
	}
	
	public void setClipboardText() {
		// Does nothing while the fragment is not user-visible.
		if (!getUserVisibleHint())
			return;
					
		try {
			boolean paste = false;
			
			if (isPasteText) {			
				// && binds tighter than ||. Pasting happens when the box is empty and the
				// preference is "2" (the default), or when it is "1" or "4" regardless of content.
				paste = (edText.getText().length() == 0) && (prefsUser.getString("PREF_AUTO_PASTE_CLIPBOARD2", "2").compareTo("2") == 0)
						|| (prefsUser.getString("PREF_AUTO_PASTE_CLIPBOARD2", "2").compareTo("1") == 0)
						|| (prefsUser.getString("PREF_AUTO_PASTE_CLIPBOARD2", "2").equalsIgnoreCase("4"));
			}
			
			if (paste) {			
				String str = PMTUtils.getClipboardText(getContext(), false);
				
				
				if (str != null && str.length() > 0) {
					if (str.equals(edText.getText().toString()))
						return;					
					// Text already in the box, or the last clipboard text recorded in preferences,
					// is skipped. Only new clipboard content is pasted or offered, and mode "4"
					// offers it through a popup.
					if (str.compareTo(prefsUser.getString("PREF_LAST_CLIPBOARD_TEXT", "")) != 0){						
						if (prefsUser.getString("PREF_AUTO_PASTE_CLIPBOARD2", "2").equalsIgnoreCase("4"))
							checkClipboardPaste(str);
						else copyTextFromClipboard(str);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	protected void clearHistoryBuf() {
		// Drops the snapshot and reloads it at once, so the array reflects the stored history and
		// the cursor starts at 0 again.
		mHistoryPosition = 0;
		mHistory = null;
		getHistoryArray(); 			
	}
	    
	@SuppressWarnings("deprecation")
	protected void clearTextFields(boolean bClearSource) {
		// Stops any speech and blanks the web view and header. mTargetHtml is reset so
		// getTargetHtm reports no result.
		if (bClearSource)
			setSourceText("");
		TTSEngine.speakStop();
		webViewFrame.loadData("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><html><body></body></html>", "text/html", "utf-8");
		View headerView = findViewById(R.id.layoutResHeader);
		if (headerView != null)
			headerView.setVisibility(View.GONE);
		mTargetHtml = "";
	}
	
	protected IPromtConnector createConnector() throws PromtServiceException {
		// The activity must be a PMTProjActivityBase, or the cast throws.
		return ((PMTProjActivityBase)getActivity()).createConnector();
	}
	
	protected ActionBar getActionBar() {
		return ((DrawerMenuActivity)getActivity()).getSupportActionBar();
	}
	
	@Override
	public IPromtConnector getConnector() {
		// Creates the connector on first use and registers this fragment as its listener. If
		// creation fails, the error is only logged and null is returned, so callers may receive
		// null.
		synchronized (connectorLock) {
			if (connector_ == null) {
				try {
					connector_ = createConnector();
					connector_.setListner(this);
				} catch (Exception e) {
					Log.d("TranslationFragment", "getConnector - Exception: " + e.toString());
				}
			}
			return connector_;
		}
	}
	
	@Override
	public PMTActivityHelper getHelper() {
		return helper;
	}
	
	@Override
	public String getTplCode() {
		try {
			// Returns "" when the connector is missing or fails.
			return getConnector().getActiveTpl();
		} catch (Exception e) {
			return "";
		}
	}
	
	public void hideKeyboard() {
		PMTUtils.hideKeyboard(getContext(), edText.getApplicationWindowToken());
		setActionMode(ActionMode.Normal);
	}
	
	protected void highlightSource(Boolean highlight) {
		// > binds tighter than &, so this is highlight AND non-empty text. An empty box is never
		// highlighted.
		Boolean active = highlight & edText.getText().length() > 0;
		View delimeter = findViewById(R.id.edTextToolsDelimeter);
		if (delimeter != null) {
			delimeter.setBackgroundColor(getResources().getColor(active ? R.color.translation_fragment_delimeter_active_color : R.color.translation_fragment_delimeter_color));
			// The active delimiter is drawn 3 dp tall and the idle one 2 dp.
			int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, active ? 3 : 2, getResources().getDisplayMetrics());
			ViewGroup.LayoutParams lp = delimeter.getLayoutParams();
			lp.height = height;
			delimeter.setLayoutParams(lp);
		}
		if (active)
			setActiveCard(ActiveCard.Src);
		showFAB(active);
	}
	
	protected void showFAB(final boolean show) {
		View fab = findViewById(R.id.layoutFab);
		if (show)
			fab.bringToFront();
		// Returns early when the FAB already has the requested state. Visibility changes only when
		// the fade ends, so during the 350 ms fade the old state still shows.
		if ((fab.getVisibility() == View.VISIBLE && show) || (fab.getVisibility() == View.GONE && !show))
			return;
		Animation anim = AnimationUtils.loadAnimation(getContext(), show ? R.anim.abc_fade_in : R.anim.abc_fade_out);
		anim.setDuration(350);
		anim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				View layoutFab = findViewById(R.id.layoutFab);
				if (layoutFab != null)
					layoutFab.setVisibility(show ? View.VISIBLE : View.GONE);
			}
		});
		fab.startAnimation(anim);
	}
	
	protected boolean isWordTranslation() {
		return mIsWordTranslation;
	}
	
	protected void BlockTextChanged(boolean block) {
		// While true, text-change callbacks skip highlighting the source pane.
		mBlockTextChanged = block;
	}
	
	protected ActionMode getActionMode() {
		return mActionMode;
	}
	
	protected void setActionMode(ActionMode mode) {		
	}
	
	protected ActiveCard mActiveCard = ActiveCard.Unknown;
	
	private void setActiveCard(ActiveCard card) {
		// Repeated calls with the same card do not call onSetActiveCard again.
		if (mActiveCard == card)
			return;
		mActiveCard = card;
		onSetActiveCard(card);
	}
		
	protected void onSetActiveCard(ActiveCard card) {
		
	}
	
	protected ActionMode mActionMode = ActionMode.Unknown;
    
	/**
	 * Each adapter is created once by the subclass and cached for the fragment's lifetime, so
	 * recoloring and refilling act on the same instance.
	 */
	protected ToolbarSpinnerAdapter getSrcSpinnerAdapter() {
		if (mSA_Src == null)
			mSA_Src = CreateSrcSpinnerAdapter();
		return mSA_Src;
	}
	
	protected ToolbarSpinnerAdapter getTopicsSpinnerAdapter() {
		if (mSA_Topics == null)
			mSA_Topics = CreateTopicsSpinnerAdapter();
		return mSA_Topics;
	}
	
	protected ToolbarSpinnerAdapter getTrgSpinnerAdapter() {
		if (mSA_Trg == null)
			mSA_Trg = CreateTrgSpinnerAdapter();
		return mSA_Trg;
	}

	ToolbarSpinnerAdapter mSA_Src, mSA_Trg, mSA_Topics;

	
	/**
	 * mHistory is an array snapshot of mHistoryQ. The queue is kept so a favorite toggle can save
	 * it back.
	 */
	HistoryElement[] mHistory = null;
	Queue<HistoryElement> mHistoryQ = null; 
    HistoryElement[] getHistoryArray() {
    	// Rebuilt only when cleared, and the cursor is reset whenever it is rebuilt.
    	if (mHistory == null) {
    		mHistoryQ = History.get().getElements(getActivity());
    		mHistory = new HistoryElement[mHistoryQ.size()];
    		mHistoryQ.toArray(mHistory);
    		mHistoryPosition = 0;
    	}
    	return mHistory;
    } 
    
    /**
     * Counts back from the end of the history array; 0 is the last element.
     */
    private int mHistoryPosition = 0;
    /**
     * When set, this element overrides the cursor in getCurHistoryElement. Swipes, and new results
     * from onTranslateResult, clear it.
     */
    HistoryElement _curHistoryElement = null; 
    public boolean getHistoryItem(Intent intent) {
        return getHistoryItem(intent, false);
    }
    
    public boolean getHistoryItem(Intent intent, boolean isFavorites) {
		if (intent == null)
			return false;
		
		int position = -1;
		try{
			Bundle bundle = intent.getExtras();		
			// With no extras the position stays -1, which keeps the cursor. Bundle.getInt returns
			// 0 for a missing key.
			if (bundle != null)
				position = bundle.getInt("pos");
		} catch (Exception e) {
		}

		HistoryElement elem = null;
		History history = isFavorites ? Favorites.get() : History.get();
		
		try {
			// The picked element is remembered even when it is null, so a failed lookup also
			// cancels an earlier pick.
			elem = history.getElement(getContext(), intent);
			_curHistoryElement = elem;
			if (elem != null) {
				return showHistoryItem(elem, position);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
    
    
    protected String getTargetHtm() {
    	return mTargetHtml;
    }
    
	public boolean getExternalSendTo(Intent intent) {
		if (intent == null)
			return false;
		String action = intent.getAction(); 
		if (action != null) { 
			// Shared text is loaded and translated in both branches. The branches differ only in
			// the logged event. The action bar is then refreshed.
			if (action.equals(Intent.ACTION_SEND)) {
				String sourceText = intent.getStringExtra(android.content.Intent.EXTRA_TEXT);
				SourceLogsHandler.setSourceLog(SourceLogs.EXTERNAL_APP);
				setSourceText(sourceText);
				isCompleteTranslation = true;
				if (intent.getIntExtra(EXTRA_TRANSLATE, 0) == VALUE_EXTRA_TRANSLATE){
					Tracker.eventOpenAppOfNotify(sourceText == null ? 0 : sourceText.length());
					onTranslateClickHandler(null);
				}else{
					Tracker.eventExternalSendTo(sourceText == null ? 0 : sourceText.length());
					onTranslateClickHandler(null);	
				}
				
				updateActionBar(true);
				
				return true;
			} else if (action.equalsIgnoreCase("com.talsafen.promtservicelib.ACTION_USE_HISTORY")){
				getHistoryItem(intent);
				SourceLogsHandler.setSourceLog(SourceLogs.HISTORY);
				return true;
			} else if (action.equalsIgnoreCase("com.talsafen.promtservicelib.ACTION_USE_FAVORITES")){
				getHistoryItem(intent, true);
				return true;
			} else if (action.equalsIgnoreCase(Intent.ACTION_VIEW)) {
				Bundle extras;
				if ((extras = intent.getExtras()) != null) {
					// A VIEW intent counts as handled only when it carries non-empty recognizer
					// results; the user then picks one in the result dialog.
					ArrayList<String> res = extras.getStringArrayList(RecognizerIntent.EXTRA_RESULTS); 
					if (res != null  &&  res.size() > 0) {
						showSpeechResultDlg(res);
				        isCompleteTranslation = true;
						return true;
					}
				}
			}
		}
		return false;
	}
	
	protected void updateTranslation(final HistoryElement he) {
		// The client returns true for every URL, so links in the translation never navigate the
		// web view.
		webViewFrame.setWebViewClient(new WebViewClient(){

		    @Override
			public void onLoadResource (WebView view, String url) 
		    {
		    }

		    @Override 
		    public boolean shouldOverrideUrlLoading(WebView view, String url){
		    		return true;
		    }
		    
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
			}

			@Override
			public void onPageFinished(WebView view, String url) {
			}

		});
		
		// File-URL pages may not read other files or reach other origins, even though the base URL
		// below is a file URL.
		webViewFrame.getSettings().setAllowFileAccessFromFileURLs(false);
	    webViewFrame.getSettings().setAllowUniversalAccessFromFileURLs(false);
		
		// An empty document is loaded first, so a stale result is not left showing.
		webViewFrame.loadData("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><html><body></body></html>", "text/html", "utf-8");
		// Relative image references in the translation HTML resolve against the app's
		// assets/images folder.
		webViewFrame.loadDataWithBaseURL(
				"file:///android_asset/images/"
				, (he.translation)
				, "text/html"
				, "utf-8"
				, null
				);
		mTargetHtml = he.translation;
		showTransButtons(true);
		ImageView imgFav = (ImageView)findViewById(R.id.ibFavTrans);
		imgFav.setImageResource(((Favorites)Favorites.get()).isElementExists(getContext(), he) ? R.drawable.result_star_filled : R.drawable.result_star);
			
		
        // When the HTML carries its own headerText element, the native header and logo are hidden.
        int nPosHeader = he.translation.indexOf("class=\"headerText\"");
		boolean headerPresent =  nPosHeader != -1;
		
		View headerView = findViewById(R.id.layoutResHeader);
		if (headerView != null) {
			TextView tv1 = (TextView)findViewById(R.id.textResHeader); 
			headerView.setVisibility(headerPresent ? View.GONE : View.VISIBLE);		
			int mID = getConnector().isTranslationProviderSupported() ? R.string.translate_title1 : R.string.translate_title;			
			// Three source languages use a different title resource when provider support is
			// present.
			if (getConnector().getActiveDirection().left == Slid.Hebrew.Id() || getConnector().getActiveDirection().left == Slid.Hindi.Id() || getConnector().getActiveDirection().left == Slid.Dutch.Id()) 
				mID = getConnector().isTranslationProviderSupported() ? R.string.translate_title2 : R.string.translate_title;
			
			String sText = helper.getTransDirectionText(getConnector().getActiveDirection(), mID);
			ImageView logo = (ImageView)findViewById(R.id.textResLogo);
			if (getConnector().isTranslationProviderSupported()){	
				logo.setVisibility(headerPresent ? View.GONE : View.VISIBLE);
				ProviderInfo pif = ProviderInfo.fromId(he.provider);
				logo.setTag(pif);
				if (pif != null)
				logo.setImageResource(pif.getLogoResId());
			}else{
				logo.setVisibility(View.GONE);
			}
			tv1.setText(sText);
		}
		
		
		// A speakText link in the HTML means the page has its own play button, so the native speak
		// and full-screen buttons are hidden.
		boolean playButtonPresent = he.translation.indexOf("<a href=\"javascript:speakText(") != -1;
		View offlineTrans = findViewById(R.id.offlineModeView);
		if (offlineTrans != null)
			offlineTrans.setVisibility(he.isOffline == null || !he.isOffline ? View.GONE : View.VISIBLE);
		updateTranslateButtons(playButtonPresent);		
	}
	
	HistoryElement getNextHistoryElement() { 
		getHistoryArray();
		
		// Checks the bound before moving. With 3 entries, position 1 moves to 2 and returns index
		// 0; at position 2 it returns null.
		if (getHistoryArray().length <= mHistoryPosition + 1) {    		
    		return null;
    	}
    	++mHistoryPosition;
    	return getCurHistoryElement();
    }
	
	private void updateTranslateButtons(boolean isWord) {
        // true hides the speak and full-screen buttons and their spacers; both spacer expressions
        // give the same result.
        findViewById(R.id.ibSpeakTrans).setVisibility(isWord ? View.GONE : View.VISIBLE);
        if (findViewById(R.id.ibSpeakTransSpace) != null)
            findViewById(R.id.ibSpeakTransSpace).setVisibility(isWord ? View.GONE : View.VISIBLE);
        if (findViewById(R.id.ibShowTrans) != null)
            findViewById(R.id.ibShowTrans).setVisibility(isWord ? View.GONE : View.VISIBLE);
        if (findViewById(R.id.ibShowTransSpace) != null)
            findViewById(R.id.ibShowTransSpace).setVisibility(!isWord ? View.VISIBLE : View.GONE);
	}
	
	protected void showTransButtons(boolean bVisible) {
		// Each view is optional except that both lookups tolerate absent ids, so either layout
		// works.
		View transButtons = findViewById(R.id.transButtons);
		if (transButtons != null)
			transButtons.setVisibility(bVisible ? View.VISIBLE : View.GONE);
		View temp = findViewById(R.id.ibSpeakTrans);
		if (temp != null)
			temp.setVisibility(bVisible ? View.VISIBLE : View.GONE);
		temp = findViewById(R.id.textResHeader);
		if (temp != null)
			temp.setVisibility(bVisible ? View.VISIBLE : View.GONE);		
	}
    
	@Override
	public IForvoConnector getForvoConnector() {
		// The connector must also implement this interface, or the cast throws ClassCastException.
		return (IForvoConnector)getConnector(); 
	}
	
    protected boolean isPhotoSupported() {
    	return ((PMTProjActivityBase)getActivity()).isPhotoSupported();
	}
    
    protected boolean isPhotoLangSupported(Slid l) {
    	return ((PMTProjActivityBase)getActivity()).isOcrLangSupported(l);
	}
    
    protected void updatePhoto(int idLang) {
    }
    
    
    protected void showPhotoActivity() {
    	((PMTProjActivityBase)getActivity()).showPhotoActivity();
	}
    
    protected abstract int getSourceViewBgColor();
		
    protected abstract int getTargetViewBgColor();
    
    protected void setEditText(String text) {
    	edText.setText(text);
    }
    
    protected abstract ImageButton getSwapButton(); 
	
	protected abstract Spinner getSpinnerInDir();
	
	protected abstract Spinner getSpinnerOutDir();
	
	protected abstract Spinner getSpinnerTopics();
	
	protected abstract ToolbarSpinnerAdapter CreateSrcSpinnerAdapter();
	
	protected abstract ToolbarSpinnerAdapter CreateTopicsSpinnerAdapter();
	
	protected abstract ToolbarSpinnerAdapter CreateTrgSpinnerAdapter();
	
	protected abstract void startTutorial();
    
	protected boolean isNeedWebViewScroll() {
		return true;
	}

	@Override
    public Pair<String,String> getAuthData() {
		return null;
	}
	
	
	@Override
    public void showLoginAndPasswordDialog(final String action) {
    }

	@Override
    public void showServerConnectionDialog(final String msg) {
    }
	
	@Override
    public void onChangeAuthData(String userName, String pass) {
    }

	@Override
	public void onChangedServiceData() {
	}
	
	protected boolean isDirAutoDetectSupported(){
		return ((PMTProjActivityBase) getActivity()).isDirAutoDetectSupported();
	}

	protected void showSpeechDlg() {
		SpeechDialog asd = new SpeechDialog();
		// Setting this fragment as the target routes the dialog's result to onActivityResult under
		// SPEECH_DLG_RESULT. The selected source spinner item's label is passed to the dialog.
		asd.setTargetFragment(TranslatorFragment.this, SPEECH_DLG_RESULT);
		asd.Initialize(getSourceLangID(), ((SpinnerData)spinnerInDir.getSelectedItem()).spinnerText, false);
		asd.setPrimaryColor(R.color.dialog_translator_0);
		asd.show(getFragmentManager(), "Speech");
	}
	
	public void showSpeechResultDlg(ArrayList<String> results) {
		try {
			PMTActivityHelper.showSpeechResultDlg(getActivity(), results, edText);
		} catch (Exception e) {
		}
	}

	@Override
	public void onTranslateResult(String text, String short_text, boolean is_word, boolean offline, boolean is_complete){
		// Partial results only update the gate; nothing is stored or shown until is_complete is
		// true.
		isCompleteTranslation = is_complete;
		if (!is_complete)
			return;
		if (text != null){
			HistoryElement hel = new HistoryElement();
			// The key is the trimmed edit text at the moment the result arrives.
			hel.key = edText.getEditableText().toString().trim();
			hel.translation = text;
			hel.short_translation = short_text;
			hel.url = getConnector().getBaseTrTextUrl();
			hel.template = getTplCode();
			// Both spinner positions and language ids are stored; showHistoryItem restores from
			// the ids.
			hel.src = spinnerInDir.getSelectedItemPosition();
			hel.trg = spinnerOutDir.getSelectedItemPosition();
			hel.srcId = getSourceLangID();
			hel.trgId = getTargetLangID();
			hel.word = is_word;
			hel.favorite = ((Favorites)Favorites.get()).isElementExists(getContext(), hel);
			hel.provider = getConnector().getTrProvider();
			hel.isOffline = offline;
			History.get().add(getContext(), hel, ((PMTProjActivityBase)getActivity()).getMaxHisoryItems());
			updateTranslation(hel);
					

			updateTranslateButtons(is_word);
			
			SharedPreferences pref = getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", 0);
			// Every completed translation increments PREF_FEEDBACK_COUNTER by one.
			int feedCounter = pref.getInt("PREF_FEEDBACK_COUNTER", 0) + 1;
			pref.edit().putInt("PREF_FEEDBACK_COUNTER", feedCounter).commit();
			setActiveCard(ActiveCard.Trg);
			// The buffer is reloaded after the add, so the new result is part of the next snapshot
			// and the cursor starts at 0.
			clearHistoryBuf();
			mIsWordTranslation = is_word;
			highlightSource(false);
			_curHistoryElement = null;
		}
	}
	
	protected boolean showHistoryItem(HistoryElement aElement, int position) {
		if (aElement == null)
			return false;
		final String key = aElement.key;
		final String templ = aElement.template;
		try {
			final int src = aElement.srcId;
			// A direction is usable only when the source has output languages and the target has
			// input languages. If either list is empty, an install dialog for that direction is
			// offered instead.
			ArrayList<Integer> lstOut = getConnector().getOutputLangs(src);
			final int trg = aElement.trgId;
		
			ArrayList<Integer> lstIn = getConnector().getInputLangs(trg);
			
			if (lstOut.size() == 0 || lstIn.size() == 0) {		
				PMTUtils.Direction dir = new PMTUtils.Direction(aElement.srcId, aElement.trgId);
				ContentActivity.showInstallDialog(getContext(), dir.getTitle(getResources()));
				return false;
			}
			isCompleteTranslation = true;
			hideKeyboard();
			setSourceText(key);			
			// Listeners stay detached while direction and template are restored, so the selection
			// handlers cannot overwrite the saved template or trigger a translation.
			setEnableSpinnersListener(false);
			getConnector().setActiveDirection(src, trg, false);
			helper.changeDirection(getConnector().getActiveDirection());
			helper.fillTeplateList(src, trg, templ, getTopicsSpinnerAdapter());
			getConnector().setActiveTpl(templ);
			setEnableSpinnersListener(true);
		
			updateTranslation(aElement);
			// -1 keeps the current cursor; swipes pass -1 after moving it themselves.
			if (position != -1)
				mHistoryPosition = position;
			
			getConnector().setTrTextUrl(aElement.url);
		
			setActiveCard(ActiveCard.Trg);
			showFAB(false);
			return true;			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
    }
	
	public boolean isOfflineEnabled() {
		// With no connector the offline view stays hidden.
		if (getConnector() == null)
			return false;
		return getConnector().isTranslateOffline();
	}
	
	public void updateOfflineMode() {
		View vOfflineMode = findViewById(R.id.viewOfflineSetting);
		if (vOfflineMode != null)
			vOfflineMode.setVisibility(isOfflineEnabled() ? View.VISIBLE : View.GONE);
	}
	
	protected void updateDirsAndTopics() {
		if (getConnector() == null)
			return;
		// Repeats the direction setup from onInitApp without touching buttons or listeners; it
		// returns early when no connector could be created.
		ArrayList<Integer> lstIn = getConnector().getInputLangs(0);
		if (isDirAutoDetectSupported())
			lstIn.add(0, Slid.Auto.Id());
		int srclang = PMTUtils.getLocaleLang();
		if (srclang != Slid.English.Id())
			srclang = Slid.English.Id();
		int selItemInputLang = helper.fillDirectionList(lstIn, spinnerInDir, loadInLangToPref(srclang), getSrcSpinnerAdapter());
		if (-1 != selItemInputLang) {
			int selItemOutLang = helper.fillDirectionList(getConnector().getOutputLangs(selItemInputLang), spinnerOutDir, loadOutLangToPref(-1), getTrgSpinnerAdapter());
			getConnector().setActiveDirection(selItemInputLang, selItemOutLang, false);
			updateTemplates(getSourceLangID(), getTargetLangID());
		}
	}
    	
	public void updateTemplates(int source, int target) {
		// The saved template, or the activity's default topic, is preferred. Whatever ends up
		// selected becomes active and is saved together with both languages.
		helper.fillTeplateList(source, target, loadTplPref(getDefaultTopic()), getTopicsSpinnerAdapter());
		String tpl = ((SpinnerData)spinnerTpl.getSelectedItem()).value;
		getConnector().setActiveTpl(tpl);
		saveTplPref(tpl);
		saveBothLangToPref(source, target);
	}

	private void setSourceText(String text) {
		// A null text is ignored and leaves the box unchanged.
		if (text == null)
			return;
		textSource = text.trim();
		// Brackets setText so the text watcher skips highlighting for this programmatic change.
		mBlockTextChanged = true;
		Log.d("TranslatorFragment", "setSourceText - 1");
		edText.setText(textSource);
		Log.d("TranslatorFragment", "setSourceText - 2");
		mBlockTextChanged = false;
	}
	
	@Override
    public String getSource() {
    	return textSource;
    }
    
    protected String getEditText() {
    	return edText.getText().toString();
    }
    
    @Override
    public Spinner getInDirCtrl() {
        return spinnerInDir;
    }

    @Override
    public Spinner getOutDirCtrl() { 
        return spinnerOutDir;
    }

    @Override
    public Spinner getTplCtrl() {
        return spinnerTpl;
    }

    private String getDefaultTopic() {
		return ((PMTProjActivityBase)getActivity()).getDefaultTopic();
    }
    
    private int loadInLangToPref(int def) {
		return prefsUser.getInt("PREF_IN_LANG", def);
	}
	
	private void saveInLangToPref(int idLang) {
		prefsUser.edit().putInt("PREF_IN_LANG", idLang).commit();
	}

	private int loadOutLangToPref(int def) {
        return prefsUser.getInt("PREF_OUT_LANG", def);
    }
    
    private void saveOutLangToPref(int idLang) {
		prefsUser.edit().putInt("PREF_OUT_LANG", idLang).commit();
	}
    
    private String loadTplPref(String def) {
    	return prefsUser.getString("PREF_TPL_2", def);
    }
    
    private void saveTplPref(String tpl) {
    	prefsUser.edit().putString("PREF_TPL_2", tpl).commit();
    }
    
    public void saveBothLangToPref(int inLang, int outLang) {
    	SharedPreferences.Editor editor = prefsUser.edit();
    	editor.putInt("PREF_IN_LANG", inLang);
    	editor.putInt("PREF_OUT_LANG", outLang);
    	// Keep the last chosen direction
		editor.commit();		
    }
    

    public int getSourceLangID() {
    	// Spinner item values hold language ids as decimal strings; an empty spinner gives -1.
    	if (spinnerInDir.getCount() > 0)
    		return Integer.parseInt(((SpinnerData)spinnerInDir.getSelectedItem()).value);
    	return -1;
    } 

    public int getTargetLangID() {
		if (spinnerOutDir.getCount() > 0)
        	return Integer.parseInt(((SpinnerData)spinnerOutDir.getSelectedItem()).value);
		return -1;
    }
    
    @Override
    public void setRTLGravity(boolean enabled) {
    	edText.setGravity(enabled ? Gravity.RIGHT : Gravity.LEFT);
    }

    @Override
    public void showAlert(String msg) {
        PMTActivityHelper.showAlert(getContext(), msg, false);
    }
    
  	@Override
  	public void showPhraseBookItem(final int phraseId, final String srcDir, final String trgDir) {
      	if (!PhraseBookHelper.hasInstalledPhraseBook(getContext(), srcDir, trgDir))
      		return;
      	
  		runOnUiThread(new Runnable() {			
  			@Override
  			public void run() {
  				Intent intent = new Intent();
  	            intent.putExtra("phraseId", phraseId);
  	            intent.putExtra("pmt_source", srcDir);
  	            intent.putExtra("pmt_target", trgDir);
  	            onDrawerMenuItemClick(DRAWER_MENU_CMD.PHRASEBOOK, intent);
  			}
  		});  	
  	}
    
	@Override
	public Object getOfflineDictionarySync() {
		return PMTApplication.getOfflineDictionarySync();
	}
	
	@Override
	public boolean isOfflineDictionaryAllowed() {
		return true;
	}

	@Override
	public IOfflineDictionary getOfflineDictionary() {
		// Without a subscription no dictionary is returned.
		if (!PromtPassportUtils.isSubscribed(getContext()))
			return null;
		return PMTApplication.getOfflineDictionary();
	}

	@Override
	public boolean isOfflineDictionaryExists(int aSourceLang, int aTargetLang) {
		return OfflineDictionaryController.checkDictByDir(getContext(), aSourceLang, aTargetLang);
	}
	
	@Override
	public boolean isOfflineDictionaryEnabled() {
		if (!PromtPassportUtils.isSubscribed(getContext()))
			return false;
		SharedPreferences pref = getContext().getSharedPreferences("PMT_FREE_SHARED_PREF_NAME",0);
		// Enabled unless PREF_OFFLINE_TRANS is "1" (the default) and the network is connected.
		// With "1" it turns on when offline; any other value keeps it on while subscribed.
		return !(pref.getString("PREF_OFFLINE_TRANS", "1").equalsIgnoreCase("1") && PMTNetUtils.isNetworkConnected(getContext()));
	}
	
	@Override
	public boolean isOfflineDictionaryInstalled() {
		try {
			IOfflineDictionaryInstallation di = PMTApplication.getOfflineDictionaryInstallation(); 
			// Returns false only when an installation object exists and reports itself empty, or
			// when the lookup throws.
			return !(di != null && di.isEmpty());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void showOfflineDictionarySettings() {
		ContentActivity.start(getContext(), getSourceLangID(), getTargetLangID());
	}
	
	@Override
	public PromtTTS getTTS(Activity aActivity, TextToSpeech.OnInitListener aOnInitListener) {
		return ((PMTProjActivityBase)aActivity).getTTs(aOnInitListener);
	}
	
	@Override
	public void alertEconomyTrafficDialogTwo(Context context,int i,Runnable runnable)
	{
		((PMTProjActivityBase) getActivity()).alertEconomyTrafficDialogTwo(context, i, runnable);
	}
	
	@Override
	public SharedPreferences getPerferences() {
		return prefsUser;
	}
	
	/**
	 * Starts false, so onTranslateClickHandler does nothing until a text edit or a caller opens
	 * the gate.
	 */
	private boolean isCompleteTranslation = false;
	
}
