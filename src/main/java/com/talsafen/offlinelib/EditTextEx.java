package com.talsafen.offlinelib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Edit field that reports the Back key pressed while the soft keyboard is open. That key is
 * handed to the view before the keyboard closes (onKeyPreIme), and the keyboard still closes as
 * usual afterwards.
 */
public class EditTextEx extends AppCompatEditText {

    private EditTextImeBackListener mOnImeBack;

    public EditTextEx(Context context) {
        super(context);
    }

    public EditTextEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnEditTextImeBackListener(EditTextImeBackListener listener) {
        mOnImeBack = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Reported once per press, on the key's release.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && mOnImeBack != null)
            mOnImeBack.onImeBack(this, getText() == null ? "" : getText().toString());
        return super.onKeyPreIme(keyCode, event);
    }
}
