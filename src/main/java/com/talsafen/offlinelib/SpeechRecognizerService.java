/*
 * Runs continuous speech recognition in a bound Android service by wrapping the platform
 * SpeechRecognizer. Clients bind, get the instance through SRBinder, and call startRecognize with
 * a language and a listener. Start, cancel and stop requests are posted through a Messenger to
 * IncomingHandler, which drives the recognizer. The inner listener forwards callbacks to the
 * client and, after results or recoverable errors, posts a new start so listening resumes until
 * stopRecognize. A five-second no-speech timer rebuilds and restarts the recognizer, and the flags
 * mIsListening, mIsCountDownOn and mIsStreamSolo track the recognizer, timer and audio solo state.
 */
package com.talsafen.offlinelib;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.UUID;

public class SpeechRecognizerService extends Service {
	protected static final String TAG = "SpeechDialog";
	protected SpeechRecognizer mSpeechRecognizer;
	protected Intent mSpeechRecognizerIntent;
	/**
	 * Every recognizer command goes through this Messenger, including those sent from recognizer
	 * callbacks, so commands run one at a time in the order they were posted.
	 */
	protected final Messenger mServerMessenger = new Messenger(new IncomingHandler(this));

	protected boolean mIsListening;
	protected volatile boolean mIsCountDownOn;
	/**
	 * True while STREAM_VOICE_CALL is soloed, so it is unsoloed exactly once on cancel, stop or
	 * destroy.
	 */
	private boolean mIsStreamSolo;

	static final int MSG_RECOGNIZER_START_LISTENING = 1;
	static final int MSG_RECOGNIZER_CANCEL = 2;
	static final int MSG_RECOGNIZER_STOP = 3;
	static final int MSG_RECOGNIZER_ERROR = 4;

	protected AudioManager mAudioManager;
	
	private IBinder myBinder = new SRBinder();
	
	RecognitionListener _listener;
	
	/**
	 * The first start after creation skips soloing the voice call stream; later restarts solo it.
	 */
	boolean _firstStart = true;
	
	String langId;

        /**
         * Set by stopRecognize and never cleared here; once true, startRecognize and every
         * automatic restart do nothing.
         */
        boolean mStopped = false; 

	public class SRBinder extends Binder {
		SpeechRecognizerService getService(){
			return SpeechRecognizerService.this;
		}
	}
	
