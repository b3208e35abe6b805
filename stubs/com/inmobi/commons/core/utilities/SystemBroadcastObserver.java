// Stand-in for the InMobi SDK (not served): keeps the listeners per system broadcast action (no broadcasts are
// received here).
package com.inmobi.commons.core.utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SystemBroadcastObserver {

    public interface BroadcastListener {
        void onNetworkChanged(boolean isConnected);
    }

    private static final SystemBroadcastObserver instance = new SystemBroadcastObserver();

    private final Map<String, List<BroadcastListener>> listeners = new HashMap<>();

    private SystemBroadcastObserver() {
    }

    public static SystemBroadcastObserver getInstance() {
        return instance;
    }

    public synchronized void addListener(String action, BroadcastListener listener) {
        List<BroadcastListener> list = listeners.get(action);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(action, list);
        }
        if (!list.contains(listener))
            list.add(listener);
    }

    public synchronized void removeListener(BroadcastListener listener, String action) {
        List<BroadcastListener> list = listeners.get(action);
        if (list != null)
            list.remove(listener);
    }
}
