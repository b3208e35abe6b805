package com.talsafen.promtservicelib;

import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Reads the translation service's dictionary answer for a single word into WordInfo articles.
 * The answer (TranslateRuConnector.translateText gives it as the raw text when the flag "word"
 * is set) is a JSON object:
 * <pre>
 * {"source":"table","src":"en","trg":"ru","articles":[
 *   {"word":"table","ps":0,"gender":"","transcription":"",
 *    "translations":[{"text":"стол","gender":"m"},{"text":"таблица","gender":"f","dict":"Computer"}]}]}
 * </pre>
 * "ps" is a part of speech code, an index into the names given to the constructor
 * (R.array.PartsSpeech: 0 noun, 1 verb, 2 adjective, 3 adverb, 4 pronoun, 5 numeral,
 * 6 preposition, 7 conjunction, 8 interjection, 9 particle, 10 article). "gender",
 * "transcription" and "dict" may be missing.
 */
public class WordTranlationResultParser {

    private final String[] partsOfSpeech;
    private ArrayList<WordInfo> wordsInfo = new ArrayList<WordInfo>();

    public WordTranlationResultParser(Resources res, int partsOfSpeechArrayId) {
        String[] names;
        try {
            names = res.getStringArray(partsOfSpeechArrayId);
        } catch (Resources.NotFoundException e) {
            names = new String[0];
        }
        partsOfSpeech = names;
    }

    /**
     * Parses the answer. dirIdString is the direction id (Slid.MakeDirId) as a decimal string;
     * it gives the languages of the articles. Returns false (and no articles) when the answer is
     * not a dictionary answer or has no translation.
     */
    public boolean parseResult(String source, String raw, String dirIdString) {
        wordsInfo = new ArrayList<WordInfo>();
        if (raw == null)
            return false;
        try {
            JSONObject answer = new JSONObject(raw);
            JSONArray articles = answer.optJSONArray("articles");
            if (articles == null)
                return false;

            String srcLocale;
            String trgLocale;
            try {
                int dir = Integer.parseInt(dirIdString);
                srcLocale = Integer.toString(dir & 0xFFFF);
                trgLocale = Integer.toString(dir >> 16);
            } catch (NumberFormatException e) {
                srcLocale = Integer.toString(Slid.FromRFCPrefix(answer.optString("src")).Id());
                trgLocale = Integer.toString(Slid.FromRFCPrefix(answer.optString("trg")).Id());
            }

            for (int i = 0; i < articles.length(); i++) {
                JSONObject article = articles.getJSONObject(i);
                JSONArray translations = article.optJSONArray("translations");
                if (translations == null || translations.length() == 0)
                    continue;

                WordInfo info = new WordInfo();
                info.putWord(article.optString("word", source));
                info.putPS(article.optString("ps", ""));
                info.putOffline(false);
                info.putForvo(false);
                info.putWordLocale(srcLocale);
                info.putWordTranslateLocale(trgLocale);
                String transcription = article.optString("transcription", "");
                if (!transcription.isEmpty())
                    info.putTranscription(transcription);
                String gender = article.optString("gender", "");
                if (!gender.isEmpty())
                    info.putSrcInfo(gender);

                for (int j = 0; j < translations.length(); j++) {
                    JSONObject tr = translations.getJSONObject(j);
                    String text = tr.getString("text");
                    info.putTranslation(text);
                    info.putTrWordGender(text, tr.optString("gender", ""));
                    String dict = tr.optString("dict", "");
                    if (!dict.isEmpty())
                        info.putTrWordDict(text, dict);
                }
                wordsInfo.add(info);
            }
        } catch (JSONException e) {
            wordsInfo = new ArrayList<WordInfo>();
            return false;
        }
        return !wordsInfo.isEmpty();
    }

    public ArrayList<WordInfo> getWordsInfo() {
        return wordsInfo;
    }

    /** The name of a part of speech code (WordInfo.getPS()); "" when the code is unknown. */
    public String getPartOfSpeech(String ps) {
        try {
            int i = Integer.parseInt(ps);
            if (i >= 0 && i < partsOfSpeech.length)
                return partsOfSpeech[i];
        } catch (NumberFormatException e) {
        }
        return "";
    }
}
