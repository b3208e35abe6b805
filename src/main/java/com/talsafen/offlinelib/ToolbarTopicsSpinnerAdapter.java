package com.talsafen.offlinelib;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import com.talsafen.promtservicelib.SpinnerData;

/**
 * Adapter for the topic (template) spinner: the chosen topic is shown on one line, aligned to the
 * start and cut with an ellipsis, the drop-down rows list the topics in full.
 */
public class ToolbarTopicsSpinnerAdapter extends ToolbarSpinnerAdapter {

    public ToolbarTopicsSpinnerAdapter(Context context, int resource) {
        super(context, resource);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    protected void onBindSelectedText(TextView text, SpinnerData item) {
        super.onBindSelectedText(text, item);
        text.setMaxLines(1);
        text.setEllipsize(TextUtils.TruncateAt.END);
        text.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    }
}
