/*
 * Looks up words in a dictionary spread over several SQLite files supplied by the installation:
 * one per language for words and forms, one per direction for translation links, and a shared one
 * for dictionary names. translate normalizes the query and searches the source language database;
 * on a miss it swaps the caller's direction and searches the other language. translateWords then
 * follows each match's TRANSLATION rows into the target language database and, when needed, the
 * dictionary database. Because the files are separate, links are resolved one id at a time rather
 * than by SQL joins, and a database that cannot be opened raises an Exception.
 */
package com.talsafen.promtservicelib;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class OfflineDictionary2 implements IOfflineDictionary {
    /**
     * Protected so subclasses can reach the installation that serves the language, direction and
     * dictionary databases.
     */
    protected OfflineDictionary2Installation installation;
    private Crypter crypter = new Crypter();
    /**
     * ANDed with each word's own forvo flag when results are built.
     */
    private boolean forvoEnabled = true;

    public OfflineDictionary2(OfflineDictionary2Installation installation) {
        this.installation = installation;
    }

    @Override
    public void enableForvo(boolean enable) { forvoEnabled = enable; }

    /**
     * Returns null when srcLang is 0, when either language is negative, or when neither direction
     * finds the word. After the fallback search the Direction passed in stays swapped, so callers
     * read the direction actually used from it.
     */
    @Override
    public ArrayList<WordInfo> translate(String text, Direction direction) throws Exception {

        // Trim and make all characters lower case
        String request = text.trim().toLowerCase();

        /* Negative languages and an unset source language are not translated */
        if (direction.srcLang < 0 || direction.tgtLang < 0 || direction.srcLang == 0) {
            return null;
        }

        /* Search words at the requested language */
        ArrayList<Word> words = searchWords(request, direction.srcLang);
        if (words == null) {
            /* Try to search in reversed direction */
            int srcLang = direction.srcLang;
            direction.srcLang = direction.tgtLang;
            direction.tgtLang = srcLang;
            // The reverse search opens the database of the former target language.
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
     * Searches only the given language's database, so no lang_id filter is needed and each Word
     * takes its language from the argument. Candidates come from FORM rows with the same hash and
     * are kept only when the encrypted query equals FORM.form (column 6). Returns null when
     * nothing matches.
     */
    private ArrayList<Word> searchWords(String word, Integer language) throws Exception {
        ArrayList<Word> result = null;
        int hash = getHash(word);

        SQLiteDatabase db = installation.getLanguageDB(language);
        // A language database that cannot be opened fails the whole translate call instead of
        // counting as not found.
        if(db == null) {
            throw new Exception("Can not open database");
        }

        Cursor cursor = db.rawQuery(
                "SELECT WORD._id, WORD.word, WORD.transcription, WORD.psp, WORD.gender, WORD.forvo, FORM.form "+
                        "FROM FORM, WORD "+
                        "WHERE FORM.hash = ? AND WORD._id = FORM.word_id;",
                new String[]{String.valueOf(hash)});

        byte[] encryptedWord = crypter.encrypt(word);

        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            if(java.util.Arrays.equals(encryptedWord, cursor.getBlob(6))) {
                if(result == null) {
                    result = new ArrayList<Word>();
                }
                String transcription = null;
                // A NULL transcription stays null and is never decrypted.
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
                        language
                );
                result.add(wordInfo);
            }
            cursor.moveToNext();
        }
        cursor.close();

        return result;
    }

    /**
     * Produces one WordInfo per found word and keeps only words with at least one resolved
     * translation; returns null if none qualify. If any of the three databases is unavailable, the
     * first word throws.
     */
    private ArrayList<WordInfo> translateWords(ArrayList<Word> words, int srcLocale, int tgtLocale) throws Exception {

        ArrayList<WordInfo> result = null;

        for (Word word : words) {
            WordInfo wordInfo = new WordInfo();
            /* Put word info into the wordInfo variable */
            wordInfo.putWord(word.word);
            wordInfo.putPS(String.valueOf(word.psp));
            wordInfo.putOffline(true);
            wordInfo.putForvo(forvoEnabled && word.useForvo);
            wordInfo.putWordLocale(Integer.toString(srcLocale));
            wordInfo.putWordTranslateLocale(Integer.toString(tgtLocale));

            if(word.transcription != null) {
                wordInfo.putTranscription(word.transcription);
            }
            // Gender code 0 adds no source info. Other codes go through getGender, so an unknown
            // code adds an empty string.
            if(word.gender != 0) {
                wordInfo.putSrcInfo(getGender(word.gender));
            }

            // The databases are fetched for each word inside the loop; the direction database is
            // keyed by source language, then target language.
            SQLiteDatabase trDB = installation.getDirectionDB(srcLocale, tgtLocale);
            if(trDB == null) {
                throw new Exception("Can not open database");
            }
            SQLiteDatabase langDB = installation.getLanguageDB(tgtLocale);
            if(langDB == null) {
                throw new Exception("Can not open database");
            }
            SQLiteDatabase dictDB = installation.getDictDB();
            if(dictDB == null) {
                throw new Exception("Can not open database");
            }

            // Each row gives a target word id in the target language database and a dictionary id
            // in the dictionary database.
            Cursor cursorTr = trDB.rawQuery(
                    "SELECT TRANSLATION.tgt, TRANSLATION.dict "+
                            "FROM TRANSLATION "+
                            "WHERE TRANSLATION.src = ?;",
                    new String[]{String.valueOf(word.id)});
            try {
                cursorTr.moveToFirst();
                while (cursorTr.isAfterLast() == false) {
                    Cursor cursorWord = null;
                    Cursor cursorDict = null;
                    // The inner cursors are closed in finally, so a failed query or decrypt does
                    // not leave them open while the exception propagates.
                    try {
                        cursorWord = langDB.rawQuery(
                                "SELECT WORD.word, WORD.gender " +
                                        "FROM WORD " +
                                        "WHERE WORD._id = ?;",
                                new String[]{String.valueOf(cursorTr.getInt(0))});

                        // Translate
                        if (cursorWord.moveToFirst()) {
                            // Reached only when the target id exists in the language database;
                            // links to missing ids add nothing.
                            String strWord = crypter.decrypt(cursorWord.getBlob(0));
                            wordInfo.putTranslation(strWord);
                            wordInfo.putTrWordGender(strWord, getGender(cursorWord.getInt(1)));

                            // Dictionary id 1 gets no label; for any other id the name is looked
                            // up in the dictionary database.
                            if (cursorTr.getInt(1) != 1) {

                                cursorDict = dictDB.rawQuery(
                                        "SELECT DICTIONARY.en, DICTIONARY.ru " +
                                                "FROM DICTIONARY " +
                                                "WHERE DICTIONARY._id = ?;",
                                        new String[]{String.valueOf(cursorTr.getInt(1))});
                                if (cursorDict.moveToFirst()) {
                                    // Column 1 holds the ru name, used when the app locale is
                                    // Russian; column 0, the en name, is used otherwise.
                                    int nColIndex = PMTUtils.getLocaleLang() == Slid.Russian.Id() ? 1 : 0;
                                    wordInfo.putTrWordDict(strWord, cursorDict.getString(nColIndex));
                                }
                            }
                        }
                    } finally {
                        if (cursorWord != null) {
                            cursorWord.close();
                        }
                        if (cursorDict != null) {
                            cursorDict.close();
                        }

                    }
                    cursorTr.moveToNext();
                }
            } finally {
                if (cursorTr != null) {
                    cursorTr.close();
                }
            }

            // A word whose links all point to missing target ids ends up with no translations and
            // is dropped.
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
     * Computes h = 33*h + c, the same formula the stored FORM.hash values must use. For example,
     * "ab" gives 3299, and long inputs wrap around int.
     */
    private static int getHash(String text) {
        int h = 0;
        for (int i = 0; i < text.length(); i++)
            h += h * 31 + h + text.charAt(i);

        return h;
    }

    /**
     * Unlike the Word in OfflineDictionary1, this one keeps gender, which translateWords reports
     * as source info.
     */
    private class Word {
        public int id;
        public String word;
        public String transcription;
        public int psp;
        public int gender;
        public boolean useForvo;
        public int lang;

        public Word(int id, String word, String transcription, int psp, int gender, boolean useForvo, int lang) {
            this.id = id;
            this.word = word;
            this.transcription = transcription;
            this.psp = psp;
            this.gender = gender;
            this.useForvo = useForvo;
            this.lang = lang;
        }
    }

    /**
     * Codes 1 to 4 map to "m", "f", "n" and "pl"; 0 and any unknown code give an empty string.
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
}
