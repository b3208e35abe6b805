package com.talsafen.promtservicelib;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Remembers the last translations (per direction, template and text) so that translating the
 * same text again needs no request. The least recently used entry is dropped when full.
 */
public class TranslationCache {
    private static final int MAX_ENTRIES = 100;

    private static final LinkedHashMap<String, Pair<String, Boolean>> cache =
            new LinkedHashMap<String, Pair<String, Boolean>>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Pair<String, Boolean>> eldest) {
                    return size() > MAX_ENTRIES;
                }
            };

    public static String makeKey(int dirId, String tpl, String text) {
        return dirId + "\n" + tpl + "\n" + text;
    }

    public static synchronized Pair<String, Boolean> get(String key) {
        return cache.get(key);
    }

    public static synchronized void put(String key, Pair<String, Boolean> translation) {
        cache.put(key, translation);
    }

    public static synchronized void clear() {
        cache.clear();
    }
}
