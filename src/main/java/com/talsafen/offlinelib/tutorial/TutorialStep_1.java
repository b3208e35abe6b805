/*
 * Builds the clipboard step: a radio group with one button per entry of the paired label and value
 * arrays, plus a checkbox for clipboard interception. Both controls take their starting state from
 * the shared free preferences and write it straight back, so the keys always exist, and every
 * later change is saved. Radio ids are the array positions, so the change listener maps an id
 * directly to its value. StartClipboardService and StopClipboardService are empty here and run
 * only when the user toggles the checkbox.
 */
package com.talsafen.offlinelib.tutorial;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.talsafen.offlinelib.R;

public class TutorialStep_1 extends TutorialBaseStep
{
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Target of onButtonPressed; cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;

    public TutorialStep_1()
    {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment TutorialStep_1.
     */
    public static TutorialStep_1 newInstance(String param1, String param2)
    {
        // The arguments go into the fragment bundle so onCreate can read them back after the
        // system recreates the fragment.
        TutorialStep_1 fragment = new TutorialStep_1();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public void onButtonPressed(Uri uri)
    {
        if (mListener != null)
        {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        final View v = inflater.inflate(R.layout.tutorial_step_1, container, false);

        final RadioGroup radioGroup = (RadioGroup) v.findViewById(R.id.radioClipboard);
        final SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);

        String[] link_string = getResources().getStringArray(R.array.pref_auto_paste_strings);
        final String[] link_url = getResources().getStringArray(R.array.pref_auto_paste_values);

        // The stored value defaults to "2" when unset. The loop finds its position among the
        // values and falls back to index 1 when nothing matches; for example, a stored value equal
        // to the first value entry gives iSel 0.
        String url = prefs.getString("PREF_AUTO_PASTE_CLIPBOARD2", "2");
        int iSel = 1;
        int i;
        for (i = 0; i < link_string.length; ++i)
            if (url.equalsIgnoreCase(link_url[i]))
            {
                iSel = i;
                break;
            }

        for (i = 0; i < link_string.length; i++)
        {
            RadioButton r;
            r = (AppCompatRadioButton) inflater.inflate(R.layout.tutorial_rbutton, null);

            ColorStateList colorStateList = new ColorStateList(
                    new int[][]{

                            new int[]{-android.R.attr.state_checked }, // unchecked
                            new int[]{ android.R.attr.state_checked  }  // checked
                    },
                    new int[] {

                            Color.DKGRAY,
                            Color.rgb(242,81,112)
                    }
            );

            // Using the position as the id is what lets the change listener index link_url with
            // the checked id.
            r.setId(i);
            r.setText(link_string[i]);
            if (i == iSel)
            {
                r.setChecked(true);
                // Writing the selected value back also stores the fallback, so a stored value that
                // matched nothing is replaced by the value at index 1.
                prefs.edit().putString("PREF_AUTO_PASTE_CLIPBOARD2", link_url[i]).commit();
            }
            radioGroup.addView(r);
        }

        // Attached after the buttons are checked, so the initial selection does not trigger it.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup radioUrlGroup, int i)
            {
                prefs.edit().putString("PREF_AUTO_PASTE_CLIPBOARD2", link_url[i]).commit();
            }
        });

        final CheckBox cb = (CheckBox) v.findViewById(R.id.cbClipboard);
        // Defaults to false. The value is written back at once, and the listener is attached
        // afterwards, so restoring the state neither starts nor stops the service.
        cb.setChecked(prefs.getBoolean("PREF_INTERCEPT_CLIPBOARD", false));
        prefs.edit().putBoolean("PREF_INTERCEPT_CLIPBOARD", cb.isChecked()).commit();
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                prefs.edit().putBoolean("PREF_INTERCEPT_CLIPBOARD", isChecked).commit();

                if (isChecked)
                    StartClipboardService();
                else
                    StopClipboardService();
            }
        });

        return v;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mListener = null;
    }

    /**
     * Hook run when the box becomes checked; empty in this class.
     */
    protected void StartClipboardService()
    {

    }

    protected void StopClipboardService()
    {

    }

    public interface OnFragmentInteractionListener
    {
        void onFragmentInteraction(Uri uri);
    }

    public static TutorialStep_1 newInstance()
    {
        return new TutorialStep_1();
    }
}
