package com.talsafen.offlinelib.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talsafen.offlinelib.R;

/**
 * Static last page that only inflates tutorial_step_7; on it Close replaces Next. It keeps the
 * base defaults: the scrolling container and no reaction to permission changes.
 */
public class TutorialStep_7 extends TutorialBaseStep
{

    public TutorialStep_7()
    {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment TutorialStep_7.
     */
    public static TutorialStep_7 newInstance()
    {
        TutorialStep_7 fragment = new TutorialStep_7();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.tutorial_step_7, container, false);
    }

}
