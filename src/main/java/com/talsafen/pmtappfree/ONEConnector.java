/*
 * Adds offline translation to the online connector. Each translate call first asks isOfflineDir()
 * whether the active direction should go to the OfflineConnector, and otherwise falls through to
 * the superclass. Offline is chosen only when an OfflineConnector exists, the active direction is
 * installed offline, and either the PREF_OFFLINE_TRANS preference is not "1" or the network is
 * down. Online template ids are mapped to offline ones by case-insensitive name and cached in
 * _mapOfflineTopics until restart(). _oc is created lazily and stays null if construction throws,
 * in which case isOfflineDir() reports online.
 */
package com.talsafen.pmtappfree;

import android.content.Context;
import android.content.SharedPreferences;

import com.talsafen.offlinelib.OfflineConnector;
import com.talsafen.promtservicelib.BaseConnector;
import com.talsafen.promtservicelib.PMTNetUtils;
import com.talsafen.promtservicelib.Pair;
import com.talsafen.promtservicelib.PromtServiceException;
import com.talsafen.promtservicelib.Slid;
import com.talsafen.promtservicelib.TranslateRuConnector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ONEConnector extends TranslateRuConnector {

    /**
     * Offline engine: null until initOfflineConnector() succeeds, and reset by restart().
     */
    OfflineConnector _oc;
    /**
     * For each direction key, maps an online template id to an offline template id. Built lazily
     * by getOfflineTopicId().
     */
    HashMap<String, HashMap<String, String >> _mapOfflineTopics = null;

    /**
     * Each constructor tries to create the offline engine right after the superclass setup. A
     * failure leaves _oc null rather than failing construction.
     */
    public ONEConnector(Context appContext, String host, String accId) {
        super(appContext, host, accId);
        initOfflineConnector(appContext);
    }

    public ONEConnector(Context appContext, String host, String accId, boolean useGoogleTranslator) {
        super(appContext, host, accId, useGoogleTranslator);
        initOfflineConnector(appContext);
    }

    public ONEConnector(Context appContext, String host, String accId, String license, boolean useGoogleTranslator) {
        super(appContext, host, accId, license, useGoogleTranslator);
        initOfflineConnector(appContext);
    }

    /**
     * Walks the online templates in tpls. Directions absent offline are skipped entirely. Within a
     * kept direction, only templates that have a same-named offline template get an entry, so a
     * direction can map to an empty map. For example, online id "7" named "Business" and offline
     * id "b2" named "business" give "7" -> "b2".
     */
    private HashMap<String, HashMap<String, String>> createMapOfflineTopics() {
        if (_oc == null) {
            return null;
        }

        HashMap<String, HashMap<String, String>> result = new HashMap<String, HashMap<String, String>>();
        HashMap<String, ArrayList<Template>> offlineTopics = _oc.getAllTopics();
        Set<Map.Entry<String, ArrayList<Template>>> onlineTopics = tpls.entrySet();
        Iterator<Map.Entry<String, ArrayList<Template>>> it = onlineTopics.iterator();
        while (it.hasNext()) {
            Map.Entry<String, ArrayList<Template>> eocem = it.next();
            if (!offlineTopics.containsKey(eocem.getKey())) {
                continue;
            }

            HashMap<String, String> dirTopics = new HashMap<String, String>();
            ArrayList<Template> dirOfflineTopics = offlineTopics.get(eocem.getKey());
            Iterator<Template> it_ = eocem.getValue().iterator();
            while (it_.hasNext()) {
                Template t = it_.next();

                Template ot = findTopicByName(t.name, dirOfflineTopics);
                if (null == ot) {
                    continue;
                }

                dirTopics.put(t.id, ot.id);
            }
            result.put(eocem.getKey(), dirTopics);
        }

        return result;
    }

    /**
     * Linear, case-insensitive search over the list: the first match wins, and null is returned if
     * none matches.
     */
    private Template findTopicByName(String name, ArrayList<Template> topics) {
        Iterator<Template> it = topics.iterator();
        while (it.hasNext()) {
            Template t = it.next();
            if (t.name.equalsIgnoreCase(name)) {
                return t;
            }
        }

        return null;
    }

    /**
     * The map is built lazily on first use and then kept until restart(). A null result is not cached, so the
     * build is retried on the next call. Any miss returns srcTplId unchanged.
     */
    private String getOfflineTopicId(String dirId, String srcTplId) {
        if (null == _mapOfflineTopics) {
            _mapOfflineTopics = createMapOfflineTopics();
            if (null == _mapOfflineTopics)
                return srcTplId;
        }

        // Callers pass Integer.toString(make_dir_id(...)), so a direction matches only if its tpls
        // key has that same string form.
        if (!_mapOfflineTopics.containsKey(dirId)) {
            return srcTplId;
        }

        if (!_mapOfflineTopics.get(dirId).containsKey(srcTplId))
            return srcTplId;

        return _mapOfflineTopics.get(dirId).get(srcTplId);
    }

    private boolean isOfflineDir() {
        if (null == _oc) {
            // установки не завершена установка
            return false;
        }
        SharedPreferences prefs = appContext.getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);
        // A missing preference counts as "1".
        String ot = prefs.getString("PREF_OFFLINE_TRANS", "1");
        // online translation is preferred while the network is available
        if (ot.equalsIgnoreCase("1")) {
            if (PMTNetUtils.isNetworkConnected(appContext))
                return false;
        }
        // проверка на установку начального оффлайн направления
        try {
            initOfflineConnector(appContext);
        } catch (Exception e) {
        }
        Pair<Integer, Integer> pdir = getActiveDirection();
        // The active direction pair is turned into the short prefix id used by the offline engine.
        // A non-null direction for it means that pair is installed offline.
        String shortDirId = Slid.PrefixFromDirId(Slid.MakeDirId(Slid.FromId(pdir.left), Slid.FromId(pdir.right)));
        if (_oc.getDirection(shortDirId) != null) {
            return true;
        }
        return false;
    }

    /**
     * Creates _oc at most once. Exceptions are printed and swallowed, so callers must still check
     * _oc for null.
     */
    protected void initOfflineConnector(Context appContext) {
        try {
            if (null == _oc) {
                _oc = new OfflineConnector(appContext, null, null, false, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isTranslateOffline() {
        return isOfflineDir();
    }

    //-----------------------------------------------------
    @Override
    public void restart() {
        BaseConnector.log("restart()");

        // Both fields are dropped before re-creating, so the topic map is rebuilt against the new
        // engine on its next use.
        _oc = null;
        _mapOfflineTopics = null;
        initOfflineConnector(appContext);

        if (null != _oc)
            _oc.restart();
    }

    //-----------------------------------------------------
    @Override
    public Pair<String, Boolean> translateSimple(String textToTranslate) throws PromtServiceException {

        if (isOfflineDir()) {

            // set offline dir
            Pair<Integer, Integer> pdir = getActiveDirection();
            // Direction and template are pushed into the offline engine on every call, since the
            // active online direction or template may differ from the last call.
            _oc.setActiveDirection(pdir.left, pdir.right, false);

            // set offline topic
            String dirId = Integer.toString(make_dir_id(pdir.left, pdir.right));
            _oc.setActiveTpl(getOfflineTopicId(dirId, getActiveTpl()));

            // translate
            return _oc.translateSimple(textToTranslate);
        }

        // translate one
        return super.translateSimple(textToTranslate);
    }

    //-----------------------------------------------------
    @Override
    public Pair<String, Boolean> translateText(String textToTranslate) throws PromtServiceException {
        // Retries engine creation first, so isOfflineDir() can see an engine even when the
        // constructor's attempt failed.
        initOfflineConnector(appContext);

        if (isOfflineDir()) {

            // set offline dir
            Pair<Integer, Integer> pdir = getActiveDirection();
            _oc.setActiveDirection(pdir.left, pdir.right, false);

            // set offline topic
            String dirId = Integer.toString(make_dir_id(pdir.left, pdir.right));
            _oc.setActiveTpl(getOfflineTopicId(dirId, getActiveTpl()));

            // translate
            return _oc.translateText(textToTranslate);
        }

        // translate one
        return super.translateText(textToTranslate);
    }
}
