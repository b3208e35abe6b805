package com.talsafen.offlinelib;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The ScrollViewEx of the systems before API 11 (TranslatorFragmentPhone's branch for them); on
 * the systems this app runs on, ScrollViewEx reports every scroll change itself.
 */
public class ScrollViewExV9 extends ScrollViewEx {

    public interface OnScrollChanged extends ScrollViewEx.OnScrollChanged {
    }

    public ScrollViewExV9(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
