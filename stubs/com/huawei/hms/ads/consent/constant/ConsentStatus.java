// Stand-in for the Huawei Ads consent SDK (not served): the user's consent to personalised ads.
package com.huawei.hms.ads.consent.constant;

public enum ConsentStatus {
    UNKNOWN
}
