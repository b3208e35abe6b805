package com.talsafen.promtservicelib;

import android.content.Context;

import com.talsafen.promtservicelib.configfile.ConfigFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * The online translator: a client of the translation service at ConfigFile.getTranslationUrl().
 * <p>
 * Requests (all answers are JSON in UTF-8; a failure is a non-200 status with {"error":"..."}):
 * <ul>
 * <li>GET /directions gives the directions and the templates of each:
 * {"provider":"promt","directions":[{"src":"en","trg":"ru","templates":[{"id":"General","name":"General"},...]},...]};
 * languages are RFC prefixes (Slid.RFCPrefix). The answer is kept in the cache file
 * (getCacheFileName) and read from there when the service can't be reached.</li>
 * <li>POST /detect, form text=... gives {"lang":"en"} ("" when the text has no letters).</li>
 * <li>POST /translate, form src, trg, tpl, text, word (1 when the text is a single word) gives
 * {"src":"en","trg":"ru","tpl":"General","provider":"promt","word":false,"translation":"..."}, or
 * for a word the service knows "word":true and "dictionary":{...} (read by
 * WordTranlationResultParser).</li>
 * </ul>
 * The account id goes along in the header X-Account-Id. A service that can't be reached gives
 * PromtServiceException 404.
 */
public class TranslateRuConnector extends BaseConnector {

    private static final String CACHE_FILE = "TranslateRuServiceData.json";
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 20000;
    /** Directions are fetched again on use when the last try failed this long ago. */
    private static final long RELOAD_INTERVAL = 30000;

    private static final Pattern WORD = Pattern.compile("\\p{L}+(?:['\u2019-]\\p{L}+)*");

    protected final String accId;
    protected final String accKey;
    protected final String license;
    protected final boolean useGoogleTranslator;

    private final String serviceUrl;
    private volatile String trTextUrl;
    private volatile String provider = "";
    /** The directions answer held now (from the service or from the cache file). */
    private volatile String serviceData = null;
    private volatile boolean dataFromServer = false;
    private volatile long lastLoadAttempt = 0;
    private final Object loadLock = new Object();

    public TranslateRuConnector(Context appContext, String accId, String accKey) {
        this(appContext, accId, accKey, null, false);
    }

    public TranslateRuConnector(Context appContext, String accId, String accKey, boolean useGoogleTranslator) {
        this(appContext, accId, accKey, null, useGoogleTranslator);
    }

    /**
     * Reads only what the cache file holds; the service is asked on first use (or by
     * loadServiceData/restart), so that the connector can be made on any thread.
     */
    public TranslateRuConnector(Context appContext, String accId, String accKey, String license, boolean useGoogleTranslator) {
        super(appContext.getApplicationContext() != null ? appContext.getApplicationContext() : appContext);
        this.accId = accId;
        this.accKey = accKey;
        this.license = license;
        this.useGoogleTranslator = useGoogleTranslator;
        serviceUrl = ConfigFile.getTranslationUrl();
        trTextUrl = serviceUrl + "/";
        readCache();
    }

    /** The name of the file (in getFilesDir()) that keeps the directions and templates last loaded. */
    public static String getCacheFileName(Context context) {
        return CACHE_FILE;
    }

    //-----------------------------------------------------
    // directions and templates

    @Override
    public void loadServiceData() throws PromtServiceException {
        synchronized (loadLock) {
            lastLoadAttempt = System.currentTimeMillis();
            try {
                String json = call("/directions", null);
                boolean changed = !json.equals(serviceData);
                applyServiceData(json);
                dataFromServer = true;
                writeCache(json);
                IPromtServiceListener l = listener;
                if (changed && l != null)
                    l.onChangedServiceData();
            } catch (PromtServiceException e) {
                log("loadServiceData: " + e.getMessage());
                // What was loaded before (or kept in the cache file) still serves.
                if (getDirectionCount() == 0 && !readCache())
                    throw e;
            }
        }
    }

    private synchronized int getDirectionCount() {
        return dirs.size();
    }

