/*
 * Base fragment for tutorial steps: placed in the scrolling container by default, with an empty
 * hook for permission changes.
 */
package com.talsafen.offlinelib.tutorial;

import androidx.fragment.app.DialogFragment;

public class TutorialBaseStep extends DialogFragment
{
    public boolean parentScroll()
    {
        return true;
    }

    public void onChangePermission()
    {

    }
}
