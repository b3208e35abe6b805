package com.garleno.sdk.apps;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class InstalledAppsCollector {

    /**
     * Gathers installed package names. Without a package manager or any installed apps, the list
     * stays empty. Null entries are skipped.
     */
    public InstalledAppsCollector(Context context, String appKey, String token, String userId) {
        PackageManager packageManager = context.getPackageManager();
        if (packageManager != null) {
            List<ApplicationInfo> list = packageManager.getInstalledApplications(0);
            if (list != null && list.size() > 0) {
                list = context.getPackageManager().getInstalledApplications(0);
                Iterator<ApplicationInfo> it = list.iterator();
                while (it.hasNext()) {
                    ApplicationInfo applicationInfo = it.next();
                    if (applicationInfo != null) {
                        appIds.add(applicationInfo.packageName);
                    }
                }
            }
        }
    }

    @SerializedName("appIds")
    private List<String> appIds;

    {
        // Instance initializers run before the constructor body, so this list exists when the
        // constructor adds to it.
        appIds = new ArrayList<>();
    }
}
