package com.talsafen.offlinelib.phrasebook;

import androidx.fragment.app.FragmentManager;

import com.talsafen.promtservicelib.PhraseBook;
import com.talsafen.promtservicelib.PhraseBookItem;

/**
 * The host of the phrase-book pages (PBFragment): it holds the active book, the fragment manager
 * and the container the pages are put into, and the page navigation.
 */
public interface IPhrasebookManager {

    void setActivePhraseBook(PhraseBook phraseBook);

    PhraseBook getActivePhraseBook();

    /**
     * The manager that holds the pages (the host's child fragment manager).
     */
    FragmentManager getPBFragmentManager();

    /**
     * Shows the item's translation full screen.
     */
    void showBookItem(PhraseBookItem item);

    /**
     * Id of the container view the pages are put into.
     */
    int getPlaceholderId();

    /**
     * Goes one page back; false when there is nothing to go back to.
     */
    Boolean onBackPressed();
}
