// Stand-in for the InMobi SDK (not served): keeps the listeners for app focus changes (no source of such changes here).
package com.inmobi.commons.core.utilities;

import java.util.ArrayList;
import java.util.List;

public final class FocusChangeObserver {

    public interface FocusChangeListener {
        void onFocusChanged(boolean isInFocus);
    }

    private static final FocusChangeObserver instance = new FocusChangeObserver();

    private final List<FocusChangeListener> listeners = new ArrayList<>();

    private FocusChangeObserver() {
    }

    public static FocusChangeObserver getInstance() {
        return instance;
    }

    public synchronized void addListener(FocusChangeListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public synchronized void removeListener(FocusChangeListener listener) {
        listeners.remove(listener);
    }
}
