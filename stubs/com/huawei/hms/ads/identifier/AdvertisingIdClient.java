// Stand-in for the Huawei Ads identifier SDK (not served): there is no HMS Core here to give an advertising id (OAID),
// so asking for it fails with an IOException, as on a device without HMS Core.
package com.huawei.hms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public final class AdvertisingIdClient {

    public static final class Info {
        private Info() {
        }
    }

    private AdvertisingIdClient() {
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        throw new IOException("HMS Core is not available");
    }
}
