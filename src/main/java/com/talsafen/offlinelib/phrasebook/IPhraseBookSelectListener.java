package com.talsafen.offlinelib.phrasebook;

import com.talsafen.promtservicelib.PhraseBookItem;
import com.talsafen.promtservicelib.PhraseBookSection;

/**
 * Told when a section or a phrase is chosen in a phrase-book page.
 */
public interface IPhraseBookSelectListener {

    void onSelectSection(PhraseBookSection section);

    void onSelectItem(PhraseBookItem item);
}
