package com.talsafen.promtservicelib;

import android.content.Context;

import java.util.LinkedList;
import java.util.Queue;

/**
 * The favorite translations: the same XML format and queue order as History, kept in their own
 * file and their own cache. History.mCache is private to History, so open() and getFileName()
 * are overridden here; the inherited add, clear, save and the rest then work on this queue only.
 */
public class Favorites extends History {
    private static final String FAVORITES_FILE_NAME = "Favorites";

    /**
     * Shared by every Favorites instance, loaded once by open(), as History does for its queue.
     */
    private static Queue<HistoryElement> mFavCache = null;
    private static Object mFavLock = new Object();

    public Favorites() {
    }

    public static History get() {
        return new Favorites();
    }

    @Override
    public Queue<HistoryElement> open(Context context) {
        if (context == null)
            return new LinkedList<HistoryElement>();

        synchronized (mFavLock) {
            if (mFavCache == null)
                mFavCache = read(context);
        }
        return mFavCache;
    }

    @Override
    protected String getFileName() {
        return FAVORITES_FILE_NAME;
    }

    /**
     * Callers pass elements taken from the history queue or freshly built, so the match is by
     * value: key, srcId, trgId and template, the same key History.add uses to drop duplicates.
     */
    public boolean isElementExists(Context context, HistoryElement element) {
        if (element == null)
            return false;

        Queue<HistoryElement> favorites = open(context);
        HistoryElement favoriteElements[] = new HistoryElement[favorites.size()];
        favorites.toArray(favoriteElements);
        for (HistoryElement favorite : favoriteElements) {
            if (isSameElement(favorite, element))
                return true;
        }
        return false;
    }

    /**
     * Removes every favorite that matches element by value (see isElementExists). The file is
     * saved only when something was removed.
     */
    public boolean remove(Context context, HistoryElement element) {
        if (element == null)
            return false;

        Queue<HistoryElement> favorites = open(context);
        try {
            boolean removed = false;
            HistoryElement favoriteElements[] = new HistoryElement[favorites.size()];
            favorites.toArray(favoriteElements);
            for (HistoryElement favorite : favoriteElements) {
                if (isSameElement(favorite, element))
                    removed |= favorites.remove(favorite);
            }
            if (removed)
                save(context, favorites);
            return removed;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean isSameElement(HistoryElement a, HistoryElement b) {
        return a.srcId == b.srcId && a.trgId == b.trgId
                && isSameText(a.key, b.key) && isSameText(a.template, b.template);
    }

    private static boolean isSameText(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
