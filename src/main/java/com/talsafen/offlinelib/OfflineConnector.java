package com.talsafen.offlinelib;

import android.content.Context;

import com.talsafen.content.engine.OfflineDirectionInfo;
import com.talsafen.content.engine.OfflineDirectionsController;
import com.talsafen.promtservicelib.BaseConnector;
import com.talsafen.promtservicelib.IPromtServiceListener;
import com.talsafen.promtservicelib.Pair;
import com.talsafen.promtservicelib.PromtServiceException;
import com.talsafen.promtservicelib.Slid;
import com.talsafen.promtservicelib.TranslateRuConnector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import offlineengine.OfflineEngine;

/**
 * The offline translator: translates with the offline engine in the directions installed on the
 * device. An installed direction (OfflineDirectionsController.getInstalledDirections) lies in
 * <installed path>/<dir code>/ (OfflineDirectionsController.getInstalledPath, that is
 * <data location>/offline unless moved), its files sorted by type as ContentInstallerService put
 * them: the dictionaries in dicts/, the topics in topics/ (one file a topic, named by the topic
 * id, e.g. topics/Travel.txt). Every direction has the topic General (its dictionaries alone);
 * a topic adds its own words over them. Topic names are the English ones of the downloaded
 * topic names (OfflineDirectionsController.getFileTopicsLoc), else the ids, so that they pair
 * with the online templates of the same name.
 * <p>
 * The installed list is read again when it has changed (a pack installed or removed while the
 * connector lives); restart() reads it and the word lists again. Failures are
 * PromtServiceException 4001: the direction is not installed, or its data are missing or
 * unreadable (it needs to be installed again or updated).
 */
public class OfflineConnector extends BaseConnector {

    /** The topic of the direction's dictionaries alone; every installed direction has it. */
    public static final String TOPIC_GENERAL = "General";

    private static final String DICTS_FOLDER = "dicts";
    private static final String TOPICS_FOLDER = "topics";

    private final boolean notify;

    /** Installed directions by short prefix (Slid.PrefixFromDirId, e.g. "er"). */
    private HashMap<String, OfflineDirectionInfo> installed = new HashMap<String, OfflineDirectionInfo>();
    /** Folders of the installed directions by short prefix. */
    private HashMap<String, File> folders = new HashMap<String, File>();
    /** What the installed list was read from (path, codes and versions), to see it change. */
    private String installedKey = null;

    /**
     * host and accId are taken as by the online connectors; the offline engine needs no server
     * or account (ONEConnector passes null). useGoogleTranslator is not used offline. With
     * notify, the listener is told (onChangedServiceData) when the installed directions change.
     * The installed directions are read now and their word lists loaded into the engine.
     */
    public OfflineConnector(Context appContext, String host, String accId, boolean useGoogleTranslator, boolean notify) {
        super(appContext.getApplicationContext() != null ? appContext.getApplicationContext() : appContext);
        this.notify = notify;
        readInstalledDirections();
        loadEngineData();
    }

    /**
     * True when a direction is installed whose word lists the engine has not loaded yet, so the
     * first start has data to prepare (shown as loading).
     */
    public static boolean isNeedInitDlg(Context context) {
        try {
            String path = OfflineDirectionsController.getInstalledPath(context);
            for (OfflineDirectionInfo dir : OfflineDirectionsController.getInstalledDirections(context)) {
                File folder = new File(path, dir.getDirCode());
                for (File f : listFiles(new File(folder, DICTS_FOLDER))) {
                    if (!OfflineEngine.isLoaded(f))
                        return true;
                }
            }
        } catch (Exception e) {
            log("isNeedInitDlg: " + e);
        }
        return false;
    }

    //-----------------------------------------------------
    // installed directions and their topics

    /** The files of a folder in name order; none when it is missing. */
    private static List<File> listFiles(File folder) {
        File[] files = folder.listFiles();
        List<File> result = new ArrayList<File>();
        if (files == null)
            return result;
        Arrays.sort(files);
        for (File f : files) {
            if (f.isFile())
                result.add(f);
        }
        return result;
    }

