// Stand-in for the garleno ad SDK (not served): maps an ad's content URL to a local copy, or null when there is none.
package com.garleno.sdk.internal;

import android.net.Uri;

public interface AssetResolver {

    Uri resolve(String url);
}
