// Stand-in for the Huawei HMS base SDK (not served): the status of an HMS call, possibly with a screen that resolves
// it (sign-in, checkout). No such screen exists here: starting the resolution answers the activity later on the main
// thread with RESULT_CANCELED and no data, as if the user had backed out of it.
package com.huawei.hms.support.api.client;

import android.app.Activity;
import android.content.IntentSender;
import android.os.Handler;
import android.os.Looper;

import standin.ActivityResults;

public class Status {

    private final boolean resolution;

    public Status(boolean resolution) {
        this.resolution = resolution;
    }

    public boolean hasResolution() {
        return resolution;
    }

    public void startResolutionForResult(final Activity activity, final int requestCode)
            throws IntentSender.SendIntentException {
        if (!resolution)
            throw new IntentSender.SendIntentException("This status has no resolution");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ActivityResults.deliverResult(activity, requestCode, Activity.RESULT_CANCELED, null);
            }
        });
    }
}
