package com.talsafen.promtservicelib;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * What every translator has in common: the directions it offers with their templates, the active
 * direction and template, and the listener to tell about changes. A subclass fills the
 * directions and templates (setServiceData) and translates.
 */
public abstract class BaseConnector implements IPromtConnector, IForvoConnector {

    private static final String TAG = "PromtConnector";

    /** A template (topic) of a direction: the id sent to the translator and the name shown. */
    public static class Template {
        public String id;
        public String name;

        public Template(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    protected Context appContext;

    /** Templates per direction, keyed by Integer.toString(make_dir_id(source, target)). */
    protected HashMap<String, ArrayList<Template>> tpls = new HashMap<String, ArrayList<Template>>();

    /** The direction ids offered, in the order they were given. */
    protected ArrayList<Integer> dirs = new ArrayList<Integer>();

    protected int activeSrc = 0;
    protected int activeTrg = 0;
    protected String activeTpl = "";

    protected IPromtServiceListener listener = null;

    private boolean rtlSource = false;

    protected BaseConnector(Context appContext) {
        this.appContext = appContext;
    }

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    /** Escapes the five XML special characters, so that a text can stand inside an XML element. */
    public static String normalizeForXML(String text) {
        if (text == null)
            return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** The direction id of a language pair, as Slid.MakeDirId gives it. */
    protected int make_dir_id(int src, int trg) {
        return Slid.MakeDirId(Slid.FromId(src), Slid.FromId(trg));
    }

    /**
     * Replaces the directions and templates. The active direction is kept when it is still
     * offered (a source of Auto counts when some source translates into the target); otherwise
     * the first direction becomes active.
     */
    protected synchronized void setServiceData(ArrayList<Integer> newDirs, HashMap<String, ArrayList<Template>> newTpls) {
        dirs = newDirs;
        tpls = newTpls;
        boolean valid = activeSrc == Slid.Auto.Id()
                ? activeTrg != 0 && getInputLangs(activeTrg).size() > 0
                : dirs.contains(make_dir_id(activeSrc, activeTrg));
        if (!valid && dirs.size() > 0) {
            int dir = dirs.get(0);
            activeSrc = dir & 0xFFFF;
            activeTrg = dir >> 16;
        }
    }

    @Override
    public void setListner(IPromtServiceListener listener) {
        this.listener = listener;
    }

    @Override
    public void loadServiceData() throws PromtServiceException {
    }

    @Override
    public synchronized ArrayList<Integer> getDirections() {
        return new ArrayList<Integer>(dirs);
    }

    @Override
    public synchronized ArrayList<Integer> getInputLangs(int targetLangId) {
        ArrayList<Integer> langs = new ArrayList<Integer>();
        for (int dir : dirs) {
            int src = dir & 0xFFFF;
            if ((targetLangId == 0 || (dir >> 16) == targetLangId) && !langs.contains(src))
                langs.add(src);
        }
        return langs;
    }

    @Override
    public synchronized ArrayList<Integer> getOutputLangs(int sourceLangId) {
        ArrayList<Integer> langs = new ArrayList<Integer>();
        for (int dir : dirs) {
            int trg = dir >> 16;
            if ((sourceLangId == Slid.Auto.Id() || (dir & 0xFFFF) == sourceLangId) && !langs.contains(trg))
                langs.add(trg);
        }
        return langs;
    }

    @Override
    public synchronized ArrayList<Template> getTemplates(int sourceLangId, int targetLangId) {
        ArrayList<Template> result = new ArrayList<Template>();
        if (sourceLangId != Slid.Auto.Id()) {
            ArrayList<Template> list = tpls.get(Integer.toString(make_dir_id(sourceLangId, targetLangId)));
            if (list != null)
                result.addAll(list);
            return result;
        }
        // Auto: the templates of every direction into the target, each id once.
        for (int src : getInputLangs(targetLangId)) {
            ArrayList<Template> list = tpls.get(Integer.toString(make_dir_id(src, targetLangId)));
            if (list == null)
                continue;
            for (Template t : list) {
                if (findTemplate(result, t.id) == null)
                    result.add(t);
            }
        }
        return result;
    }

    protected static Template findTemplate(ArrayList<Template> list, String id) {
        if (list == null || id == null)
            return null;
        for (Template t : list) {
            if (t.id.equals(id))
                return t;
        }
        return null;
    }

    @Override
    public synchronized Pair<Integer, Integer> getActiveDirection() {
        return new Pair<Integer, Integer>(activeSrc, activeTrg);
    }

    @Override
    public void setActiveDirection(int sourceLangId, int targetLangId, boolean notify) {
        synchronized (this) {
            activeSrc = sourceLangId;
            activeTrg = targetLangId;
        }
        IPromtServiceListener l = listener;
        if (l == null)
            return;
        boolean rtl = isRTL(sourceLangId);
        if (rtl != rtlSource) {
            rtlSource = rtl;
            l.setRTLGravity(rtl);
        }
        if (notify)
            l.onChangeDirection();
    }

    private static boolean isRTL(int langId) {
        Slid lang = Slid.FromId(langId);
        return lang == Slid.Arabic || lang == Slid.Hebrew || lang == Slid.Persian || lang == Slid.Urdu;
    }

    @Override
    public synchronized String getActiveTpl() {
        return activeTpl;
    }

    @Override
    public synchronized void setActiveTpl(String tplId) {
        activeTpl = tplId == null ? "" : tplId;
    }

    /**
     * The template to translate with in a direction: the active one when the direction has it,
     * else the direction's first; "" when it has none.
     */
    protected synchronized String getTplFor(int src, int trg) {
        ArrayList<Template> list = tpls.get(Integer.toString(make_dir_id(src, trg)));
        if (list == null || list.isEmpty())
            return "";
        Template t = findTemplate(list, activeTpl);
        return t != null ? t.id : list.get(0).id;
    }

    @Override
    public boolean isTranslateOffline() {
        return false;
    }

    @Override
    public boolean isTranslationProviderSupported() {
        return false;
    }

    @Override
    public String getTrProvider() {
        return "";
    }

    @Override
    public String getBaseTrTextUrl() {
        return "";
    }

    @Override
    public void setTrTextUrl(String url) {
    }

    @Override
    public boolean checkDirVersion(int sourceLangId, int targetLangId) {
        return true;
    }

    @Override
    public void restart() {
    }

    @Override
    public void close() {
        listener = null;
    }
}
