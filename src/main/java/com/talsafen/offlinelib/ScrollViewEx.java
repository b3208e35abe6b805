package com.talsafen.offlinelib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports each change of its vertical scroll position (new and old value), so
 * the toolbars above it can slide with the content.
 */
public class ScrollViewEx extends ScrollView {

    public interface OnScrollChanged {
        void onScrollY(int t, int oldt);
    }

    private OnScrollChanged mOnScrollChanged;

    public ScrollViewEx(Context context) {
        super(context);
    }

    public ScrollViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollViewEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollChanged(OnScrollChanged listener) {
        mOnScrollChanged = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollChanged != null && t != oldt)
            mOnScrollChanged.onScrollY(t, oldt);
    }
}
