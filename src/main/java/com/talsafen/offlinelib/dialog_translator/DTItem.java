package com.talsafen.offlinelib.dialog_translator;

import android.content.Context;

import com.talsafen.offlinelib.R;
import com.talsafen.promtservicelib.Favorites;
import com.talsafen.promtservicelib.HistoryElement;
import com.talsafen.promtservicelib.IPromtConnector;
import com.talsafen.promtservicelib.PMTActivityHelper;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.Pair;
import com.talsafen.promtservicelib.TTSEngine;
import com.talsafen.promtservicelib.WordTranlationResultParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One phrase of the dialog: what a side said, in which direction it was translated, and the
 * translation. The raw translation is the connector's answer (for a single word the dictionary
 * answer); the shown translation is the text the balloon shows (for a word its first translation).
 */
public class DTItem {

    private String source;
    private String rawTranslation;
    private String translation;
    private int dirId;
    private String template;
    private DTItemType type;

    private DTItem() {
    }

    /**
     * @param source the text the side said or typed
     * @param rawTranslation the connector's answer
     * @param shownTranslation the text to show and speak
     * @param dirId the direction, Slid.MakeDirId(source language, target language)
     * @param tpl the template (topic) the text was translated with
     * @param type the side that said it
     */
    public static DTItem Create(String source, String rawTranslation, String shownTranslation, int dirId, String tpl, DTItemType type) {
        DTItem item = new DTItem();
        item.source = source == null ? "" : source;
        item.rawTranslation = rawTranslation == null ? "" : rawTranslation;
        item.translation = shownTranslation == null ? "" : shownTranslation;
        item.dirId = dirId;
        item.template = tpl == null ? "" : tpl;
        item.type = type;
        return item;
    }

    public String getSource() {
        return source;
    }

    /** The text shown in the balloon. */
    public String getTranslation() {
        return translation;
    }

    /** The connector's answer as it came. */
    public String getRawTranslation() {
        return rawTranslation;
    }

    public int getDirId() {
        return dirId;
    }

    /** The source language (the low 16 bits of the direction id). */
    public int getSrcLangId() {
        return dirId & 0xFFFF;
    }

    /** The target language (the high 16 bits of the direction id). */
    public int getTrgLangId() {
        return dirId >> 16;
    }

    public String getTemplate() {
        return template;
    }

    public DTItemType getType() {
        return type;
    }

    /**
     * A word answer is a dictionary answer, from which the fragment takes one translation to show;
     * a text answer is shown as it came.
     */
    public boolean isWord() {
        return !rawTranslation.equals(translation);
    }

    /**
     * The record for the history, made like the translator screen makes it: the translation is the
     * result page (so the history shows it the same way), the short translation is the shown text,
     * and the address, provider and offline mode come from the connector that has just translated.
     */
    public HistoryElement getHistoryElement(Context context, IPromtConnector connector) {
        Pair<Integer, Integer> dir = new Pair<Integer, Integer>(getSrcLangId(), getTrgLangId());
        WordTranlationResultParser parser = new WordTranlationResultParser(context.getResources(), R.array.PartsSpeech);

        HistoryElement he = new HistoryElement();
        he.key = source;
        // With the connector still in the item's direction the page also names the provider and the
        // topic; otherwise (the other side has been translated meanwhile) only the direction.
        Pair<Integer, Integer> active = connector.getActiveDirection();
        if (active != null && active.left != null && active.right != null
                && active.left.intValue() == dir.left && active.right.intValue() == dir.right)
            he.translation = PMTActivityHelper.getHtml4Translation(context, connector, parser, source, rawTranslation, template, isWord(), PMTActivityHelper.SHOW_RESULT_HEADER);
        else
            he.translation = PMTActivityHelper.getHtml4Translation(context, dir, parser, source, rawTranslation, template, isWord(), PMTActivityHelper.SHOW_RESULT_HEADER);
        he.short_translation = translation;
        he.url = connector.getBaseTrTextUrl();
        he.template = template;
        // There are no language spinners on this screen: their positions stay 0.
        he.src = 0;
        he.trg = 0;
        he.srcId = getSrcLangId();
        he.trgId = getTrgLangId();
        he.word = isWord();
        he.favorite = ((Favorites) Favorites.get()).isElementExists(context, he);
        he.provider = connector.getTrProvider();
        he.isOffline = connector.isTranslateOffline();
        return he;
    }

    /**
     * Speaks the shown translation in the target language. The speech engine tells with a toast
     * when the language can't be spoken; nothing is said while the engine is not started.
     */
    public void speakTranslation(Context context) {
        TTSEngine.speakText(context, translation, PMTUtils.getLangMarker(getTrgLangId()), null, null);
    }

    JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("source", source);
        o.put("raw", rawTranslation);
        o.put("translation", translation);
        o.put("dirId", dirId);
        o.put("template", template);
        o.put("type", type.name());
        return o;
    }

    /**
     * @throws JSONException when the record has no direction or an unknown side
     */
    static DTItem fromJson(JSONObject o) throws JSONException {
        DTItemType type;
        try {
            type = DTItemType.valueOf(o.getString("type"));
        } catch (IllegalArgumentException e) {
            throw new JSONException("unknown side " + o.optString("type"));
        }
        return Create(o.optString("source", ""),
                o.optString("raw", ""),
                o.optString("translation", ""),
                o.getInt("dirId"),
                o.optString("template", ""),
                type);
    }
}
