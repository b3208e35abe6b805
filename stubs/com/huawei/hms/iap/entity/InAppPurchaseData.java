// Stand-in for Huawei IAP (not served): one purchase, read from its JSON.
package com.huawei.hms.iap.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads only these four JSON fields; the SDK class also reads the order id, purchase token and
 * more.
 */
public class InAppPurchaseData {

    private final int purchaseState;
    private final String productId;
    private final String productName;
    private final boolean subIsValid;

    public InAppPurchaseData(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        purchaseState = o.optInt("purchaseState", -1);
        productId = o.optString("productId", null);
        productName = o.optString("productName", null);
        subIsValid = o.optBoolean("subIsvalid", false);
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public boolean isSubValid() {
        return subIsValid;
    }
}
