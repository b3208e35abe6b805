package com.talsafen.offlinelib;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talsafen.promtservicelib.SpinnerData;

/**
 * Spinner adapter for the language and topic lists in the toolbars. Each row shows the item's
 * spinnerText. The text colour set here paints the closed view, so the caller can repaint the
 * spinners when the toolbar changes colour; the text size applies to the drop-down rows too.
 */
public class ToolbarSpinnerAdapter extends ArrayAdapter<SpinnerData> {

    private boolean mHasTextColor = false;
    private int mTextColor;
    private int mTextSize = 0;

    public ToolbarSpinnerAdapter(Context context, int resource) {
        super(context, resource);
    }

    /**
     * @param color a colour value (not a resource id)
     */
    public void setTextColor(int color) {
        mTextColor = color;
        mHasTextColor = true;
    }

    /**
     * @param size text size in sp; 0 keeps the size of the layout
     */
    public void setTextSize(int size) {
        mTextSize = size;
    }

    /** Every item layout given is a TextView. */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView text = (TextView) super.getView(position, convertView, parent);
        onBindSelectedText(text, getItem(position));
        return text;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView text = (TextView) super.getDropDownView(position, convertView, parent);
        onBindDropDownText(text, getItem(position));
        return text;
    }

    /**
     * Fills the text of the closed spinner, which sits on the toolbar and takes its text colour.
     */
    protected void onBindSelectedText(TextView text, SpinnerData item) {
        bindText(text, item);
        if (mHasTextColor)
            text.setTextColor(mTextColor);
    }

    /**
     * Fills a drop-down row. The rows lie on the popup's own background, so they keep the
     * layout's text colour (a light toolbar colour would not be readable there).
     */
    protected void onBindDropDownText(TextView text, SpinnerData item) {
        bindText(text, item);
    }

    protected void bindText(TextView text, SpinnerData item) {
        text.setText(item == null || item.spinnerText == null ? "" : item.spinnerText);
        if (mTextSize > 0)
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
    }
}
