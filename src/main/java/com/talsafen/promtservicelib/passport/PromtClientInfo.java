package com.talsafen.promtservicelib.passport;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tells the passport server which client sends a request: the headers every passport request
 * carries.
 */
public class PromtClientInfo {

    private static final String HEADER_APP_ID = "X-Client-AppId";
    private static final String HEADER_APP_VERSION = "X-Client-AppVersion";
    private static final String HEADER_DEVICE_ID = "X-Client-DeviceId";
    private static final String HEADER_OS = "X-Client-OS";

    /**
     * @return the application id, its version name, the passport device id (when one has been
     *         made) and the OS ("Android " and its version)
     */
    public static Map<String, String> getInfoHeaders(Context context) {
        Map<String, String> headers = new LinkedHashMap<String, String>();
        String packageName = context.getPackageName();
        headers.put(HEADER_APP_ID, packageName);
        String version = null;
        try {
            version = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        headers.put(HEADER_APP_VERSION, version == null ? "" : version);
        String deviceId = PromtPassportUtils.getDeviceId(context);
        if (!TextUtils.isEmpty(deviceId))
            headers.put(HEADER_DEVICE_ID, deviceId);
        headers.put(HEADER_OS, "Android " + Build.VERSION.RELEASE);
        return headers;
    }
}
