/*
 * Builds the license step of the tutorial: it loads the privacy page given by the host activity
 * into a web view and ties a checkbox to the stored "PREF_LICENSE" flag in the app's private
 * preferences. The flag is read and written again when the view is created, and each later
 * checkbox change is committed at once. After each change the stored flag is read again, and on
 * one of its two values push consent is granted and push setup runs.
 */
package com.talsafen.offlinelib.tutorial;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.onesignal.OneSignal;
import com.talsafen.offlinelib.R;
import com.talsafen.push.PromtPush;

public class TutorialStep_license extends TutorialBaseStep {


	/**
	 * The cast requires the hosting activity to be a TutorialActivity; any other host throws
	 * ClassCastException here.
	 */
	private String getPrivacyUrl()
	{
		return ((TutorialActivity) getActivity()).getPrivacyUrl();
	}

	/**
	 * Returns a new instance of this fragment.
	 */
	public static TutorialStep_license newInstance()
	{
		return new TutorialStep_license();
	}

	public TutorialStep_license()
	{
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.tutorial_step_license, container, false);
		WebView wv = (WebView) rootView.findViewById(R.id.webView);
		wv.loadUrl(getPrivacyUrl());

		final SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);
		CheckBox cb = (CheckBox) rootView.findViewById(R.id.cbAcceptLicense);

		// Restores the saved choice, defaulting to unchecked, before the listener is attached, so
		// this restore does not fire the listener.
		cb.setChecked(pref.getBoolean("PREF_LICENSE", false));
		// Writes the current value straight back, so the key exists in preferences with false even
		// before the user touches the box.
		pref.edit().putBoolean("PREF_LICENSE", cb.isChecked()).commit();
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// commit() writes synchronously, so the value read back on the next line is
				// already the new one.
				pref.edit().putBoolean("PREF_LICENSE", isChecked).commit();
				if (!getActivity().getApplicationContext().getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE).getBoolean("PREF_LICENSE", false)) {
					OneSignal.provideUserConsent(true);
					PromtPush.initialize(getActivity().getApplicationContext());
				}

			}
		});



		return rootView;
	}

	@Override
	public boolean parentScroll()
	{
		return false;
	}

}
