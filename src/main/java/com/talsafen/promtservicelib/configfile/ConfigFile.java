package com.talsafen.promtservicelib.configfile;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * The app's addresses and outside ids, from the setting file config.properties that ships with
 * the app beside this class. Every service address derives from its "server" entry: translation
 * at server + "/translation", content at server + "/content", sign-in at server + "/passport".
 */
public class ConfigFile {

    private static final String CONFIG_FILE = "config.properties";

    private static Properties props = null;

    private static synchronized Properties getProps() {
        if (props == null) {
            Properties p = new Properties();
            InputStream in = ConfigFile.class.getResourceAsStream(CONFIG_FILE);
            if (in != null) {
                try {
                    p.load(new InputStreamReader(in, "UTF-8"));
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }
            props = p;
        }
        return props;
    }

    private static String get(String name, String def) {
        return getProps().getProperty(name, def).trim();
    }

    /** The server address, without a trailing slash. */
    public static String getServerUrl() {
        String url = get("server", "");
        while (url.endsWith("/"))
            url = url.substring(0, url.length() - 1);
        return url;
    }

    public static String getTranslationUrl() {
        return getServerUrl() + "/translation";
    }

    public static String getContentUrl() {
        return getServerUrl() + "/content";
    }

    public static String getPassportUrl() {
        return getServerUrl() + "/passport";
    }

    public static String getPassportApiUrl(Context context) {
        return getPassportUrl() + "/api";
    }

    public static String getPassportRegisterUrl(Context context) {
        return getPassportUrl() + "/register";
    }

    public static String getRestorePasswordUrl(Context context) {
        return getPassportUrl() + "/restore";
    }

    public static String getAdmobAppId() {
        return get("admob.app.id", "");
    }

    public static String getAdmobUnitId() {
        return get("admob.unit.id", "");
    }

    public static String getGoogleClientId() {
        return get("google.client.id", "");
    }

    public static String getFBClientId() {
        return get("facebook.client.id", "");
    }

    /** A decimal number (the VK SDK takes it as an int). */
    public static String getVKClientId() {
        return get("vk.client.id", "0");
    }
}
