package com.talsafen.offlinelib.dialog_translator;

/**
 * The side of the dialog translator that said a phrase. First speaks the first (left) language and
 * is translated into the second one; Second speaks the second language and is translated into the
 * first.
 */
public enum DTItemType {
    First,
    Second
}
