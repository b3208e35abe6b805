/*
 * Carries one clipboard translation back from SvcTranslate.translate: the translated text, the
 * prefix from which source and target languages are read, whether the source was a single word,
 * and optionally raw output.
 */
package com.talsafen.services;

public class ClipboardTranslateResult {

    public String translation= "";
    public String prefix = "";
    public Boolean isWord = false;
    public String raw_translation = "";

    public ClipboardTranslateResult(String translation, String prefix, Boolean isWord, String raw) {
        this(translation, prefix, isWord);
        this.raw_translation = raw;
    }

    public ClipboardTranslateResult(String translation, String prefix, Boolean isWord) {
        this.translation = translation;
        this.prefix = prefix;
        this.isWord = isWord;
    }

}
