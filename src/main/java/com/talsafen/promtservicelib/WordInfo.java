package com.talsafen.promtservicelib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One dictionary article: a source word with its part of speech and its translations, each
 * translation with the gender of the translated word and the dictionary (topic) it comes from.
 * Filled by the offline dictionaries and by WordTranlationResultParser from the service's
 * dictionary answer; the result page is built from it.
 */
public class WordInfo {
    private String word = "";
    private String ps = "";
    private boolean offline = false;
    private boolean forvo = false;
    private String wordLocale = "";
    private String wordTranslateLocale = "";
    private String transcription = null;
    private String srcInfo = null;
    private final ArrayList<String> translations = new ArrayList<String>();
    private final HashMap<String, String> trGenders = new HashMap<String, String>();
    private final HashMap<String, String> trDicts = new HashMap<String, String>();

    public void putWord(String word) {
        this.word = word;
    }

    /** The part of speech code: an index into the PartsSpeech names (WordTranlationResultParser.getPartOfSpeech). */
    public void putPS(String ps) {
        this.ps = ps;
    }

    public void putOffline(boolean offline) {
        this.offline = offline;
    }

    /** The pronunciation service has the word. */
    public void putForvo(boolean forvo) {
        this.forvo = forvo;
    }

    /** The Slid id of the word's language, as a decimal string. */
    public void putWordLocale(String locale) {
        this.wordLocale = locale;
    }

    /** The Slid id of the translations' language, as a decimal string. */
    public void putWordTranslateLocale(String locale) {
        this.wordTranslateLocale = locale;
    }

    public void putTranscription(String transcription) {
        this.transcription = transcription;
    }

    /** More about the source word (its gender). */
    public void putSrcInfo(String info) {
        this.srcInfo = info;
    }

    public void putTranslation(String translation) {
        if (!translations.contains(translation))
            translations.add(translation);
    }

    /** The gender of a translation: "", "m", "f", "n" or "pl". */
    public void putTrWordGender(String translation, String gender) {
        trGenders.put(translation, gender);
    }

    /** The name of the dictionary (topic) a translation comes from. */
    public void putTrWordDict(String translation, String dict) {
        trDicts.put(translation, dict);
    }

    public String getWord() {
        return word;
    }

    public String getPS() {
        return ps;
    }

    public boolean isOffline() {
        return offline;
    }

    public boolean isForvo() {
        return forvo;
    }

    public String getWordLocale() {
        return wordLocale;
    }

    public String getWordTranslateLocale() {
        return wordTranslateLocale;
    }

    public String getTranscription() {
        return transcription;
    }

    public String getSrcInfo() {
        return srcInfo;
    }

    public List<String> getTranslations() {
        return translations;
    }

    public String getTrWordGender(String translation) {
        return trGenders.get(translation);
    }

    public String getTrWordDict(String translation) {
        return trDicts.get(translation);
    }
}
