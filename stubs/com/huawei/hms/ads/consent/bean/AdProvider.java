// Stand-in for the Huawei Ads consent SDK (not served): an ad technology provider the user may consent to.
package com.huawei.hms.ads.consent.bean;

public class AdProvider {
}
