// Stand-in for Huawei JOS app update (not served): there is no AppGallery here, so every check reports "no update"
// (status 3, no update info), later on the main thread, and there is never an update dialog to show.
package com.huawei.hms.jos;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;
import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;

public class AppUpdateClient {

    /** The update SDK's status code for "no newer version". */
    static final int NO_UPGRADE_INFO = 3;

    AppUpdateClient() {
    }

    public void checkAppUpdate(Context context, final CheckUpdateCallBack callBack) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.putExtra("status", NO_UPGRADE_INFO);
                callBack.onUpdateInfo(intent);
            }
        });
    }

    public void showUpdateDialog(Context context, ApkUpgradeInfo info, boolean forceUpdate) {
    }
}