    /** Asks the service for the directions unless it answered already or was tried just now. */
    private void ensureLoaded() {
        if (dataFromServer || System.currentTimeMillis() - lastLoadAttempt < RELOAD_INTERVAL)
            return;
        try {
            loadServiceData();
        } catch (Exception e) {
            log("ensureLoaded: " + e);
        }
    }

    private void applyServiceData(String json) throws PromtServiceException {
        ArrayList<Integer> newDirs = new ArrayList<Integer>();
        HashMap<String, ArrayList<Template>> newTpls = new HashMap<String, ArrayList<Template>>();
        String newProvider;
        try {
            JSONObject root = new JSONObject(json);
            newProvider = root.optString("provider", "");
            JSONArray arr = root.getJSONArray("directions");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject d = arr.getJSONObject(i);
                Slid src = Slid.FromRFCPrefix(d.getString("src"));
                Slid trg = Slid.FromRFCPrefix(d.getString("trg"));
                if (src == Slid.Unknown || trg == Slid.Unknown)
                    continue;
                int dir = Slid.MakeDirId(src, trg);
                if (newDirs.contains(dir))
                    continue;
                ArrayList<Template> list = new ArrayList<Template>();
                JSONArray t = d.optJSONArray("templates");
                for (int j = 0; t != null && j < t.length(); j++) {
                    JSONObject o = t.getJSONObject(j);
                    String id = o.getString("id");
                    list.add(new Template(id, o.optString("name", id)));
                }
                newDirs.add(dir);
                newTpls.put(Integer.toString(dir), list);
            }
        } catch (JSONException e) {
            throw new PromtServiceException(500, "Bad directions answer: " + e.getMessage(), e);
        }
        setServiceData(newDirs, newTpls);
        serviceData = json;
        if (!newProvider.isEmpty())
            provider = newProvider;
    }

    private boolean readCache() {
        try {
            InputStream in = appContext.openFileInput(getCacheFileName(appContext));
            try {
                applyServiceData(PMTUtils.readString(in));
                return true;
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            return false;
        } catch (Exception e) {
            log("readCache: " + e);
            return false;
        }
    }

    private void writeCache(String json) {
        try {
            OutputStream out = appContext.openFileOutput(getCacheFileName(appContext), Context.MODE_PRIVATE);
            try {
                out.write(json.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            log("writeCache: " + e);
        }
    }

    @Override
    public ArrayList<Integer> getDirections() {
        ensureLoaded();
        return super.getDirections();
    }

    @Override
    public ArrayList<Integer> getInputLangs(int targetLangId) {
        ensureLoaded();
        return super.getInputLangs(targetLangId);
    }

    @Override
    public ArrayList<Integer> getOutputLangs(int sourceLangId) {
        ensureLoaded();
        return super.getOutputLangs(sourceLangId);
    }

    @Override
    public ArrayList<Template> getTemplates(int sourceLangId, int targetLangId) {
        ensureLoaded();
        return super.getTemplates(sourceLangId, targetLangId);
    }

    //-----------------------------------------------------
    // translation

    @Override
    public Pair<String, Boolean> translateText(String textToTranslate) throws PromtServiceException {
        return translate(textToTranslate, true);
    }

    @Override
    public Pair<String, Boolean> translateSimple(String textToTranslate) throws PromtServiceException {
        return translate(textToTranslate, false);
    }

    /** A single word: letters, with inner hyphens or apostrophes. */
    public static boolean isWord(String text) {
        return WORD.matcher(text).matches();
    }

    private Pair<String, Boolean> translate(String text, boolean useMemo) throws PromtServiceException {
        ensureLoaded();
        String source = text == null ? "" : text.trim();
        if (source.isEmpty())
            return new Pair<String, Boolean>("", false);

        Pair<Integer, Integer> dir = getActiveDirection();
        if (dir.left == Slid.Auto.Id())
            dir = detectDirection(source, dir.right);
        int src = dir.left;
        int trg = dir.right;
        String tpl = getTplFor(src, trg);

        String key = TranslationCache.makeKey(make_dir_id(src, trg), tpl, source);
        if (useMemo) {
            Pair<String, Boolean> known = TranslationCache.get(key);
            if (known != null)
                return known;
        }

        boolean word = isWord(source);
        String form = "src=" + enc(Slid.FromId(src).RFCPrefix()) + "&trg=" + enc(Slid.FromId(trg).RFCPrefix())
                + "&tpl=" + enc(tpl) + "&word=" + (word ? "1" : "0") + "&text=" + enc(source);
        Pair<String, Boolean> result;
        try {
            JSONObject answer = new JSONObject(call("/translate", form));
            String p = answer.optString("provider", "");
            if (!p.isEmpty())
                provider = p;
            if (answer.optBoolean("word", false))
                result = new Pair<String, Boolean>(answer.getJSONObject("dictionary").toString(), true);
            else
                result = new Pair<String, Boolean>(answer.getString("translation"), false);
        } catch (JSONException e) {
            throw new PromtServiceException(500, "Bad translation answer: " + e.getMessage(), e);
        }
        TranslationCache.put(key, result);
        return result;
    }

    /**
     * Auto source: the service names the language of the text, which becomes the active source
     * (the listener is told). When that language does not translate into the target, its first
     * target is taken; when it is not a source at all, the first source into the target.
     */
    private Pair<Integer, Integer> detectDirection(String text, int trg) throws PromtServiceException {
        String lang;
        try {
            lang = new JSONObject(call("/detect", "text=" + enc(text))).optString("lang", "");
        } catch (JSONException e) {
            throw new PromtServiceException(500, "Bad detection answer: " + e.getMessage(), e);
        }
        int src = lang.isEmpty() ? Slid.Unknown.Id() : Slid.FromRFCPrefix(lang).Id();
        if (src <= 0 || getOutputLangs(src).isEmpty()) {
            ArrayList<Integer> sources = getInputLangs(trg);
            if (sources.isEmpty())
                throw new PromtServiceException(400, "No direction into " + Slid.FromId(trg).name());
            src = sources.get(0);
        }
        if (!getDirections().contains(make_dir_id(src, trg)))
            trg = getOutputLangs(src).get(0);
        setActiveDirection(src, trg, true);
        return new Pair<Integer, Integer>(src, trg);
    }

    //-----------------------------------------------------
    // requests

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** GET (form null) or POST of a form to serviceUrl + path; gives the answer's body. */
    private String call(String path, String form) throws PromtServiceException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(serviceUrl + path).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestProperty("Accept", "application/json");
            if (accId != null)
                conn.setRequestProperty("X-Account-Id", accId);
            if (form != null) {
                byte[] body = form.getBytes("UTF-8");
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            int status = conn.getResponseCode();
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String answer = in == null ? "" : PMTUtils.readString(in);
            if (in != null)
                in.close();
            if (status != HttpURLConnection.HTTP_OK) {
                String msg = answer;
                try {
                    msg = new JSONObject(answer).optString("error", answer);
                } catch (JSONException e) {
                }
                throw new PromtServiceException(status, msg);
            }
            return answer;
        } catch (IOException e) {
            throw new PromtServiceException(404, "The translation service can't be reached: " + e, e);
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    //-----------------------------------------------------

    @Override
    public boolean isTranslationProviderSupported() {
        return true;
    }

    @Override
    public String getTrProvider() {
        return provider;
    }

    @Override
    public String getBaseTrTextUrl() {
        return trTextUrl;
    }

    @Override
    public void setTrTextUrl(String url) {
        if (url != null && !url.isEmpty())
            trTextUrl = url;
    }

    /** Loads the directions again (the memo of translations is dropped). */
    @Override
    public void restart() {
        dataFromServer = false;
        lastLoadAttempt = 0;
        TranslationCache.clear();
        try {
            loadServiceData();
        } catch (Exception e) {
            log("restart: " + e);
        }
    }
}
