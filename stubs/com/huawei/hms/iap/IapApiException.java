// Stand-in for Huawei IAP (not served): an IAP call that failed, with the status that may resolve it.
package com.huawei.hms.iap;

import com.huawei.hms.support.api.client.Status;

public class IapApiException extends Exception {

    private final Status status;

    public IapApiException(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
