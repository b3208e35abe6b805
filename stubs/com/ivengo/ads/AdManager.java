// Stand-in for the iVengo ads SDK (not served): the SDK singleton.
package com.ivengo.ads;

import android.content.Context;

public final class AdManager {

    public enum AccessRule {
        NO_ACCESS
    }

    private static final AdManager instance = new AdManager();

    private boolean initialized;
    private AccessRule accessToPersonalData = AccessRule.NO_ACCESS;

    private AdManager() {
    }

    public static AdManager getInstance() {
        return instance;
    }

    public void initialize(Context context) {
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setAccessToPersonalData(AccessRule rule) {
        accessToPersonalData = rule;
    }
}
