// Stand-in for Huawei IAP (not served): a request for the user's purchases of one price type.
package com.huawei.hms.iap.entity;

public class OwnedPurchasesReq {

    private int priceType;
    private String continuationToken;

    public void setPriceType(int priceType) {
        this.priceType = priceType;
    }

    public void setContinuationToken(String continuationToken) {
        this.continuationToken = continuationToken;
    }
}
