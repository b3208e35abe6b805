// Stand-in for the Huawei Ads consent SDK (not served): the answer to a consent status request.
package com.huawei.hms.ads.consent.inter;

import com.huawei.hms.ads.consent.bean.AdProvider;
import com.huawei.hms.ads.consent.constant.ConsentStatus;

import java.util.List;

public interface ConsentUpdateListener {

    void onSuccess(ConsentStatus consentStatus, boolean isNeedConsent, List<AdProvider> adProviders);

    void onFail(String errorDescription);
}
