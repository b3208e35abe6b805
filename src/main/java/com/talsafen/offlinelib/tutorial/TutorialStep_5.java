/*
 * Traffic-saving step with a single checkbox that mirrors the PREF_SAVINGS_TRAFFIC flag in the
 * shared free preferences, which defaults to true.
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

public class TutorialStep_5 extends TutorialBaseStep
{

    public TutorialStep_5()
    {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment TutorialStep_5.
     */
    public static TutorialStep_5 newInstance()
    {
        TutorialStep_5 fragment = new TutorialStep_5();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        final View v = inflater.inflate(R.layout.tutorial_step_5, container, false);
        final SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);

        final CheckBox cb = (CheckBox) v.findViewById(R.id.cbSaveTraffic);
        // Restored before the listener is attached, so loading does not count as a change; the
        // write-back stores the default true when the key was missing.
        cb.setChecked(prefs.getBoolean("PREF_SAVINGS_TRAFFIC", true));
        prefs.edit().putBoolean("PREF_SAVINGS_TRAFFIC", cb.isChecked()).commit();
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Each toggle is saved at once with commit, so leaving the step needs no extra
                // save.
                prefs.edit().putBoolean("PREF_SAVINGS_TRAFFIC", isChecked).commit();
            }
        });

        return v;
    }
}
