/*
 * Wraps one shared PromtTTS engine in static methods. init gets the engine from the activity
 * callback, and its onInit hooks up the completion listeners and marks init as done. speakText and
 * speakStop do nothing, and isLangAvailable returns false, until an engine exists. Finished
 * utterances go to the Handler last given to speakText, as a Message whose obj is the utterance
 * id. destroy shuts the engine down and clears the language cache, so the next init starts fresh.
 */
package com.talsafen.promtservicelib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.widget.Toast;

import com.talsafen.tts.PromtTTS;

import java.util.HashMap;
import java.util.Locale;

public class TTSEngine {
	private static final String LOG_TAG = "TTSEngine";
	private static Handler handlerSpeak;
	/**
	 * Holds availability per language string; it is written only after init completes and is
	 * cleared by destroy.
	 */
	private static HashMap<String, Boolean> listLangsAvailable;
	private static PromtTTS mTTSEngine;
	private static Object _lock = new Object();
	private static boolean mInitComplete = false;

	public static void destroy() {
		log("destroy()");
		if (mTTSEngine != null) {
			mTTSEngine.shutdown();
		}
		listLangsAvailable = null;
		handlerSpeak = null;
		mTTSEngine = null;
		mInitComplete = false;
	}

	public static void init(final IPromtActivityHelperCallback parent) {
		init(parent, null);
	}

	/**
	 * Holds _lock so that two inits cannot interleave, and shuts down any earlier engine first. A
	 * null activity returns with no engine, and a finishing activity is torn down instead of
	 * getting one. If getTTS or the setup in onInit throws, the engine is destroyed and the
	 * listener receives ERROR.
	 */
	public static void init(final IPromtActivityHelperCallback parent, final TextToSpeech.OnInitListener listener) {
		synchronized (_lock) {
			log("init()");
			if (mTTSEngine!=null) {
				try {destroy();} catch (Exception e){}
			}
			Activity act = parent.getActivity();
			if (act == null)
				return;
			if (act.isFinishing())
				destroy();
			else {
				try {
					mTTSEngine = parent.getTTS(act, new TextToSpeech.OnInitListener() {

						@Override
						@SuppressLint("NewApi")
						public void onInit(int status) {
							log("onInit(" + status + ")");
							try {
								// This is set even when status is a failure. The listener is told
								// the status either way, or ERROR after an exception.
								mInitComplete = true;
								if (status == TextToSpeech.SUCCESS) {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
										// Both done and error report completion, so the handler
										// gets the same message either way.
										mTTSEngine.setOnUtteranceProgressListener(new UtteranceProgressListener() {

											@Override
											public void onDone(String utteranceId) {
												onSpeakCompleted(utteranceId);
											}

											@Override
											public void onError(String utteranceId) {
												onSpeakCompleted(utteranceId);
											}

											@Override
											public void onStart(String utteranceId) {
											}
										});
									} else {
										mTTSEngine.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {

											@Override
											public void onUtteranceCompleted(String utteranceId) {
												onSpeakCompleted(utteranceId);
											}

										});
									}
									if (listener != null)
										listener.onInit(status);
								} else if (listener != null) {
									listener.onInit(status);
								}
							} catch (Exception e) {
								destroy();
								if (listener != null)
									listener.onInit(TextToSpeech.ERROR);
							}
						}
					});
				} catch (Exception e) {
					destroy();
					if (listener != null)
						listener.onInit(TextToSpeech.ERROR);
				}
			}
		}
	}

	public static boolean isInitComplete () {
		return mInitComplete;
	}

	public static boolean isLangAvailable(int lang) {
		return isLangAvailable(PMTUtils.getLangMarker(lang));
	}

	/**
	 * Only obj is set on the Message; with no handler registered, the event is dropped.
	 */
	private static void onSpeakCompleted(String utteranceId) {
		log("onSpeakCompleted(" + utteranceId + ")");
		Message msg = new Message();
		msg.obj = utteranceId;
		if (handlerSpeak != null)
			handlerSpeak.sendMessage(msg);
	}

	/**
	 * Остановить проигрывание
	 */
	public static void speakStop() {
		log("speakStop()");
		if (mTTSEngine == null)
			return;
		if (mTTSEngine.isSpeaking())
			mTTSEngine.stop();
	}

	/**
	 * Проиграть текст
	 * 
	 * @param ctx
	 *            - контекст
	 * @param text
	 *            - текст
	 * @param lang
	 *            - язык
	 */
	public static void speakText(Context ctx, String text, String lang, String utteranceId, Handler handler) {
		log("speakText(" + text + ", " + lang + ")");
		if (mTTSEngine == null)
			return;
		// Stopping first empties the queue, so QUEUE_ADD below starts this text right away.
		mTTSEngine.stop();
		// The availability check and both toasts need a context; with ctx null, the text is spoken
		// without the check.
		if (ctx != null && !PMTUtils.isTTSLanguageAvailable(mTTSEngine, lang)) {
			Toast.makeText(ctx, R.string.tts_err_lang_not_available, Toast.LENGTH_LONG).show();
			return;
		}
		mTTSEngine.setLanguage(new Locale(lang));
		mTTSEngine.setSpeechRate(0.8f);
		HashMap<String, String> ttsParam = null;
		// Completion messages need both an id and a handler; otherwise handlerSpeak keeps whatever
		// an earlier call set.
		if (utteranceId != null && handler != null) {
			ttsParam = new HashMap<String, String>();
			ttsParam.put("utteranceId", utteranceId);
			handlerSpeak = handler;
		}
		int errTTS = mTTSEngine.speak(text, TextToSpeech.QUEUE_ADD, ttsParam);
		if (errTTS == TextToSpeech.ERROR) {
			if (ctx != null)
				Toast.makeText(ctx, R.string.tts_err_speak, Toast.LENGTH_LONG).show();
		}
	}

	public static boolean isLangAvailable(String lang) {
		log("isLangAvailable(" + lang + ")");
		if (mTTSEngine == null)
			return false;
		if (listLangsAvailable != null && listLangsAvailable.size() > 0 && listLangsAvailable.containsKey(lang)) {
			return listLangsAvailable.get(lang);
		}
		boolean r = PMTUtils.isTTSLanguageAvailable(mTTSEngine, lang);
		if (listLangsAvailable == null)
			listLangsAvailable = new HashMap<String, Boolean>();
		// Answers given before init completes are not cached, so a later call checks again once
		// the engine is ready.
		if (mInitComplete)
			listLangsAvailable.put(lang, Boolean.valueOf(r));
		return r;
	}

	/**
	 * The body is empty, so messages are dropped, although callers still build their strings.
	 */
	private static void log(String message) {
	}
}
