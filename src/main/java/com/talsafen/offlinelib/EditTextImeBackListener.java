package com.talsafen.offlinelib;

/**
 * Told when the Back key closes the soft keyboard of an EditTextEx.
 */
public interface EditTextImeBackListener {
    void onImeBack(EditTextEx ctrl, String text);
}
