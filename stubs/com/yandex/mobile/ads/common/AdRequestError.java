// Stand-in for the Yandex Mobile Ads SDK (not served): why an ad did not load.
package com.yandex.mobile.ads.common;

public final class AdRequestError {

    public static final class Code {
        public static final int NO_FILL = 4;

        private Code() {
        }
    }

    private final int code;
    private final String description;

    public AdRequestError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
