/*
 * Push-topic step with two checkboxes, news and discounts, each mirroring a flag in the shared
 * free preferences that defaults to true. Every toggle saves the flag and passes the new state to
 * the matching PromtPush channel setter.
 */
package com.talsafen.offlinelib.tutorial;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.talsafen.offlinelib.R;
import com.talsafen.push.PromtPush;

public class TutorialStep_6 extends TutorialBaseStep
{

	public TutorialStep_6()
	{
		// Required empty public constructor
	}

	/**
	 * Use this factory method to create a new instance of this fragment.
	 *
	 * @return A new instance of fragment TutorialStep_6.
	 */
	public static TutorialStep_6 newInstance()
	{
		TutorialStep_6 fragment = new TutorialStep_6();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		final View v = inflater.inflate(R.layout.tutorial_step_6, container, false);
		final SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);

		final CheckBox cb = (CheckBox) v.findViewById(R.id.cbNews);
		// Restoring and writing back before the listener is attached saves the default but does
		// not call PromtPush, so the channel changes only when the user toggles the box.
		cb.setChecked(prefs.getBoolean("PREF_PUSH_NEWS", true));
		prefs.edit().putBoolean("PREF_PUSH_NEWS", cb.isChecked()).commit();
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				prefs.edit().putBoolean("PREF_PUSH_NEWS", isChecked).commit();
				// Called after the flag is saved; the discounts box below does the same with
				// PREF_PUSH_SALES and setSalesChannel.
				PromtPush.setNewsChannel(getActivity(), isChecked, true);
			}
		});

		final CheckBox cb2 = (CheckBox) v.findViewById(R.id.cbDiscounts);
		cb2.setChecked(prefs.getBoolean("PREF_PUSH_SALES", true));
		prefs.edit().putBoolean("PREF_PUSH_SALES", cb2.isChecked()).commit();
		cb2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				prefs.edit().putBoolean("PREF_PUSH_SALES", isChecked).commit();
				PromtPush.setSalesChannel(getActivity(), isChecked, true);
			}
		});

		return v;
	}

}
