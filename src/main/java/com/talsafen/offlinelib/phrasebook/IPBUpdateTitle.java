package com.talsafen.offlinelib.phrasebook;

/**
 * A phrase-book page that sets the screen title when it comes back to the top of the back stack.
 */
public interface IPBUpdateTitle {

    void UpdateTitle();
}
