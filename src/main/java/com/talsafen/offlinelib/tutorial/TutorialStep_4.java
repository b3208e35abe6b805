/*
 * Tutorial step that only inflates the tutorial_step_4 layout; it keeps the base defaults, so it
 * goes in the scrolling container and ignores permission changes.
 */
package com.talsafen.offlinelib.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talsafen.offlinelib.R;

public class TutorialStep_4 extends TutorialBaseStep
{

    public TutorialStep_4()
    {
        // Required empty public constructor
    }

    public static TutorialStep_4 newInstance()
    {
        TutorialStep_4 fragment = new TutorialStep_4();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.tutorial_step_4, container, false);
    }

}
