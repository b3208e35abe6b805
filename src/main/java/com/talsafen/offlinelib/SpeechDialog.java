/*
 * Records speech in the language set through Initialize() and returns the recognized text to the
 * target fragment. When shown, the dialog binds SpeechRecognizerService, which recognizes into the
 * shared RecognitionListener. Tapping the mic or the not-found label switches to a local
 * SpeechRecognizer that feeds the same listener. Final results accumulate in sbRecText and the
 * latest partial result in sbRecText_Partial. OK stops recognition and waits for a final result or
 * a timeout; getSpeechResults then unbinds the service, joins the text and delivers it through
 * onActivityResult before the dialog is dismissed.
 */
package com.talsafen.offlinelib;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.talsafen.promtservicelib.Slid;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class SpeechDialog extends androidx.fragment.app.DialogFragment
{
	/**
	 * Passed to Slid.FromId to get the recognition locale, and returned under RESULT_LANG.
	 */
	protected int langId = 0;
	String langName = "";

	/**
	 * Ends any service session so no more callbacks arrive, then joins the final text with the
	 * pending partial. For example, sbRecText "hello" and partial "wor" give "hello wor". It puts
	 * that text and langId into an Intent, hands it to runable and runs it. The fragment must
	 * still be attached, since getActivity() is dereferenced.
	 */
	protected void getSpeechResults(final SpeechResultRunable runable) {
		Log.d(TAG, "Speech - get results");
		if(_svc!= null) {
			_svc.setListener(null);
			_svc.cancelRecognize();
			Activity a = getActivity();
			a.unbindService(_connection);
			a.stopService(new Intent(a, SpeechRecognizerService.class));
			Log.d(TAG, "Speech - get results - stop service");
			_svc = null;
			isBound = false;
		}
		

		Log.d(TAG, "Speech - get results 1");
		StringBuilder res = new StringBuilder(sbRecText);
		if (sbRecText_Partial != null) {
			if (res.length() > 0)
				res.append(" ");
			res.append(sbRecText_Partial);
		}

		Intent result = new Intent();
		result.putExtra(RESULT_TEXT, res.toString());
		result.putExtra(RESULT_LANG, langId);

		runable.setResult(result);
		Log.d(TAG, "Speech - get results 2");

		runable.run();
	}
	
	/**
	 * Returns true below Android M or when RECORD_AUDIO is already granted. Otherwise it requests
	 * the permission with the given request code and returns false, so the caller must wait for
	 * the permission result.
	 */
	public static boolean checkDynamicPermissions(Fragment thisFragment, int RC_PERMISSIONS_FROM_SPEECH_RC) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// we are on Marshmallow or later
	    	   boolean granted = (ContextCompat.checkSelfPermission( thisFragment.getActivity(), android.Manifest.permission.RECORD_AUDIO ) == PackageManager.PERMISSION_GRANTED);
	    	   if(!granted) {
	    		   boolean shouldGive = androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(thisFragment.getActivity(), android.Manifest.permission.RECORD_AUDIO);
	    		   if(shouldGive) {
	    			   thisFragment.requestPermissions( new String[]{android.Manifest.permission.RECORD_AUDIO}, RC_PERMISSIONS_FROM_SPEECH_RC);
	    		   } else {
	    			   thisFragment.requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, RC_PERMISSIONS_FROM_SPEECH_RC);
	    		   }
	    		   return false;
	    	   } else
	    		   return true;
	       }
		return true;
	}
	
	public static void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}

	
	/**
	 * getSpeechResults stores the result Intent with setResult before calling run(), so run() can
	 * read it through getResult().
	 */
	public abstract class SpeechResultRunable implements Runnable {
		Intent _result;
		
		public Intent getResult() {
			return _result;
		}
		
		public void setResult(Intent result) {
			_result = result;
		}
		
	}
	
	/**
	 * Tints the mic background by multiplying it with the primary colour or the disabled colour;
	 * both are resource ids resolved through the context. Returns early once detached or without a
	 * context, since recognizer callbacks can arrive after that.
	 */
	protected void enableMic(boolean enable) {
		if(isDetached())
			return;
		if(getContext() == null)
			return;
		
		ImageView micView = (ImageView) root.findViewById(R.id.mic);
		
		int color = enable?iPrimaryColor:R.color.speech_disabled;
		PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(getContext().getResources().getColor(color), PorterDuff.Mode.MULTIPLY); 
		micView.getBackground().setColorFilter(porterDuffColorFilter);
	}
	
	/**
	 * Asks the service and any local SpeechRecognizer to stop listening; for SpeechRecognizer,
	 * stopListening still lets onResults deliver what was heard.
	 */
	protected void stopRecognizer() {
		Log.d(TAG, "stopRecognizer");
		if(_svc != null) {
			_svc.stopRecognize();
		}
		if(_speechRecognizer != null) {
			_speechRecognizer.stopListening();
		}
	}
	
	/**
	 * Drops the service session, recreates the local recognizer and starts it listening. Then it
	 * clears the collected and shown text.
	 */
	protected void restartRecognizer() {
		cancelRecognizer();
		createRecognizer();
		_speechRecognizer.startListening(getRecIntent());
		sbRecText = new StringBuilder();
		sbRecText_Partial = null;
		setText("");
	}
	
	/**
	 * Local recognizer, created only by createRecognizer and released in onDestroy.
	 */
	private SpeechRecognizer _speechRecognizer;
	protected StringBuilder sbRecText;
	/**
	 * Latest partial result not yet confirmed by onResults; null when none is pending.
	 */
	StringBuilder sbRecText_Partial;
	
	/**
	 * Acts only while bound: cancels the service's recognition, then unbinds and stops the
	 * service. The local SpeechRecognizer is left running.
	 */
	protected void cancelRecognizer() {
		if(isBound) {
			if(_svc != null)
				_svc.cancelRecognize();

			Activity a = getActivity();

			a.unbindService(_connection);
			a.stopService(new Intent(a, SpeechRecognizerService.class));
	    	_svc = null;
	    	isBound = false;
		}
	}
	
	/**
	 * Runs the OK-button waiter only after OK was pressed; before that, a final result just
	 * updates the text.
	 */
	private void onSpeechResults() {
		if(mSpeechResultsWaiter != null) 
			mSpeechResultsWaiter.run();
	}
	
	/**
	 * Ends any service session and destroys the old local recognizer first, so only one recognizer
	 * feeds _recListener.
	 */
	protected void createRecognizer() {
		
		sbRecText = new StringBuilder();
		
		cancelRecognizer();
		
		if(_speechRecognizer != null)
			_speechRecognizer.destroy();
		_speechRecognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
		_speechRecognizer.setRecognitionListener(_recListener);
		setNotFoundMsg(false);

	}
	
	/**
	 * Colour resource id, not an ARGB value; every use resolves it with getColor.
	 */
	int iPrimaryColor = R.color.speech_primary;
	
	public void setPrimaryColor(int color) {
		iPrimaryColor = color;
	}
	
	private void setNotFoundMsg(boolean flg) {
    }
	

    /**
     * Shared by the service session and the local recognizer. Its callbacks drive the mic tint,
     * the shown text and the two text buffers.
     */
    private RecognitionListener _recListener = new RecognitionListener() {
	        @Override
	        public void onBufferReceived(byte[] buffer) {}
	    
	        @Override
	        public void onReadyForSpeech(Bundle params) {
	        	inSpeech = true;
	        	enableMic(true);
	        }
	    
	        @Override
	        public void onPartialResults(Bundle partialResults) {
	            // extract the most likely text from the partial recognition results:
	            ArrayList<String> results = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
	            if (results != null && results.size() > 0) {
	                String partialResultText = results.get(0);
	                Log.d(TAG, "RecognitionListener - onPartialResults: " + partialResultText);
	                if(!partialResultText.isEmpty()) {
	                	root.findViewById(R.id.speak).setVisibility(View.GONE);
	                }
	                // Shows committed text plus the partial one, e.g. "hello" and "wor" as "hello
	                // wor". The partial is kept so getSpeechResults can include it if no final
	                // result comes.
	                setText(sbRecText.toString() + " " + partialResultText);
	                sbRecText_Partial = new StringBuilder(partialResultText);
	            } else
	            	Log.d(TAG, "RecognitionListener - onPartialResults");
	        }
	    
	        @Override
	        public void onEvent(int eventType, Bundle params) {}

	        @Override
	        public void onBeginningOfSpeech() {
	        	
	        }

        // True from onReadyForSpeech until onEndOfSpeech; onError reads it.
        private boolean inSpeech = false;

	        @Override
	        public void onRmsChanged(float rmsdB) {}
	
	        @Override
	        public void onEndOfSpeech() {

	        	enableMic(false);
	        	inSpeech = false;
	        }
	
	        @Override
	        public void onError(int error) {
	        	// 7 is SpeechRecognizer.ERROR_NO_MATCH. For it the mic tint is kept; every other
	        	// error shows the mic disabled.
	        	if(error != 7) {
		   	    	enableMic(false);
	        	}
	        	
	        	if(!inSpeech && error == 7) { // not found
	        		setNotFoundMsg(true);
	        	}
	        }

	        @Override
	        public void onResults(Bundle results)
	        {
	            // A final result supersedes the pending partial, so the partial is dropped.
	            sbRecText_Partial = null;
            	ArrayList arr = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            	if(arr != null && arr.size() > 0) {
            		Log.d(TAG, "RecognitionListener - onResults: " + (String)arr.get(0));
            		if(!((String)arr.get(0)).isEmpty())
            		{
		            	// Final results are joined with one space, e.g. "hello" then "world" gives
		            	// "hello world". Empty results add nothing.
		            	if(sbRecText.length() > 0) {
		            		sbRecText.append(" ");
		            	}
		            	
		            	sbRecText.append((String) arr.get(0));

		            	root.findViewById(R.id.speak).setVisibility(View.GONE);

		            	setText(sbRecText.toString());
            		}
            	} else {
            		Log.d(TAG, "RecognitionListener - onResults");
            	}
	        	if(sbRecText.length() == 0) 
	        		setNotFoundMsg(true);
	        	
	        	// Completes a waiting OK flow at once, instead of after the timeout.
	        	onSpeechResults();
	        }
	    };

	private void setText(final String text) {
		((TextView)root.findViewById(R.id.text)).setText(text);
	}

	/**
	 * Set when OK is pressed and run by onResults or by the timeout Timer; its body executes only
	 * once.
	 */
	Runnable mSpeechResultsWaiter = null; 
	
	/**
	 * Builds the request for the local recognizer: free-form model, one result and partial results
	 * on. It also asks for 5000 ms of silence before completion and a minimum length of 600000 ms
	 * (10 minutes), with langName as the prompt. The language extra is added only when Slid yields
	 * a locale.
	 */
	private Intent getRecIntent()
	{
		Slid slid = Slid.FromId(langId);
		Locale langLocale = slid.Locale();
        Intent intent = new Intent().setAction(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        		.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
		        .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
		        .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
		        	.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 5000)
		        	.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 600000)
		        .putExtra(RecognizerIntent.EXTRA_PROMPT, langName);
		if(langLocale != null) 
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, langLocale.toString()); 
		
		return intent;
	} 
	
	View root;
	
	boolean needLocalize = false;
	
	/**
	 * Looks up a string resource by name. With needLocalize it first tries name_language, e.g.
	 * "speech_ok" with language "fr" gives "speech_ok_fr". A missing id makes getString throw, so
	 * res stays empty and the plain name is tried next. Returns "" if neither exists.
	 */
	private String loadStringForLocale (Locale locale, String resourceName) {
		
		String name = getActivity().getPackageName();
		
		String res = "";
		if(needLocalize)
		try
		{
		 	int resId = getResources().getIdentifier(String.format("%s_%s", resourceName, locale.getLanguage().toString()), "string", name); 
		    res =  getResources().getString(resId);
		}
		catch(Exception e) {
			res = "";
		}
		
		if(res.isEmpty())
	    try
	    {
	    	int resId = getResources().getIdentifier(resourceName, "string", name); 
		    res =  getResources().getString(resId);
	    }
		catch(Exception e) {
		}
		
		return res;
	}
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());

		root = getActivity().getLayoutInflater().inflate(R.layout.dialog_speech, null);

		builder.setView(root);

		builder.setCancelable(false);
		// No listener here: onShow replaces the button's click handler, so pressing OK does not
		// dismiss the dialog before results are delivered.
		builder.setPositiveButton(loadStringForLocale(Slid.FromId(langId).Locale(), "speech_ok"), null);
		
		builder.setNegativeButton(loadStringForLocale(Slid.FromId(langId).Locale(), "speech_cancel"), new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Unbinds the service before cancelling so recognition stops with the dialog.
				cancelRecognizer();
				getDialog().cancel();
			}
		});

		TextView title = (TextView)root.findViewById(R.id.title);
		// Capitalises the first letter in the target language's locale, e.g. "english" becomes
		// "English". An empty langName is left as it is.
		if(!langName.isEmpty())
			langName = langName.substring(0, 1).toUpperCase(Slid.FromId(langId).Locale()) + langName.substring(1);
		title.setText(langName);
		title.setTextColor(getContext().getResources().getColor(iPrimaryColor));

		TextView red_not_found = (TextView)root.findViewById(R.id.not_found);
		red_not_found.setTextColor(getContext().getResources().getColor(iPrimaryColor));
		red_not_found.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				restartRecognizer();
			}
		});

		((TextView)root.findViewById(R.id.speak)).setText(loadStringForLocale(Slid.FromId(langId).Locale(), "speech_speak"));
		if(needLocalize)
			((TextView)root.findViewById(R.id.noisy_place)).setText(loadStringForLocale(Slid.FromId(langId).Locale(), "speech_noisy_place"));
		
		// The stored noisy-place flag is shown in the checkbox and written back. The listener
		// keeps it current, and the OK handler reads it to choose its wait.
		final SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);
		
		CheckBox noisy_place = (CheckBox)root.findViewById(R.id.is_noisy_place);		
		noisy_place.setChecked(pref.getBoolean("NOISY_PLACE", false));
		pref.edit().putBoolean("NOISY_PLACE", noisy_place.isChecked()).commit();
		
		noisy_place.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				pref.edit().putBoolean("NOISY_PLACE", isChecked).commit();
			}
		});

		ImageView mic = (ImageView) root.findViewById(R.id.mic);
		mic.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				restartRecognizer();
			}
		});
		
		enableMic(false);
		
		final Dialog dlg = builder.create();
		
		dlg.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// Binding starts only once the dialog is visible.
				SpeechDialog.this.onShow(root);
				
				Button okButton = ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
				okButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Stop rather than cancel, so a final result can still arrive and be
						// appended.
						stopRecognizer();

						dlg.findViewById(R.id.progress).setVisibility(View.VISIBLE);
						dlg.findViewById(R.id.speak).setVisibility(View.GONE);
						enableMic(false);

						SharedPreferences sh = getContext().getSharedPreferences("PMT_FREE_SHARED_PREF_NAME",
								Context.MODE_PRIVATE);
						// Wait for the final result: 3000 ms in a noisy place, otherwise 100 ms.
						int timeoutWaitingResults = (sh.getBoolean("NOISY_PLACE", false)) ? 3000 : 100;

						final Timer timer = new Timer();
						timer.schedule(new TimerTask() {
							@Override
							public void run() {
								// Fires on the Timer's thread; the waiter moves to the UI thread
								// itself.
								mSpeechResultsWaiter.run();
								timer.cancel();
							}
						}, timeoutWaitingResults);

						mSpeechResultsWaiter = new Runnable() {
							// Guards against a second run when both onResults and the timeout
							// fire.
							private boolean done = false;

							@Override
							public synchronized void run() {
								if(done)
									return;
								done = true;
								timer.cancel();

								// Skips delivery if the fragment has left its activity meanwhile.
								if(getActivity() == null)
									return;
								if(isDetached())
									return;
								
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {

										getSpeechResults(new SpeechResultRunable() {
											@Override
											public void run() {
												// Reports RESULT_OK with the Intent to the target
												// fragment under its request code, then closes the
												// dialog.
												getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, getResult());
												dlg.dismiss();
											}
										});
									}
								});
							}
						};
					}
				});
			}
		});
        return dlg;
    }

	/**
	 * Binds with auto-create; recognition starts in onServiceConnected. isBound is set at once, so
	 * a cancel before the connection arrives still unbinds.
	 */
	protected void onShow(View root) {
		Intent service = new Intent(getContext(), SpeechRecognizerService.class);
		Activity a = getActivity();
		a.bindService(service, _connection, Context.BIND_AUTO_CREATE);
		isBound = true;
	}

	boolean isBound = false;

	SpeechRecognizerService _svc;
	ServiceConnection _connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName serviceComponentName, IBinder serviceBinder) {
			// The service recognizes into the same _recListener using the locale's string form;
			// sbRecText is reset so the session starts empty.
			SpeechRecognizerService.SRBinder binder = (SpeechRecognizerService.SRBinder) serviceBinder;
			_svc = binder.getService();
			isBound = true;
			sbRecText = new StringBuilder("");
			Locale langLocale = Slid.FromId(langId).Locale();
			_svc.startRecognize(langLocale.toString(), _recListener);
		}

		// References are dropped, so cancelRecognizer and getSpeechResults skip the unbind.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			_svc = null;
			isBound = false;
		}
	};

    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Releases only the local recognizer; the service binding is ended by cancelRecognizer or
	 * getSpeechResults.
	 */
	@Override
	public void onDestroy() {
		if(_speechRecognizer != null) {
			_speechRecognizer.destroy();
			_speechRecognizer = null;
		}
		super.onDestroy();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		cancelRecognizer();
		this.getDialog().cancel();
	}

    /** Tag string for our debug logs */
    private static final String TAG = SpeechDialog.class.getCanonicalName();
   
    public static final String RESULT_TEXT = SpeechDialog.class.getName() + ".RESULT_TEXT";
    public static final String RESULT_LANG = SpeechDialog.class.getName() + ".RESULT_LANG";
   
    
    /**
     * Must be called before the dialog is created, since onCreateDialog reads langId and langName;
     * this overload turns on localized strings.
     */
    public void Initialize(int nId, String Name) {
    	Initialize(nId, Name, true);
    }
    
    public void Initialize(int nId, String Name, boolean b_needLocalize) {
    	langId = nId;
    	langName = Name;
    	needLocalize = b_needLocalize;
    }
   
}
