package com.talsafen.offlinelib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView for old systems (API 10 and lower) whose onScrollChanged is not called for every
 * position change: the position is compared with the last reported one after each touch event
 * and each step of a fling, and every change is reported (new and old value).
 */
public class ScrollViewExV9 extends ScrollView {

    public interface OnScrollChanged {
        void onScrollY(int t, int oldt);
    }

    private OnScrollChanged mOnScrollChanged;
    private int mLastY = 0;

    public ScrollViewExV9(Context context) {
        super(context);
    }

    public ScrollViewExV9(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollViewExV9(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollChanged(OnScrollChanged listener) {
        mOnScrollChanged = listener;
        mLastY = getScrollY();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean res = super.onTouchEvent(ev);
        checkScroll();
        return res;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        checkScroll();
    }

    private void checkScroll() {
        int y = getScrollY();
        if (y != mLastY) {
            int old = mLastY;
            mLastY = y;
            if (mOnScrollChanged != null)
                mOnScrollChanged.onScrollY(y, old);
        }
    }
}
