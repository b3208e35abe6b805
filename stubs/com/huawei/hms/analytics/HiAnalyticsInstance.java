// Stand-in for Huawei HiAnalytics (not served): analytics that accepts events and screens and sends nothing; it keeps
// the events it was given, which getEvents (not of the SDK) reads back.
package com.huawei.hms.analytics;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class HiAnalyticsInstance {

    private final List<String> eventNames = new ArrayList<>();
    private final List<Bundle> eventParams = new ArrayList<>();

    HiAnalyticsInstance() {
    }

    public synchronized void onEvent(String eventName, Bundle params) {
        eventNames.add(eventName);
        eventParams.add(new Bundle(params));
    }

    public void setCurrentActivity(Activity activity, String screenName, String screenClassOverride) {
    }

    /** Not of the SDK: the parameters of the events named eventName given so far, oldest first. */
    public synchronized List<Bundle> getEvents(String eventName) {
        List<Bundle> out = new ArrayList<>();
        for (int i = 0; i < eventNames.size(); i++)
            if (eventNames.get(i).equals(eventName))
                out.add(eventParams.get(i));
        return out;
    }
}
