// Stand-in for Huawei JOS (not served): hands out the app update client.
package com.huawei.hms.jos;

import android.app.Activity;

public final class JosApps {

    private JosApps() {
    }

    public static AppUpdateClient getAppUpdateClient(Activity activity) {
        return new AppUpdateClient();
    }
}
