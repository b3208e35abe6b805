/*
 * Builds the no-connection page entirely in code, with no layout file: a vertical, centred
 * LinearLayout holding a larger title and a smaller message, padded on all sides and taking clicks
 * itself.
 */
package com.talsafen.offlinelib;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Placeholder page shown in the content frame instead of the translator when the service cannot
 * be reached: a title and the "check your connection" message, centred on the screen.
 */
public class NoConnectionFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // 24 dp is turned into pixels by the screen density, so the margin is the same physical
        // size on every screen. At density 2.0 it is 48 px.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        layout.setPadding(padding, padding, padding, padding);
        layout.setBackgroundColor(getResources().getColor(R.color.translation_fragment_background));
        layout.setClickable(true); // the page covers whatever lies below it

        TextView title = new TextView(inflater.getContext());
        title.setText(R.string.check_connection_title);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setTextColor(getResources().getColor(R.color.mainHeadColor));
        title.setGravity(Gravity.CENTER);
        // Wrap-content sizes let the layout's centre gravity place the title in the middle both
        // ways.
        layout.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView msg = new TextView(inflater.getContext());
        msg.setText(R.string.check_connection_msg);
        msg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        msg.setTextColor(getResources().getColor(R.color.translation_fragment_edittext_color));
        msg.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Half the padding separates the message from the title. At density 2.0 that is 48 / 2 =
        // 24 px, with integer division dropping any odd pixel.
        lp.topMargin = padding / 2;
        layout.addView(msg, lp);
        return layout;
    }
}
