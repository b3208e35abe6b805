// Stand-in for the garleno ad SDK (not served): URL helpers. There is no ad server here to click through to, so the
// click URL is empty.
package com.garleno.sdk.util;

import android.content.Context;
import android.net.Uri;

public final class UrlUtils {

    private UrlUtils() {
    }

    public static Uri buildClickUrl(Context context) {
        return Uri.EMPTY;
    }
}
