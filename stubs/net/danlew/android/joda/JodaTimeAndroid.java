// Stand-in for joda-time-android: its init only loads the time-zone data for Joda-Time, which nothing in the app uses.
package net.danlew.android.joda;

import android.content.Context;

public final class JodaTimeAndroid {

    private JodaTimeAndroid() {
    }

    public static void init(Context context) {
    }
}
