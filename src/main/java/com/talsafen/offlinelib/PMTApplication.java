package com.talsafen.offlinelib;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.talsafen.content.engine.OfflineDictionaryController;
import com.talsafen.offlinebase.BuildConfig;
import com.talsafen.promtservicelib.IOfflineDictionary;
import com.talsafen.promtservicelib.IOfflineDictionaryInstallation;
import com.talsafen.promtservicelib.IPromtConnector;
import com.talsafen.promtservicelib.OfflineDictionary2;
import com.talsafen.promtservicelib.OfflineDictionary2Installation;

/**
 * The application of a translator product. It holds the product's connector (made by the
 * subclass in getConnector) and the offline word dictionary, which lives in the dictionary
 * folder of the data location (OfflineDictionaryController.getDictionaryDir) and is opened on
 * first use. While the data location is being moved the dictionary is closed and not offered.
 */
public abstract class PMTApplication extends Application {

    /**
     * Application meta-data (boolean) that turns the AppMetrica analytics on; without it the
     * analytics are not started.
     */
    public static final String META_NEED_APP_METRICA = "com.talsafen.NEED_APP_METRICA";

    protected IPromtConnector _connector = null;

    private static PMTApplication sInstance = null;

    /** Held while the dictionary is used, opened or closed. */
    private static final Object sDictionarySync = new Object();
    private static OfflineDictionary2Installation sDictionaryInstallation = null;
    private static OfflineDictionary2 sDictionary = null;

    private static volatile boolean sDataLocationChanging = false;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        initAppMetrica();
    }

    /** The product's connector, made on first use and kept. */
    public abstract IPromtConnector getConnector(Context context);

    /** Starts the AppMetrica analytics; the product does it when isNeedAppMetrica() allows. */
    protected void initAppMetrica() {
    }

    public boolean isNeedAppMetrica() {
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = ai.metaData;
            return meta != null && meta.getBoolean(META_NEED_APP_METRICA, false);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isDeveloperVersion() {
        return BuildConfig.IS_DEVELOPER_VER;
    }

    /** The data folder is about to move: its files must not stay open. */
    public void beforeChangeDataPath() {
        closeOfflineDictionary();
    }

    /** The data folder has moved: the dictionary is opened again, from the new place, on next use. */
    public void updateDataLocation() {
        closeOfflineDictionary();
    }

    public void setDataLocationChanging(boolean changing) {
        sDataLocationChanging = changing;
    }

    public boolean isDataLocationChanging() {
        return sDataLocationChanging;
    }

    /** Closes the dictionary's files; it is opened again on next use (for example after an install). */
    public static void closeOfflineDictionary() {
        synchronized (sDictionarySync) {
            if (sDictionaryInstallation != null)
                sDictionaryInstallation.close();
            sDictionaryInstallation = null;
            sDictionary = null;
        }
    }

    /**
     * The installation in the dictionary folder (it may hold nothing: isEmpty/isValid tell);
     * null before the application is created or while the data location moves.
     */
    public static IOfflineDictionaryInstallation getOfflineDictionaryInstallation() {
        synchronized (sDictionarySync) {
            return getInstallation();
        }
    }

    /** The dictionary, or null when none is installed (or the data location moves). */
    public static IOfflineDictionary getOfflineDictionary() {
        synchronized (sDictionarySync) {
            if (sDataLocationChanging)
                return null;
            if (sDictionary == null) {
                OfflineDictionary2Installation installation = getInstallation();
                if (installation == null || !installation.isValid())
                    return null;
                sDictionary = new OfflineDictionary2(installation);
            }
            return sDictionary;
        }
    }

    /** The lock to hold while the dictionary is used. */
    public static Object getOfflineDictionarySync() {
        return sDictionarySync;
    }

    private static OfflineDictionary2Installation getInstallation() {
        if (sDataLocationChanging || sInstance == null)
            return null;
        if (sDictionaryInstallation == null)
            sDictionaryInstallation = new OfflineDictionary2Installation(
                    OfflineDictionaryController.getDictionaryDir(sInstance), sInstance, false);
        return sDictionaryInstallation;
    }
}
