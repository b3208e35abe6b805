package com.talsafen.tts;

import android.content.Context;
import android.speech.tts.TextToSpeech;

/**
 * The speech engine the app speaks with (TTSEngine holds one per process). It is the platform
 * TextToSpeech bound to a chosen engine; the subclasses choose which.
 */
public class PromtTTS extends TextToSpeech {

    /** Binds the device's default engine. */
    public PromtTTS(Context context, OnInitListener listener) {
        super(context, listener);
    }

    /** Binds the engine of the given package (null: the default one). */
    public PromtTTS(Context context, OnInitListener listener, String engine) {
        super(context, listener, engine);
    }
}
