package com.talsafen.offlinelib.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talsafen.offlinelib.R;

/**
 * Static page that only inflates tutorial_step_3. It keeps the base defaults: the scrolling
 * container and no reaction to permission changes.
 */
public class TutorialStep_3 extends TutorialBaseStep
{

    public TutorialStep_3()
    {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment TutorialStep_3.
     */
    public static TutorialStep_3 newInstance()
    {
        TutorialStep_3 fragment = new TutorialStep_3();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.tutorial_step_3, container, false);
    }

}