	/**
	 * Reads a boolean flag from the app's manifest meta-data. Any exception, including a missing
	 * meta-data bundle, yields false.
	 */
	public static boolean isOfflineSpeechRecognizer(Context c){
		try{
			ApplicationInfo ai = c.getPackageManager().getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA);
			return ai.metaData.getBoolean("com_talsafen_offline_offline_speech_recognizer", false);
		}catch (Exception e){
			return false;
		}
	}

	protected class SpeechRecognitionListener implements RecognitionListener{
		private boolean _isOffline = false;
		private String _id = "";
		
		/**
		 * Blocks a second onResults delivery until the next onBeginningOfSpeech resets it; it is
		 * only set when a client listener exists.
		 */
		private boolean _isResultSended = false;
		
		public SpeechRecognitionListener(boolean isOffline){
			_isOffline = isOffline;
			_id = UUID.randomUUID().toString();
		}
		@Override
		public void onBeginningOfSpeech() {
			// Speech has started, so the no-speech timer must not fire and rebuild the recognizer.
			if (mIsCountDownOn) {
	            mIsCountDownOn = false;
	            mNoSpeechCountDown.cancel();
	        }
			_isResultSended = false;
			if (_listener != null)
				_listener.onBeginningOfSpeech();
		}

		@Override
		public void onBufferReceived(byte[] buffer) {
			// nothing
		}

		@Override
		public void onEndOfSpeech() {
			Log.d(TAG, "onEndOfSpeech");
			if (_listener != null)
				_listener.onEndOfSpeech();
		}

	    @Override
	    public void onError(int errorCode) {	    		    	
	        if (mIsCountDownOn) {
	            mIsCountDownOn = false;
	            mNoSpeechCountDown.cancel();
	        }
	        mIsListening = false;
			// An offline setup that reports a server or client error stops here: the error reaches
			// the client and no restart is queued. Any other code, for example ERROR_NO_MATCH or
			// ERROR_SPEECH_TIMEOUT, restarts listening silently without notifying the client.
			if (_isOffline && (errorCode == SpeechRecognizer.ERROR_SERVER	|| errorCode == SpeechRecognizer.ERROR_CLIENT)) {
	            Message message = Message.obtain(null, MSG_RECOGNIZER_ERROR);
	            Bundle b = new Bundle();		            
	            b.putInt("CODE", errorCode);
	            message.setData(b);
	            try {
					mServerMessenger.send(message);
				} catch (RemoteException e) {				
				}
	            if (_listener != null)
	            	_listener.onError(errorCode);
	        }else {
	            Message message = Message.obtain(null, MSG_RECOGNIZER_START_LISTENING);
	            try {
					if (!mStopped)
						mServerMessenger.send(message);
				} catch (RemoteException e) {				
				}
	        }		
	    }

		@Override
		public void onEvent(int eventType, Bundle params) {
			// nothing
		}

		@Override
		public void onPartialResults(Bundle partialResults) {
			if (_listener != null)
				_listener.onPartialResults(partialResults);
		}

	    @Override
	    public void onReadyForSpeech(Bundle params) {
			// Every ready event restarts the five-second window in which speech must begin.
			startCountDownTimer();
	    	Log.d(TAG, "onReadyForSpeech");
			if (_listener != null)
				_listener.onReadyForSpeech(params);
	    }

		@Override
		public void onResults(Bundle results) {
			if (_isResultSended)
				return;
			
			if (_listener != null){					
				_listener.onResults(results);
				_isResultSended = true;
			}
			
			// Cancel is queued before start, so the recognizer is reset and mIsListening is
			// cleared before the start message checks it; otherwise the restart would be skipped.
			try {
				mServerMessenger.send(Message.obtain(null, MSG_RECOGNIZER_CANCEL));
			} catch (RemoteException e) {}
			
				try {
					if (!mStopped)
						mServerMessenger.send(Message.obtain(null, MSG_RECOGNIZER_START_LISTENING));
				} catch (RemoteException e) {				
				}
		}

		@Override
		public void onRmsChanged(float rmsdB) {
			//nothing
		}

	}

    protected final class IncomingHandler extends Handler {
    	private WeakReference<SpeechRecognizerService> target;
    	
    	IncomingHandler(SpeechRecognizerService target) {
            this.target = new WeakReference<SpeechRecognizerService>(target);
        }


        @SuppressLint("NewApi") @Override
        public void handleMessage(Message msg)
        {
            SpeechRecognizerService service = target.get();

            switch (msg.what)
            {
            case MSG_RECOGNIZER_START_LISTENING:

            	// From the second start onward, on API 16 and above, the voice call stream is
            	// soloed once and stays soloed until a cancel or stop message clears it.
            	if (!service._firstStart && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    if (!service.mIsStreamSolo) {
                        service.mAudioManager.setStreamSolo(AudioManager.STREAM_VOICE_CALL, true);
                        service.mIsStreamSolo = true;
                    }
                }
            	// Prevents calling startListening on a session that is already running when
            	// several start messages are queued.
            	if (!service.mIsListening)
            	{
            		service.mSpeechRecognizer.startListening(service.mSpeechRecognizerIntent);
            		service.mIsListening = true;
            		Log.d(TAG, "message start listening"); //$NON-NLS-1$
            	}
            	
				service._firstStart = false;
                break;

            case MSG_RECOGNIZER_CANCEL:
                if (service.mIsStreamSolo) {
                    service.mAudioManager.setStreamSolo(AudioManager.STREAM_VOICE_CALL, false);
                    service.mIsStreamSolo = false;
                }
                if (service.mSpeechRecognizer != null)
                	service.mSpeechRecognizer.cancel();
                service.mIsListening = false;
                Log.d(TAG, "message canceled recognizer"); //$NON-NLS-1$
                break;
            case MSG_RECOGNIZER_STOP:
                // Unlike cancel, stopListening lets the recognizer finish with the speech captured
                // so far.
                service.mSpeechRecognizer.stopListening();
                if (service.mIsStreamSolo) {
                    service.mAudioManager.setStreamSolo(AudioManager.STREAM_VOICE_CALL, false);
                    service.mIsStreamSolo = false;
                }
                service.mIsListening = false;
                Log.d(TAG, "message stopped recognizer"); //$NON-NLS-1$
                break;
            case MSG_RECOGNIZER_ERROR:
            	Log.d(TAG, "message error recognizer"); //$NON-NLS-1$
            	break;
            }
        }
    } 

	
	/**
	 * One-shot five-second timer; because the interval equals the duration, onTick does no useful
	 * work.
	 */
	protected CountDownTimer mNoSpeechCountDown = new CountDownTimer(5000, 5000) {

	    @Override
	    public void onTick(long millisUntilFinished) {
	    	// nothing
	    }

	    @Override
	    public void onFinish() {
	    	Log.d(TAG, "mNoSpeechCountDown - onFinish");
            mIsCountDownOn = false;
            //restart
            createSpeechRecognizer();
            mIsListening = false;
            startRecognize(langId, _listener);
	    }
	};	
	
	protected void createSpeechRecognizer() {
		// Destroys any previous recognizer first, so only one instance is live. The new intent
		// starts without EXTRA_LANGUAGE until startRecognize adds it.
		destroySpeechRecognizer();
		
		Log.d(TAG, "createSpeechRecognizer"); //$NON-NLS-1$
		
		mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
		mSpeechRecognizer.setRecognitionListener(new SpeechRecognitionListener(SpeechRecognizerService.isOfflineSpeechRecognizer(this)));
		mSpeechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);		
		
		// offline speech recognizer 
		mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		// The offline preference extra is added only when the manifest flag is set, matching the
		// flag given to the listener.
		if (SpeechRecognizerService.isOfflineSpeechRecognizer(this))
		{
			mSpeechRecognizerIntent.putExtra("android.speech.extra.PREFER_OFFLINE", true); //$NON-NLS-1$
		}
		// Requests one result, partial results while speaking, and a 15000 ms silence before input
		// is treated as possibly complete.
		mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
		.putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 15000);
		mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
	}
	
	protected void destroySpeechRecognizer() {
		if (mSpeechRecognizer != null) {
			Log.d(TAG, "destroySpeechRecognizer"); //$NON-NLS-1$
			mSpeechRecognizer.destroy();
			mSpeechRecognizer = null;
		}		
	}

	@Override
    public IBinder onBind(Intent intent) {
        return myBinder;
    }
	
    @Override
    public void onCreate(){
        super.onCreate();

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		createSpeechRecognizer();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the timer, the audio solo and the recognizer so nothing fires or stays soloed
        // after the service ends.
        if (mIsCountDownOn) {
            mNoSpeechCountDown.cancel();
        }
        if (mIsStreamSolo) {
            mAudioManager.setStreamSolo(AudioManager.STREAM_VOICE_CALL, false);
            mIsStreamSolo = false;
        }
		destroySpeechRecognizer();
    }
    
    public void setListener(RecognitionListener listener){
    	_listener = listener;
    }
    
    /**
     * Below API 16 no timer runs, so the no-speech restart never happens. Restarting cancels a
     * running countdown first, so only one countdown is ever pending.
     */
    @SuppressLint("NewApi") protected void startCountDownTimer(){
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
	    	Log.d(TAG, "startCountDownTimer"); //$NON-NLS-1$
	        if (mIsCountDownOn) {
	        	mNoSpeechCountDown.cancel();
	        }
	        mIsCountDownOn = true;
	        mNoSpeechCountDown.start();
    	}
    }
    
	/**
	 * Stores the language and listener for later automatic restarts, then queues a start. Does
	 * nothing after stopRecognize.
	 */
	public void startRecognize(String langId, RecognitionListener listener){
        if (!mStopped){
	        this.langId = langId;
	        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, langId); 
	        
	        _listener = listener;    
			
			try {
				mServerMessenger.send(Message.obtain(null, SpeechRecognizerService.MSG_RECOGNIZER_START_LISTENING));
			} catch (Exception e) {		
			            	}
        }
	}
	
	/**
	 * Does not set mStopped, so later startRecognize calls and automatic restarts still work.
	 */
	public void cancelRecognize(){
		try {
			mServerMessenger.send(Message.obtain(null, SpeechRecognizerService.MSG_RECOGNIZER_CANCEL));
		} catch (Exception e) {			
		}
	}
	
	public void stopRecognize(){
    // The timer is cancelled before the stop message so it cannot fire and restart a recognizer
    // that is being stopped.
    if (mIsCountDownOn) {
        mIsCountDownOn = false;
        mNoSpeechCountDown.cancel();
    }

        mStopped = true;
		try {
			mServerMessenger.send(Message.obtain(null, SpeechRecognizerService.MSG_RECOGNIZER_STOP));
		} catch (Exception e) {
		}
	}
}
