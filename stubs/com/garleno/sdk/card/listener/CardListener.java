// Stand-in for the garleno ad SDK (not served): told when an ad card is shown.
package com.garleno.sdk.card.listener;

import com.garleno.sdk.card.CardBase;

public interface CardListener extends CardBase {

    void onCardShow(String cardId);
}
