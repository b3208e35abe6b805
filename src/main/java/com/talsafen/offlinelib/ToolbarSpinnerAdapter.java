package com.talsafen.offlinelib;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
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

    private final LayoutInflater mInflater;
    private final int mResource;
    private int mDropDownResource;

    private boolean mHasTextColor = false;
    private int mTextColor;
    private int mTextSize = 0;

    public ToolbarSpinnerAdapter(Context context, int resource) {
        super(context, resource);
        mInflater = LayoutInflater.from(context);
        mResource = resource;
        mDropDownResource = resource;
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

    @Override
    public void setDropDownViewResource(int resource) {
        super.setDropDownViewResource(resource);
        mDropDownResource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = createView(position, convertView, parent, mResource);
        TextView text = findText(view);
        if (text != null)
            onBindSelectedText(text, getItem(position));
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = createView(position, convertView, parent, mDropDownResource);
        TextView text = findText(view);
        if (text != null)
            onBindDropDownText(text, getItem(position));
        return view;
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

    /**
     * The closed view and the drop-down rows come from separate recyclers, so a recycled view
     * always has the layout asked for.
     */
    private View createView(int position, View convertView, ViewGroup parent, int resource) {
        if (convertView != null)
            return convertView;
        return mInflater.inflate(resource, parent, false);
    }

    /**
     * The item layout is either a TextView or holds one as android.R.id.text1 or as its first
     * TextView child.
     */
    private static TextView findText(View view) {
        if (view instanceof TextView)
            return (TextView) view;
        View text = view.findViewById(android.R.id.text1);
        if (text instanceof TextView)
            return (TextView) text;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView child = findText(group.getChildAt(i));
                if (child != null)
                    return child;
            }
        }
        return null;
    }
}
