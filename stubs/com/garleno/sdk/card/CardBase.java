// Stand-in for the garleno ad SDK (not served): the base of card listeners.
package com.garleno.sdk.card;

public interface CardBase {
}
