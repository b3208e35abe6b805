package com.talsafen.promtservicelib;

import java.util.ArrayList;

/**
 * A translator: the directions and templates it offers, the active direction and template, and
 * translation of a text in them. Language ids are Slid ids; a direction id is
 * Slid.MakeDirId(source, target), that is target << 16 | source.
 */
public interface IPromtConnector {
    void setListner(IPromtServiceListener listener);

    /**
     * Loads the directions and templates (from the service, or from what was kept of it). Throws
     * when there is nothing to offer, code 404 when the service can't be reached.
     */
    void loadServiceData() throws PromtServiceException;

    /** The direction ids offered. */
    ArrayList<Integer> getDirections();

    /** The source languages that translate into targetLangId (0: all sources). */
    ArrayList<Integer> getInputLangs(int targetLangId);

    /** The target languages sourceLangId translates into (0, Auto: all targets). */
    ArrayList<Integer> getOutputLangs(int sourceLangId);

    /** The templates (topics) of a direction; a source of 0 (Auto) gives those of every source into the target. */
    ArrayList<BaseConnector.Template> getTemplates(int sourceLangId, int targetLangId);

    /** left = source language id, right = target language id. */
    Pair<Integer, Integer> getActiveDirection();

    /** With notify the listener is told (onChangeDirection). */
    void setActiveDirection(int sourceLangId, int targetLangId, boolean notify);

    String getActiveTpl();

    void setActiveTpl(String tplId);

    boolean isTranslateOffline();

    /** left = the translation, or for a single known word the dictionary answer; right = it is a word. */
    Pair<String, Boolean> translateText(String text) throws PromtServiceException;

    /** As translateText, without the translation memo. */
    Pair<String, Boolean> translateSimple(String text) throws PromtServiceException;

    boolean isTranslationProviderSupported();

    /** The id of the engine that made the last translation ("promt", "bing", ...). */
    String getTrProvider();

    /** The web address of the text translation service. */
    String getBaseTrTextUrl();

    void setTrTextUrl(String url);

    /** False when the language data of the direction needs an update. */
    boolean checkDirVersion(int sourceLangId, int targetLangId);

    void restart() throws PromtServiceException;

    void close();
}
