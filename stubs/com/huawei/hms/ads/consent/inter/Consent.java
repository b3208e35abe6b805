// Stand-in for the Huawei Ads consent SDK (not served): there is no consent server here, so the status stays
// UNKNOWN with no consent needed and no ad providers, answered later on the main thread.
package com.huawei.hms.ads.consent.inter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.huawei.hms.ads.consent.bean.AdProvider;
import com.huawei.hms.ads.consent.constant.ConsentStatus;

import java.util.ArrayList;

public final class Consent {

    private static Consent instance;

    private Consent() {
    }

    public static synchronized Consent getInstance(Context context) {
        if (instance == null)
            instance = new Consent();
        return instance;
    }

    public void requestConsentUpdate(final ConsentUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(ConsentStatus.UNKNOWN, false, new ArrayList<AdProvider>());
            }
        });
    }
}
