package com.talsafen.pmtappfree;

import android.content.Intent;

import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;
import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;

import java.io.Serializable;
import java.lang.ref.WeakReference;

/**
 * The activity is held through a WeakReference so that a pending update check does not keep it
 * alive. Update info found by the check is stored on the activity.
 */
public class UpdateCallBack implements CheckUpdateCallBack {
	private static final int DEFAULT_VALUE = 0;

    private WeakReference<HwTRRUActivity> weakMainActivity;

    public UpdateCallBack(HwTRRUActivity mainActivity) {
		weakMainActivity = new WeakReference<>(mainActivity);
	}



    /**
     * a function to process the update information
     *
     * @param intent carries the update status and, on success, an ApkUpgradeInfo object
     */
    @Override
    public void onUpdateInfo(final Intent intent) {
        if(intent != null) {
            HwTRRUActivity mainActivity = null;

            // If the activity has already been collected, mainActivity stays null and the update
            // info is dropped.
            if (weakMainActivity!=null && weakMainActivity.get() != null) {
                mainActivity = weakMainActivity.get();
            }
            // Missing extras read as 0. A null intent is ignored entirely.
            int status = intent.getIntExtra("status", DEFAULT_VALUE);

            int failcause = intent.getIntExtra("failcause", DEFAULT_VALUE);

            String failreason = intent.getStringExtra("failreason");

            Serializable object = intent.getSerializableExtra("updatesdk_update_info");
            // The value is stored only when the extra really is an ApkUpgradeInfo and the activity
            // is still alive.
            if (object instanceof ApkUpgradeInfo && mainActivity != null) {
                mainActivity.apkUpgradeInfo = (ApkUpgradeInfo) object;
            }
        }
    }

    /**
     * a function to process status codes of the market install process
     *
     * @param intent passes down the market install status
     */
    @Override
    public void onMarketInstallInfo(final Intent intent) {
    }

    /**
     * a function to process error codes of update from the store
     *
     * @param i the value is the error number returned from a store
     */
    @Override
    public void onUpdateStoreError(int i) {
    }

    /**
     * a function to process error codes of market install from the store
     *
     * @param i the value is the error number returned from a store
     */
    @Override
    public void onMarketStoreError(int i) {
    }



}
