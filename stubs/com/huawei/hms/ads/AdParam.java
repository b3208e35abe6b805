// Stand-in for the Huawei Ads SDK (not served): a plain ad request.
package com.huawei.hms.ads;

public final class AdParam {

    private AdParam() {
    }

    public static final class Builder {

        public Builder() {
        }

        public AdParam build() {
            return new AdParam();
        }
    }
}
