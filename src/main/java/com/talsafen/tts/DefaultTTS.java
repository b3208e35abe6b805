package com.talsafen.tts;

import android.content.Context;

/**
 * Speech through the engine the user chose as default in the system settings.
 */
public class DefaultTTS extends PromtTTS {

    public DefaultTTS(Context context, OnInitListener listener) {
        super(context, listener);
    }
}
