// Stand-in for Huawei HiAnalytics (not served): analytics that accepts events and screens and records nothing.
package com.huawei.hms.analytics;

import android.app.Activity;
import android.os.Bundle;

public class HiAnalyticsInstance {

    HiAnalyticsInstance() {
    }

    public void onEvent(String eventName, Bundle params) {
    }

    public void setCurrentActivity(Activity activity, String screenName, String screenClassOverride) {
    }
}
