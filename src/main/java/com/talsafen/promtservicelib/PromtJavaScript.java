package com.talsafen.promtservicelib;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

/**
 * The JavaScript bridge of the translation result page, added to its WebView as "jsObj". The
 * page's links call the page functions made by getHTMLFunction, which forward here. The bridge
 * is called on a WebView thread, so every method moves its work to the UI thread.
 */
public class PromtJavaScript {
	private Fragment mFragment;
	private Activity mActivity;
	private IPromtActivityHelperCallback mCallback;

	public PromtJavaScript(IPromtActivityHelperCallback callback) {
		this(callback instanceof Fragment ? (Fragment) callback : null, null, callback);
	}

	public PromtJavaScript(Fragment fragment, Activity activity, IPromtActivityHelperCallback callback) {
		mFragment = fragment;
		mActivity = activity;
		mCallback = callback;
	}

	/**
	 * The page function that forwards a call to this bridge: "shareText(text)" gives
	 * "function shareText(text){jsObj.shareText(text);}".
	 */
	public static String getHTMLFunction(String signature) {
		return "function " + signature + "{jsObj." + signature + ";}";
	}

	/**
	 * The activity given, else the fragment's, else the callback's; null once it is gone.
	 */
	private Activity getActivity() {
		if (mActivity != null)
			return mActivity;
		if (mFragment != null)
			return mFragment.getActivity();
		return mCallback != null ? mCallback.getActivity() : null;
	}

	/**
	 * The activity to work in, or null when there is none any more.
	 */
	private Activity getLiveActivity() {
		Activity activity = getActivity();
		return activity != null && !activity.isFinishing() ? activity : null;
	}

	/**
	 * Opens the share sheet with text.
	 */
	@JavascriptInterface
	public void shareText(final String text) {
		final Activity activity = getLiveActivity();
		if (activity == null)
			return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PMTUtils.shareText(activity, text);
			}
		});
	}

	/**
	 * Speaks text in lang, a language code as TTSEngine takes it ("en", "zh-cn"). TTSEngine
	 * tells the user when the language cannot be spoken.
	 */
	@JavascriptInterface
	public void speakText(final String text, final String lang) {
		final Activity activity = getLiveActivity();
		if (activity == null)
			return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TTSEngine.speakText(activity, text, lang, null, null);
			}
		});
	}

	/**
	 * Puts text on the clipboard and says so.
	 */
	@JavascriptInterface
	public void copyText(final String text) {
		final Activity activity = getLiveActivity();
		if (activity == null)
			return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PMTUtils.setClipboardText(activity, text);
				Toast.makeText(activity, R.string.copy_text_alert, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Moves the user back to the source text (the view R.id.edText), cursor at its end, with the
	 * keyboard open. A screen without that view is left as it is.
	 */
	@JavascriptInterface
	public void editText() {
		final Activity activity = getLiveActivity();
		if (activity == null)
			return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				View view = activity.findViewById(R.id.edText);
				if (!(view instanceof EditText))
					return;
				EditText edit = (EditText) view;
				edit.requestFocus();
				edit.setSelection(edit.getText().length());
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null)
					imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
			}
		});
	}
}
