/*
 * Stands for the vendor's offline machine translation engine (a native library that translates
 * with a direction's installed dictionaries, topics and memories), which can't be had. This
 * stand-in translates word for word from word lists: the files a language pack installs in
 * <installed direction>/dicts/ (and /topics/), as the content server's pack serves them
 * (stubs/localserver/content/README.txt):
 *
 *   UTF-8, one entry a line, <source word or phrase><TAB><target>; no header.
 *
 * A phrase of several words ("s'il vous plaît") is matched before its single words, case does
 * not matter in the match, the case of the source's first letter is kept (a capital stays a
 * capital), spaces and punctuation stay as they are and a word no list holds is left as it is.
 * Word lists are read once and kept (until their file changes) for the whole process.
 * Plain Java, no android classes.
 */
package offlineengine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class OfflineEngine {

    /** One word list: source (lower case, words joined by one space) to target. */
    private static final class WordList {
        final long modified;
        final long length;
        final Map<String, String> words = new HashMap<String, String>();
        int maxWords = 1;

        WordList(long modified, long length) {
            this.modified = modified;
            this.length = length;
        }
    }

    /** Loaded word lists by absolute path. */
    private static final Map<String, WordList> loaded = new HashMap<String, WordList>();

    /** Most specific first: a later list given to the constructor wins over an earlier one. */
    private final List<WordList> lists = new ArrayList<WordList>();

    /**
     * An engine over these word lists, read now unless already loaded; a list given later
     * overrides an earlier one (a topic's list over the direction's dictionaries).
     */
    public OfflineEngine(List<File> wordLists) throws IOException {
        for (File f : wordLists)
            lists.add(0, load(f));
    }

    /** True when the file is loaded and has not changed since. */
    public static synchronized boolean isLoaded(File file) {
        WordList wl = loaded.get(file.getAbsolutePath());
        return wl != null && wl.modified == file.lastModified() && wl.length == file.length();
    }

    private static synchronized WordList load(File file) throws IOException {
        if (isLoaded(file))
            return loaded.get(file.getAbsolutePath());
        WordList wl = new WordList(file.lastModified(), file.length());
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                int tab = line.indexOf('\t');
                if (tab <= 0)
                    continue;
                List<String> src = words(line.substring(0, tab));
                String trg = line.substring(tab + 1).trim();
                if (src.isEmpty() || trg.length() == 0)
                    continue;
                String key = key(src, 0, src.size());
                if (!wl.words.containsKey(key))
                    wl.words.put(key, trg);
                wl.maxWords = Math.max(wl.maxWords, src.size());
            }
        } finally {
            in.close();
        }
        loaded.put(file.getAbsolutePath(), wl);
        return wl;
    }

    /** Translates the text word for word (see the head of this file). */
    public String translate(String text) {
        // tokens alternate: separator, word, separator, ..., separator (possibly empty)
        List<String> tokens = tokenize(text);
        int maxWords = 1;
        for (WordList wl : lists)
            maxWords = Math.max(maxWords, wl.maxWords);

        StringBuilder sb = new StringBuilder(text.length());
        sb.append(tokens.get(0));
        int i = 1;
        while (i < tokens.size()) {
            int matched = 0;
            String target = null;
            // a phrase is words with only spaces between them
            List<String> phrase = new ArrayList<String>();
            for (int j = i; j < tokens.size() && phrase.size() < maxWords; j += 2) {
                if (j > i && tokens.get(j - 1).trim().length() > 0)
                    break;
                phrase.add(tokens.get(j));
            }
            for (int n = phrase.size(); n > 0 && target == null; n--) {
                target = find(key(phrase, 0, n));
                matched = n;
            }
            if (target == null) {
                sb.append(tokens.get(i)).append(tokens.get(i + 1));
                i += 2;
                continue;
            }
            sb.append(keepFirstCase(tokens.get(i), target));
            i += 2 * matched;
            sb.append(tokens.get(i - 1));
        }
        return sb.toString();
    }

    private String find(String key) {
        for (WordList wl : lists) {
            String t = wl.words.get(key);
            if (t != null)
                return t;
        }
        return null;
    }

    private static String keepFirstCase(String source, String target) {
        if (!Character.isUpperCase(source.codePointAt(0)))
            return target;
        int first = target.codePointAt(0);
        int len = Character.charCount(first);
        return new String(Character.toChars(Character.toUpperCase(first))) + target.substring(len);
    }

    private static String key(List<String> words, int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < to; i++) {
            if (i > from)
                sb.append(' ');
            sb.append(words.get(i).replace('\u2019', '\'').toLowerCase(Locale.ROOT));
        }
        return sb.toString();
    }

    private static boolean isLetter(String s, int i) {
        return i < s.length() && (Character.isLetterOrDigit(s.codePointAt(i)) || Character.getType(s.charAt(i)) == Character.NON_SPACING_MARK);
    }

    /**
     * Splits into separator, word, separator, ... (always odd in number). A word is letters and
     * digits, with an apostrophe or hyphen inside ("aujourd'hui", "кто-то").
     */
    private static List<String> tokenize(String text) {
        List<String> tokens = new ArrayList<String>();
        int i = 0;
        int start = 0;
        while (i < text.length()) {
            if (!isLetter(text, i)) {
                i++;
                continue;
            }
            tokens.add(text.substring(start, i));
            start = i;
            while (true) {
                while (isLetter(text, i))
                    i += Character.charCount(text.codePointAt(i));
                if (i + 1 < text.length() && "'\u2019-".indexOf(text.charAt(i)) >= 0 && isLetter(text, i + 1))
                    i++;
                else
                    break;
            }
            tokens.add(text.substring(start, i));
            start = i;
        }
        tokens.add(text.substring(start));
        return tokens;
    }

    private static List<String> words(String text) {
        List<String> tokens = tokenize(text);
        List<String> words = new ArrayList<String>();
        for (int i = 1; i < tokens.size(); i += 2)
            words.add(tokens.get(i));
        return words;
    }
}
