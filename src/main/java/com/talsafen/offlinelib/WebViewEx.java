package com.talsafen.offlinelib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * WebView for translation results.
 * In no-scroll mode the page does not scroll inside the view (the view is meant to grow with its
 * page inside a scrolling layout, which does the scrolling), and it shows no scroll bars.
 * A custom touch listener sees every touch before the WebView handles it, without taking the
 * place of the ordinary OnTouchListener; returning true from it consumes the touch.
 */
public class WebViewEx extends WebView {

    private boolean mNoScroll = false;
    private OnTouchListener mCustomOnTouch;

    public WebViewEx(Context context) {
        super(context);
    }

    public WebViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebViewEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setNoScrollMode(boolean noScroll) {
        mNoScroll = noScroll;
        setVerticalScrollBarEnabled(!noScroll);
        setHorizontalScrollBarEnabled(!noScroll);
        setOverScrollMode(noScroll ? OVER_SCROLL_NEVER : OVER_SCROLL_IF_CONTENT_SCROLLS);
        if (noScroll)
            scrollTo(0, 0);
    }

    public boolean isNoScrollMode() {
        return mNoScroll;
    }

    public void setCustomOnTouchListener(OnTouchListener listener) {
        mCustomOnTouch = listener;
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                                   int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        if (mNoScroll)
            return false;
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(mNoScroll ? 0 : x, mNoScroll ? 0 : y);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mCustomOnTouch != null && mCustomOnTouch.onTouch(this, event))
            return true;
        return super.onTouchEvent(event);
    }
}
