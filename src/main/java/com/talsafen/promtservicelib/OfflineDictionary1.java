/*
 * Looks up words in a single SQLite dictionary whose word texts are stored encrypted, and builds
 * WordInfo results for one translation direction. translate normalizes the query and searches the
 * source language. When nothing matches, it swaps the direction in place and searches again.
 * translateWords then gathers each match's translations, genders and dictionary names. Rows are
 * found through FORM by a numeric hash of the query and confirmed by comparing the encrypted query
 * with the stored form bytes, so getHash and Crypter must agree with how the database was built.
 */
package com.talsafen.promtservicelib;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class OfflineDictionary1 implements IOfflineDictionary {
    private OfflineDictionary1Installation installation;
    /**
     * Shared by all lookups: it encrypts queries and decrypts the stored word, transcription and
     * translation blobs.
     */
    private Crypter crypter = new Crypter();
    /**
     * Global pronunciation switch, on by default; translateWords ANDs it with each word's own
     * forvo flag.
     */
    private boolean forvoEnabled = true;

    public OfflineDictionary1(OfflineDictionary1Installation installation) {
        this.installation = installation;
    }

    /**
     * Returns null, not an empty list, when the direction is rejected or nothing is found either
     * way. After the fallback search the caller's Direction object stays swapped, both after a
     * reverse hit and after a total miss, so its fields describe the last direction tried.
     */
    @Override
    public ArrayList<WordInfo> translate(String text, Direction direction) throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {

        // Trim and make all characters lower case
        String request = text.trim().toLowerCase();

        /* Negative languages and an unset source language are not translated */
        if (direction.srcLang < 0 || direction.tgtLang < 0 || direction.srcLang == 0) {
            // A srcLang of 0 is rejected here. For example, srcLang 0 with tgtLang 2 returns null
            // before any query runs.
            return null;
        }

        /* Search words at the requested language */
        ArrayList<Word> words = searchWords(request, direction.srcLang);
        if (words == null) {
            /* Try to search in reversed direction */
            int srcLang = direction.srcLang;
            // Swap through a temporary so the second search runs in the former target language,
            // and translateWords then translates back into the original source.
            direction.srcLang = direction.tgtLang;
            direction.tgtLang = srcLang;
            words = searchWords(request, direction.srcLang);
        }
        if (words == null) {
            // Word(s) not found in dictionary
            return null;
        }

        /* If the word has been found then translate it */
        return translateWords(words, direction.srcLang, direction.tgtLang);
    }

    /**
     * Returns the words in the given language that have a form equal to the query, or null when
     * none match. The SQL narrows candidates by FORM.hash and lang_id, and hash collisions are
     * removed by comparing encrypted bytes. A word is added once for every matching form row.
     */
    private ArrayList<Word> searchWords(String word, Integer language) throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        ArrayList<Word> result = null;
        int hash = getHash(word);

        SQLiteDatabase db = installation.getDatabase();

        Cursor cursor = db.rawQuery(
                "SELECT WORD._id, WORD.word, WORD.transcription, WORD.psp, WORD.gender, WORD.forvo, WORD.lang_id, FORM.form "+
                        "FROM FORM, WORD "+
                        "WHERE FORM.hash = ? AND WORD.lang_id = ? AND WORD._id = FORM.word_id;",
                new String[]{String.valueOf(hash), String.valueOf(language)});

        // Encrypted once outside the loop; each candidate's FORM.form blob (column 7) must equal
        // these bytes exactly.
        byte[] encryptedWord = crypter.encrypt(word);

        // On an empty cursor moveToFirst leaves it after the last row, so the loop is skipped and
        // null is returned.
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            if(java.util.Arrays.equals(encryptedWord, cursor.getBlob(7))) {
                if(result == null) {
                    result = new ArrayList<Word>();
                }
                // Transcription is optional; a NULL column stays null and is never decrypted.
                String transcription = null;
                if(!cursor.isNull(2)) {
                    transcription = crypter.decrypt(cursor.getBlob(2));
                }
                // Arguments follow the SELECT column order: id, word, transcription, psp, gender,
                // the forvo flag (1 means true) and lang_id.
                Word wordInfo = new Word(
                        cursor.getInt(0),
                        crypter.decrypt(cursor.getBlob(1)),
                        transcription,
                        cursor.getInt(3),
                        cursor.getInt(4),
                        cursor.getInt(5) == 1,
                        cursor.getInt(6)
                );
                result.add(wordInfo);
            }
            cursor.moveToNext();
        }
        cursor.close();

        return result;
    }

    /* Searches the word in all languages */
    private ArrayList<Word> searchWords(String word) throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        ArrayList<Word> result = null;
        int hash = getHash(word);

        SQLiteDatabase db = installation.getDatabase();

        // Same lookup as the language-specific search but without a lang_id filter, so each Word
        // carries the language read from WORD.lang_id.
        Cursor cursor = db.rawQuery(
                "SELECT WORD._id, WORD.word, WORD.transcription, WORD.psp, WORD.gender, WORD.forvo, WORD.lang_id "+
                        "FROM FORM, WORD "+
                        "WHERE FORM.hash = ? AND WORD._id = FORM.word_id;",
                new String[]{String.valueOf(hash)});

        byte[] encryptedWord = crypter.encrypt(word);

        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            if(Arrays.equals(encryptedWord, cursor.getBlob(7))) {
                if(result == null) {
                    result = new ArrayList<Word>();
                }
                String transcription = null;
                if(!cursor.isNull(2)) {
                    transcription = crypter.decrypt(cursor.getBlob(2));
                }
                Word wordInfo = new Word(
                        cursor.getInt(0),
                        crypter.decrypt(cursor.getBlob(1)),
                        transcription,
                        cursor.getInt(3),
                        cursor.getInt(4),
                        cursor.getInt(5) == 1,
                        cursor.getInt(6)
                );
                result.add(wordInfo);
            }
            cursor.moveToNext();
        }
        cursor.close();

        return result;
    }

    /**
     * Builds one WordInfo per found word and keeps only those that received at least one
     * translation; returns null if none did. Only target words whose lang_id equals tgtLocale are
     * counted. Both locales are recorded as decimal strings.
     */
    private ArrayList<WordInfo> translateWords(ArrayList<Word> words, int srcLocale, int tgtLocale) throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {

        SQLiteDatabase db = installation.getDatabase();

        ArrayList<WordInfo> result = null;

        for (Word word : words) {
            WordInfo wordInfo = new WordInfo();
            /* Put word info into the wordInfo variable */
            wordInfo.putWord(word.word);
            // The part-of-speech code is stored as its decimal string; for example, psp 3 becomes
            // "3".
            wordInfo.putPS(String.valueOf(word.psp));
            wordInfo.putOffline(true);
            // Pronunciation is offered only when it is enabled globally and flagged for this word.
            wordInfo.putForvo(forvoEnabled && word.useForvo);
            wordInfo.putWordLocale(Integer.toString(srcLocale));
            wordInfo.putWordTranslateLocale(Integer.toString(tgtLocale));
            if(word.transcription != null) {
                wordInfo.putTranscription(word.transcription);
            }

            // Joins from this word's id through TRANSLATION to the target WORD rows and their
            // DICTIONARY row. The columns are target word, gender, en name, ru name and dictionary
            // id.
            Cursor cursorTr = db.rawQuery(
                    "SELECT WORD.word, WORD.gender, DICTIONARY.en, DICTIONARY.ru, DICTIONARY._id "+
                            "FROM TRANSLATION, WORD, DICTIONARY "+
                            "WHERE TRANSLATION.src = ? "+
                            "AND WORD._id = TRANSLATION.tgt "+
                            "AND WORD.lang_id = ? "+
                            "AND DICTIONARY._id = TRANSLATION.dict;",
                    new String[]{String.valueOf(word.id), String.valueOf(tgtLocale)});

            cursorTr.moveToFirst();
            while (cursorTr.isAfterLast() == false) {
                String strWord = crypter.decrypt(cursorTr.getBlob(0));
                wordInfo.putTranslation(strWord);
                wordInfo.putTrWordGender(strWord, getGender(cursorTr.getInt(1)));
                // Dictionary id 1 gets no label. Any other id attaches the ru column (3) when the
                // app locale is Russian and the en column (2) otherwise.
                if(cursorTr.getInt(4) != 1) {
                    wordInfo.putTrWordDict(strWord, cursorTr.getString(PMTUtils.getLocaleLang() == Slid.Russian.Id() ? 3 : 2));
                }
                cursorTr.moveToNext();
            }
            cursorTr.close();

            // Words with no translation rows in the target language are dropped rather than
            // returned empty.
            if(wordInfo.getTranslations().size() > 0) {
                if(result == null) {
                    result = new ArrayList<WordInfo>();
                }
                result.add(wordInfo);
            }
        }

        return result;
    }

    /**
     * Computes h = 33*h + c over the characters, because h += 31*h + h + c adds 32h + c to h. For
     * example, "ab" gives 97, then 33*97 + 98 = 3299. int overflow wraps silently, and FORM.hash
     * must have been computed the same way for lookups to find anything.
     */
    private static int getHash(String text) {
        int h = 0;
        for (int i = 0; i < text.length(); i++)
            h += h * 31 + h + text.charAt(i);

        return h;
    }

    /**
     * One decrypted WORD row. The gender argument is accepted but not kept, so results carry no
     * source-word gender.
     */
    private class Word {
        public int id;
        public String word;
        public String transcription;
        public int psp;
        public boolean useForvo;
        public int lang;

        public Word(int id, String word, String transcription, int psp, int gender, boolean useForvo, int lang) {
            this.id = id;
            this.word = word;
            this.transcription = transcription;
            this.psp = psp;
            this.useForvo = useForvo;
            this.lang = lang;
        }
    }

    /**
     * Maps database gender codes 0 to 4 to "", "m", "f", "n" and "pl"; any other code also yields
     * an empty string.
     */
    private static String getGender(int gender) {
        String gdr = new String();

        switch (gender) {
            case 0:
                gdr = "";
                break;
            case 1:
                gdr = "m";
                break;
            case 2:
                gdr = "f";
                break;
            case 3:
                gdr = "n";
                break;
            case 4:
                gdr = "pl";
                break;
        }

        return gdr;
    }

    /**
     * Picks a source language from the found words, then removes words in other languages,
     * changing both the list and the direction in place. English wins as soon as any word is
     * English. Otherwise a word's language replaces the source while the source is 0 or equals the
     * target. Example: Russian to Russian with words [German, English] sets the source to German,
     * then to English and stops, leaving only the English word.
     */
    private void doAutoDetect(ArrayList<Word> words, Direction direction) {
        for (Word w : words) {
            /* If current word contains English then set direction English->* */
            if (w.lang == Slid.English.Id()) {
                direction.srcLang = Slid.English.Id();
                break;
            } /* If source language not set */
            else if (direction.srcLang == 0) {
                direction.srcLang = w.lang;
            } /* If source == target then take the word's language as source */
            else if (direction.srcLang == direction.tgtLang) {
                direction.srcLang = w.lang;
            }
        }

        /* If still source == target then set target to the opposite language */
        if (direction.srcLang == direction.tgtLang) {
            // Breaks a remaining tie by targeting English when the target is Russian and Russian
            // otherwise; for example, English to English becomes English to Russian.
            direction.tgtLang = direction.tgtLang == Slid.Russian.Id() ? Slid.English.Id() : Slid.Russian.Id();
        }

        /* Remove all words which do not lay in source language */
        for (Iterator<Word> it = words.iterator(); it.hasNext(); ) {
            Word w = it.next();
            if (direction.srcLang != w.lang) {
                it.remove();
            }
        }
    }

    @Override
    public void enableForvo(boolean enable) { forvoEnabled = enable; }
}
