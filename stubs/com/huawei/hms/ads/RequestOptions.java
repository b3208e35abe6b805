// Stand-in for the Huawei Ads SDK (not served): app-wide ad request options.
package com.huawei.hms.ads;

/**
 * Keeps only the non-personalised ad flag, unlike the SDK's options, which also hold
 * child-protection settings.
 */
public final class RequestOptions {

    private final Integer nonPersonalizedAd;

    private RequestOptions(Integer nonPersonalizedAd) {
        this.nonPersonalizedAd = nonPersonalizedAd;
    }

    RequestOptions() {
        this(null);
    }

    public Builder toBuilder() {
        return new Builder(nonPersonalizedAd);
    }

    public static final class Builder {

        private Integer nonPersonalizedAd;

        private Builder(Integer nonPersonalizedAd) {
            this.nonPersonalizedAd = nonPersonalizedAd;
        }

        public Builder setNonPersonalizedAd(Integer nonPersonalizedAd) {
            this.nonPersonalizedAd = nonPersonalizedAd;
            return this;
        }

        public RequestOptions build() {
            return new RequestOptions(nonPersonalizedAd);
        }
    }
}
