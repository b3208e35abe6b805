package com.talsafen.promtservicelib;

/**
 * One translation kept by History and Favorites. History writes and reads these fields as the
 * children of one HistoryElement node, in the order key, translation, short_translation, url,
 * src, trg, srcId, trgId, template, favorite, provider, word. isOffline is not stored.
 */
public class HistoryElement {
    /** The source text. */
    public String key;
    /** The full translation as HTML. */
    public String translation;
    /** The plain text of the translation, shown in the lists. */
    public String short_translation;
    public String url;
    public String template;
    /** Id of the translation provider, such as "promt". */
    public String provider;
    /** Positions of the source and target language spinners. */
    public int src;
    public int trg;
    /** Slid ids of the source and target languages. */
    public int srcId;
    public int trgId;
    /** True for a word (dictionary) answer, false for a text translation. */
    public boolean word;
    public boolean favorite;
    /** Null when unknown, as for every element read from the file. */
    public Boolean isOffline;
}
