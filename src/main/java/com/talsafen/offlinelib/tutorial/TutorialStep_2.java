package com.talsafen.offlinelib.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talsafen.offlinelib.R;

/**
 * Static page that only inflates tutorial_step_2. It keeps the base defaults: the scrolling
 * container and no reaction to permission changes.
 */
public class TutorialStep_2 extends TutorialBaseStep
{

    public TutorialStep_2()
    {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment TutorialStep_2.
     */
    public static TutorialStep_2 newInstance()
    {
        TutorialStep_2 fragment = new TutorialStep_2();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.tutorial_step_2, container, false);
    }

}
