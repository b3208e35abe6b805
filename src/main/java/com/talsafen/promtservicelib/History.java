/*
 * Keeps a list of past translations, oldest at the head, as XML in a private app file, and serves
 * it from a static in-memory queue that open loads once. The mutating methods change that cached
 * queue in place. save then copies it and hands the copy to an AsyncTask, which rewrites the whole
 * file through writeHisory under mLock. read parses the file by child position, so the element
 * order writeHisory produces must match the indices read expects. Entries flagged favorite on disk
 * are moved to Favorites during read, and the file is then rewritten.
 */
package com.talsafen.promtservicelib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.SimpleAdapter;


import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class History {
    /**
     * Name of the private file in the app's files dir, returned by getFileName.
     */
    private static final String HISTORY_FILE_NAME = "History";
    public static final String KEY_WORD = "word";

    /**
     * KEY_SOURCE, KEY_RESULT and KEY_TEMPLATE are the Intent extras getElement matches against
     * stored entries.
     */
    public static final String KEY_SOURCE = "source";
    public static final String KEY_TRANSL = "translation";
    public static final String KEY_RESULT = "result";
    public static final String KEY_SRC = "srcId";
    public static final String KEY_TRG = "trgId";
    public static final String KEY_TEMPLATE = "template";
    public static final String KEY_PROVIDER = "provider";
    public static final String KEY_FAVORITE = "favorite";

    public static final String KEY_POSITION = "pos";

    public static final String ACTION_USE_HISTORY = "com.talsafen.promtservicelib.ACTION_USE_HISTORY";

    /**
     * Static cache shared by every History instance. It is null until the first open; after that
     * the same queue object is returned to, and changed by, all callers.
     */
    private static Queue<HistoryElement> mCache = null;
    /**
     * Guards cache creation in open and serializes file writes in writeHisory.
     */
    private static Object mLock = new Object();

    /**
     * Returns a fresh instance on each call; all state lives in the static cache.
     */
    public static History get() {
        return new History();
    }

    /**
     * Builds an adapter that binds each map's KEY_SOURCE and KEY_RESULT values to the source and
     * target views of an lv_item_history row.
     */
    public static SimpleAdapter getSimpleAdapter(Context context,
                                                 ArrayList<HashMap<String, Object>> data) {
        return new SimpleAdapter(context,
                data, R.layout.lv_item_history,
                new String[]{KEY_SOURCE, KEY_RESULT}, new int[]{R.id.source,
                R.id.target});
    }

    /**
     * Serializes the queue to XML and overwrites the history file in UTF-8. It runs on the
     * AsyncTask thread started by save, and holding mLock keeps two writes from interleaving.
     * Returns true even when the write fails, after printing the stack trace.
     */
    private boolean writeHisory(Context context, Queue<HistoryElement> mHistory) {
        synchronized (mLock) {
            // Защита от неправильной операции со списком
            Queue<HistoryElement> safeHistory = new LinkedList<HistoryElement>();
            HistoryElement historyElements[] = new HistoryElement[mHistory
                    .size()];
            mHistory.toArray(historyElements);
            for (int i = 0; i < mHistory.size(); i++) {
                safeHistory.add(historyElements[i]);
            }
            // The space after <history> becomes the root's first child text node, which is why
            // read starts its loop at index 1.
            StringBuffer sb = new StringBuffer("<history> ");
            HistoryElement item;
            while ((item = safeHistory.poll()) != null) {
                sb.append("<HistoryElement>");
                sb.append("<key>");
                // The texts go through normalizeForXML and the translation is in CDATA, so each
                // reads back unchanged.
                sb.append(BaseConnector.normalizeForXML(item.key));
                sb.append("</key>");
                sb.append("<translation><![CDATA[");
                sb.append(item.translation);
                sb.append("]]></translation>");
                sb.append("<short_translation>");
                sb.append(BaseConnector.normalizeForXML(item.short_translation));
                sb.append("</short_translation>");
                sb.append("<url>");
                sb.append(BaseConnector.normalizeForXML(item.url));
                sb.append("</url>");
                sb.append("<src>");
                sb.append(item.src);
                sb.append("</src>");
                sb.append("<trg>");
                sb.append(item.trg);
                sb.append("</trg>");
                sb.append("<srcId>");
                sb.append(item.srcId);
                sb.append("</srcId>");
                sb.append("<trgId>");
                sb.append(item.trgId);
                sb.append("</trgId>");
                sb.append("<template>");
                sb.append(BaseConnector.normalizeForXML(item.template));
                sb.append("</template>");
                // The favorite element is always written empty, so on the next read it has no text
                // and the entry is not moved to Favorites again.
                sb.append("<favorite>");
                sb.append("</favorite>");

                sb.append("<provider>");
                sb.append(BaseConnector.normalizeForXML(item.provider));
                sb.append("</provider>");

                sb.append("<word>");
                sb.append(item.word);
                sb.append("</word>");

                sb.append("</HistoryElement>");
            }
            sb.append("</history>");
            FileOutputStream fOut = null;
            try {
                // MODE_PRIVATE replaces the existing file rather than appending to it.
                fOut = context.openFileOutput(getFileName(),
                        Context.MODE_PRIVATE);
                fOut.write(sb.toString().getBytes("utf-8"));
                fOut.flush();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fOut != null)
                        fOut.close();
                } catch (Exception e) {
                }
            }

            return true;
        }
    }

    /**
     * Appends element at the tail, the newest end. Older entries with the same key, srcId, trgId
     * and template are removed first, so a repeated lookup moves to the end instead of being
     * duplicated. After that, the head is dropped only when the remaining count equals limit. With
     * limit 3, [A,B,C] plus a new D gives [B,C,D], while [A,B,C] plus a repeat of B gives [A,C,B]
     * with nothing dropped.
     */
    public boolean add(Context context, HistoryElement element, int limit) {
        if (element == null)
            return false;

        try {
            Queue<HistoryElement> historyQueue = open(context);
            HistoryElement historyElements[] = new HistoryElement[historyQueue
                    .size()];
            historyQueue.toArray(historyElements);
            // Clearing and refilling the cached queue in place keeps mCache and every holder of it
            // in step.
            historyQueue.clear();
            for (int i = 0; i < historyElements.length; i++) {
                if (!historyElements[i].key.equals(element.key)
                        || (historyElements[i].srcId != element.srcId)
                        || (historyElements[i].trgId != element.trgId)
                        || !historyElements[i].template
                        .equals(element.template)) {
                    // если разные key, языки и motor, то добавляем
                    historyQueue.add(historyElements[i]);
                }
            }
            if (historyQueue.size() == limit)
                historyQueue.poll();

            historyQueue.add(element);

            return save(context, historyQueue);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Works like add but removes duplicates by key alone, ignoring the languages and the template.
     */
    public boolean addOnlyKey(Context context, HistoryElement element, int limit) {
        if (element == null)
            return false;

        try {
            Queue<HistoryElement> historyQueue = open(context);
            HistoryElement historyElements[] = new HistoryElement[historyQueue
                    .size()];
            historyQueue.toArray(historyElements);
            historyQueue.clear();
            for (int i = 0; i < historyElements.length; i++) {
                if (!historyElements[i].key.equals(element.key)) {
                    historyQueue.add(historyElements[i]);
                }
            }
            if (historyQueue.size() == limit)
                historyQueue.poll();

            historyQueue.add(element);

            return save(context, historyQueue);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Empties the cached queue and writes an empty history file.
     */
    public void clear(Context context) {
        final Queue<HistoryElement> mHistory = open(context);
        try {
            mHistory.clear();
            save(context, mHistory);
        } catch (Exception e) {
        }
    }

    /***
     * Удаление таблицы истории
     *
     * @param context - контекст
     * @param oc      - набор слушателей событий
     */
    public void clearWithAlert(final Context context,
                               final DialogInterface.OnClickListener oc) {
        // The confirmation cannot be cancelled by the user. Yes dismisses the dialog, clears the
        // history, then passes the same click on to oc; No only dismisses.
        final androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(context);
        dialog.setMessage(R.string.clear_history_alert);
        dialog.setTitle(R.string.clear_history_title);
        dialog.setCancelable(false);
        dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int whichButton) {
                di.cancel();
                clear(context);
                if (oc != null) {
                    oc.onClick(di, whichButton);
                }
            }
        });
        dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                // cancel
                dialog.cancel();
            }
        });
        dialog.show();

    }

    /**
     * Same confirmation flow, built with the platform AlertDialog instead of the androidx one.
     */
    public void clearWithAlert_oldgui(final Context context,
                                      final DialogInterface.OnClickListener oc) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.clear_history_alert)
                .setTitle(R.string.clear_history_title).setCancelable(false)
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface di, int whichButton) {
                                di.cancel();
                                clear(context);
                                if (oc != null)
                                    oc.onClick(di, whichButton);
                            }
                        })
                .setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // cancel
                                dialog.cancel();
                            }
                        }).show();
    }

    /**
     * Returns the stored entry whose key, short_translation and template equal the Intent's
     * source, result and template extras, taking the oldest match. Returns null when there are no
     * extras, when any of the three is absent, or when nothing matches.
     */
    public HistoryElement getElement(Context context, Intent it) {
        Bundle data = it.getExtras();
        if (data == null)
            return null;

        Queue<HistoryElement> mHistory = open(context);
        try {
            String result = data.getString(KEY_RESULT);
            String source = data.getString(KEY_SOURCE);
            String template = data.getString(KEY_TEMPLATE);
            if (source != null && result != null && template != null) {
                for (Iterator<HistoryElement> iterator = mHistory.iterator(); iterator
                        .hasNext(); ) {
                    HistoryElement element = (HistoryElement) iterator.next();
                    if (element.key.equals(source)
                            && element.short_translation.equals(result)
                            && element.template.equals(template)) {
                        return element;
                    }
                }
            }
        } catch (Exception e) {
        }

        return null;
    }

    public Queue<HistoryElement> getElements(Context context) {
        return open(context);
    }

    /**
     * Looks up the key case-insensitively and returns the full translation of the oldest match, or
     * null for a null word or no match.
     */
    public String getTranslation(Context context, String sourceWord) {
        if (sourceWord != null) {
            final Queue<HistoryElement> mHistory = open(context);
            HistoryElement historyElements[] = new HistoryElement[mHistory
                    .size()];
            mHistory.toArray(historyElements);

            for (int i = 0; i < historyElements.length; i++) {
                if (historyElements[i].key.equalsIgnoreCase(sourceWord)) {
                    return historyElements[i].translation;
                }
            }
        }

        return null;
    }

    // Загрузка файла один раз, далее используется кэш
    public Queue<HistoryElement> open(Context context) {
        // A null context gets a new empty queue that is not the cache.
        if (context == null)
            return new LinkedList<HistoryElement>();

        synchronized (mLock) {
            // Loading under mLock means only one thread reads the file; later calls return the
            // same object.
            if (mCache == null)
                mCache = read(context);
        }
        return mCache;
    }

    /**
     * Returns the text of the node's first child, or "" for an empty element such as <url></url>.
     */
    private static String textOf(Node node) {
        Node text = node.getChildNodes().item(0);
        return text == null ? "" : text.getNodeValue();
    }

    /**
     * Parses the history file into a new queue, reading each entry's fields strictly by child
     * index 0 to 11: key, translation, short_translation, url, src, trg, srcId, trgId, template,
     * favorite, provider, word. A missing file or any parse error stops reading and returns the
     * entries built so far.
     */
    public Queue<HistoryElement> read(Context context) {
        // Разбор с помощью DocumentBuilderFactory
        Queue<HistoryElement> mHistory = new LinkedList<HistoryElement>();
        boolean save = false;
        FileInputStream fIn = null;
        try {
            fIn = context.openFileInput(getFileName());
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(fIn);
            fIn.close();

            Node root = doc.getChildNodes().item(0);
            final NodeList children = root.getChildNodes();

            int childrenCount = children.getLength();
            // The loop starts at 1 because child 0 is the whitespace text node written after
            // <history>.
            for (int indexerElements = 1; indexerElements < childrenCount; indexerElements++) {
                Node element = children.item(indexerElements);

                HistoryElement he = new HistoryElement();
                he.key = textOf(element.getChildNodes().item(0));

                he.translation = textOf(element.getChildNodes().item(1));

                he.short_translation = textOf(element.getChildNodes().item(2));

                he.url = textOf(element.getChildNodes().item(3));
                // The four numeric fields need a text child; an empty one throws here and ends the
                // read.
                he.src = Integer.parseInt(element.getChildNodes().item(4)
                        .getChildNodes().item(0).getNodeValue());
                he.trg = Integer.parseInt(element.getChildNodes().item(5)
                        .getChildNodes().item(0).getNodeValue());
                he.srcId = Integer.parseInt(element.getChildNodes().item(6)
                        .getChildNodes().item(0).getNodeValue());
                he.trgId = Integer.parseInt(element.getChildNodes().item(7)
                        .getChildNodes().item(0).getNodeValue());

                he.template = textOf(element.getChildNodes().item(8));

                he.favorite = false;
                // An entry whose favorite element holds "true" is added to Favorites, capped at
                // 1000, and the file is rewritten after parsing.
                if (element.getChildNodes().item(9) != null) {
                    if (element.getChildNodes().item(9).getChildNodes()
                            .item(0) != null) {
                        if (Boolean.parseBoolean(element.getChildNodes()
                                .item(9).getChildNodes().item(0).getNodeValue())) {
                            // он оказался в истории и был помечен как
                            // избранный (конвертер)
                            // переносим его в избранное
                            Favorites.get().add(context, he, 1000);
                            save = true;
                        }
                    }
                }

                if (element.getChildNodes().item(10) != null) {
                    if (element.getChildNodes().item(10).getChildNodes()
                            .getLength() > 0) {
                        he.provider = element.getChildNodes().item(10)
                                .getChildNodes().item(0).getNodeValue();
                    }
                }

                // word stays "0" when element 11 or its text is missing, and a heuristic then
                // decides. An entry whose key and short translation both contain a space counts as
                // a phrase (word=false); otherwise it is a word. For example, key "good day" with
                // short "bon jour" gives false, and key "cat" gives true.
                String word = "0";
                try {
                    word = element.getChildNodes().item(11).getChildNodes()
                            .item(0).getNodeValue();
                } catch (Exception e) {
                }
                if (word.equals("0")) {
                    if (he.key.contains(" ")
                            && he.short_translation.contains(" ")) {
                        he.word = false;
                    } else {
                        he.word = true;
                    }
                } else {
                    he.word = Boolean.parseBoolean(word);
                }
                mHistory.add(he);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            PMTUtils.closeQuietly(fIn);
        }

        // Обновить файл истории после переноса в избранное
        if (save) {
            save(context, mHistory);
        }

        return mHistory;

    }

    /**
     * Removes the entry at position, counted from the head where the oldest entry is 0, then
     * saves. Returns false for an out-of-range position or on error.
     */
    public boolean remove(Context context, int position) {
        final Queue<HistoryElement> mHistory = open(context);
        try {
            boolean removed = false;
            HistoryElement historyElements[] = new HistoryElement[mHistory
                    .size()];
            mHistory.toArray(historyElements);
            int index = 0;
            for (HistoryElement element : historyElements) {
                if (index++ == position) {
                    removed = mHistory.remove(element);
                    break;
                }
            }
            if (removed)
                save(context, mHistory);
            return removed;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies the queue on the calling thread and writes the copy in the background, so later
     * changes to the cache do not race the write. Returns true at once, before the file is
     * written. AsyncTask.execute has to be called from the main thread.
     */
    public boolean save(final Context context, final Queue<HistoryElement> mHistory) {
        final Queue<HistoryElement> snapshot = new LinkedList<HistoryElement>(mHistory);
        AsyncTask<Void, Void, Void> mAsyncSave = new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    writeHisory(context, snapshot);// write
                } catch (Exception e) {
                }
                return null;
            }

            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
            }

        };
        mAsyncSave.execute();
        return true;
    }

    /**
     * Returns the name of the file read and written; it is protected so subclasses can supply
     * another name.
     */
    protected String getFileName() {
        return HISTORY_FILE_NAME;
    }

}