    private static String topicId(File topicFile) {
        String name = topicFile.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Reads the installed directions again when the list changed: the directions offered and
     * their topics (the tpls of the connector). True when it changed.
     */
    private boolean readInstalledDirections() {
        String path = OfflineDirectionsController.getInstalledPath(appContext);
        List<OfflineDirectionInfo> list = OfflineDirectionsController.getInstalledDirections(appContext);
        StringBuilder key = new StringBuilder(path);
        for (OfflineDirectionInfo dir : list) {
            key.append('|').append(dir.getDirCode()).append(':').append(dir.getVersion());
        }
        synchronized (this) {
            if (key.toString().equals(installedKey))
                return false;
        }

        HashMap<String, String> topicNames = readTopicNames();
        HashMap<String, OfflineDirectionInfo> newInstalled = new HashMap<String, OfflineDirectionInfo>();
        HashMap<String, File> newFolders = new HashMap<String, File>();
        ArrayList<Integer> newDirs = new ArrayList<Integer>();
        HashMap<String, ArrayList<Template>> newTpls = new HashMap<String, ArrayList<Template>>();
        for (OfflineDirectionInfo dir : list) {
            Slid src = Slid.FromRFCPrefix(dir.getSource());
            Slid trg = Slid.FromRFCPrefix(dir.getTarget());
            File folder = new File(path, dir.getDirCode());
            // a built-in direction counts once its data lie there too
            if (src == Slid.Unknown || trg == Slid.Unknown || !folder.isDirectory())
                continue;
            int dirId = Slid.MakeDirId(src, trg);
            if (newDirs.contains(dirId))
                continue;

            ArrayList<Template> topics = new ArrayList<Template>();
            topics.add(new Template(TOPIC_GENERAL, topicName(topicNames, TOPIC_GENERAL)));
            for (File f : listFiles(new File(folder, TOPICS_FOLDER))) {
                String id = topicId(f);
                if (findTemplate(topics, id) == null)
                    topics.add(new Template(id, topicName(topicNames, id)));
            }

            newDirs.add(dirId);
            newTpls.put(Integer.toString(dirId), topics);
            newInstalled.put(Slid.PrefixFromDirId(dirId), dir);
            newFolders.put(Slid.PrefixFromDirId(dirId), folder);
        }

        synchronized (this) {
            installed = newInstalled;
            folders = newFolders;
            installedKey = key.toString();
            setServiceData(newDirs, newTpls);
        }
        IPromtServiceListener l = listener;
        if (notify && l != null)
            l.onChangedServiceData();
        return true;
    }

    private static String topicName(HashMap<String, String> names, String id) {
        String name = names.get(id);
        return name != null ? name : id;
    }

    /**
     * The English names of the topics by id, from the topic names downloaded with the catalogue
     * (&lt;Topics&gt;&lt;Topic id="..."&gt;&lt;Name loc="en"&gt;...&lt;/Name&gt;...); none when not downloaded.
     */
    private HashMap<String, String> readTopicNames() {
        final HashMap<String, String> names = new HashMap<String, String>();
        File file = OfflineDirectionsController.getFileTopicsLoc(appContext);
        if (!file.exists())
            return names;
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(file, new DefaultHandler() {
                private String id = null;
                private String loc = null;
                private final StringBuilder text = new StringBuilder();

                @Override
                public void characters(char[] ch, int start, int length) {
                    text.append(ch, start, length);
                }

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) {
                    String name = (localName != null && localName.length() > 0) ? localName : qName;
                    text.setLength(0);
                    if ("Topic".equals(name))
                        id = attributes.getValue("id");
                    else if ("Name".equals(name))
                        loc = attributes.getValue("loc");
                }

                @Override
                public void endElement(String uri, String localName, String qName) {
                    String name = (localName != null && localName.length() > 0) ? localName : qName;
                    if ("Name".equals(name) && id != null && "en".equalsIgnoreCase(loc) && text.toString().trim().length() > 0)
                        names.put(id, text.toString().trim());
                    else if ("Topic".equals(name))
                        id = null;
                }
            });
        } catch (Exception e) {
            log("readTopicNames: " + e);
        }
        return names;
    }

    /** Loads the word lists of every installed direction into the engine; a failure waits for the translation. */
    private void loadEngineData() {
        HashMap<String, File> dirFolders;
        synchronized (this) {
            dirFolders = folders;
        }
        for (File folder : dirFolders.values()) {
            try {
                new OfflineEngine(listFiles(new File(folder, DICTS_FOLDER)));
            } catch (Exception e) {
                log("loadEngineData(" + folder + "): " + e);
            }
        }
    }

    /** The topics of every installed direction, keyed by Integer.toString(Slid.MakeDirId(source, target)). */
    public synchronized HashMap<String, ArrayList<Template>> getAllTopics() {
        HashMap<String, ArrayList<Template>> result = new HashMap<String, ArrayList<Template>>();
        for (String key : tpls.keySet()) {
            result.put(key, new ArrayList<Template>(tpls.get(key)));
        }
        return result;
    }

    /**
     * The installed direction of a short prefix (Slid.PrefixFromDirId, e.g. "er", "e[zh-cn]"), or
     * null when it is not installed offline.
     */
    public OfflineDirectionInfo getDirection(String shortPrefix) {
        readInstalledDirections();
        synchronized (this) {
            return installed.get(shortPrefix);
        }
    }

    //-----------------------------------------------------
    // translation

    @Override
    public boolean isTranslateOffline() {
        return true;
    }

    /** The engine is fast, so both translate at once (no memo of translations). */
    @Override
    public Pair<String, Boolean> translateText(String textToTranslate) throws PromtServiceException {
        return translate(textToTranslate);
    }

    @Override
    public Pair<String, Boolean> translateSimple(String textToTranslate) throws PromtServiceException {
        return translate(textToTranslate);
    }

    /**
     * Translates in the active direction and topic; right is true when the text is a single
     * word.
     */
    private Pair<String, Boolean> translate(String text) throws PromtServiceException {
        String source = text == null ? "" : text.trim();
        if (source.length() == 0)
            return new Pair<String, Boolean>("", false);

        readInstalledDirections();
        Pair<Integer, Integer> dir = getActiveDirection();
        String prefix = Slid.PrefixFromDirId(make_dir_id(dir.left, dir.right));
        File folder;
        String tpl;
        synchronized (this) {
            folder = folders.get(prefix);
            tpl = getTplFor(dir.left, dir.right);
        }
        String dirName = Slid.RfcPrefixFromDirId(make_dir_id(dir.left, dir.right));
        if (folder == null)
            throw new PromtServiceException(4001, "The direction " + dirName + " is not installed offline");

        List<File> wordLists = listFiles(new File(folder, DICTS_FOLDER));
        if (wordLists.isEmpty())
            throw new PromtServiceException(4001, "The language data of " + dirName + " are missing; install the language pack again");
        if (!TOPIC_GENERAL.equals(tpl)) {
            for (File f : listFiles(new File(folder, TOPICS_FOLDER))) {
                if (topicId(f).equals(tpl))
                    wordLists.add(f);
            }
        }

        try {
            OfflineEngine engine = new OfflineEngine(wordLists);
            return new Pair<String, Boolean>(engine.translate(source), TranslateRuConnector.isWord(source));
        } catch (Exception e) {
            throw new PromtServiceException(4001, "The language data of " + dirName + " can't be read: " + e, e);
        }
    }

    /** Reads the installed directions and their word lists again. */
    @Override
    public void restart() {
        synchronized (this) {
            installedKey = null;
        }
        readInstalledDirections();
        loadEngineData();
    }
}
