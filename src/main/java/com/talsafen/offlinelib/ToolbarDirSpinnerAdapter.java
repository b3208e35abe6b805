package com.talsafen.offlinelib;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import com.talsafen.promtservicelib.SpinnerData;

/**
 * Adapter for a spinner that shares a narrow toolbar row with others (languages of a direction, a
 * phrase book's direction): the chosen item is shown by its short caption (shortText, when it has
 * one) on one centred line, cut with an ellipsis when it does not fit, while the drop-down rows
 * show the full names.
 */
public class ToolbarDirSpinnerAdapter extends ToolbarSpinnerAdapter {

    public ToolbarDirSpinnerAdapter(Context context, int resource) {
        super(context, resource);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    protected void onBindSelectedText(TextView text, SpinnerData item) {
        super.onBindSelectedText(text, item);
        if (item != null && item.shortText != null && item.shortText.length() > 0)
            text.setText(item.shortText);
        // One line cut at the view's width: a horizontally scrolling line (as the single-line item
        // layouts have) would be centred on its very wide layout instead of on the view.
        text.setHorizontallyScrolling(false);
        text.setMaxLines(1);
        text.setEllipsize(TextUtils.TruncateAt.END);
        text.setGravity(Gravity.CENTER);
    }
}
