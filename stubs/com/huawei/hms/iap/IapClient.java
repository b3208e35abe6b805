// Stand-in for Huawei IAP (not served): a store that answers "unpaid". The environment is ready, the catalogue holds
// the app's two subscriptions, the user owns nothing, and every checkout ends cancelled (see Status).
package com.huawei.hms.iap;

import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;

import java.util.ArrayList;
import java.util.List;

public class IapClient {

    public static final class PriceType {
        public static final int IN_APP_CONSUMABLE = 0;
        public static final int IN_APP_NONCONSUMABLE = 1;
        public static final int IN_APP_SUBSCRIPTION = 2;

        private PriceType() {
        }
    }

    /** OrderStatusCode.ORDER_STATE_CANCEL: the user cancelled the payment. */
    static final int ORDER_STATE_CANCEL = 60000;

    /** The store's catalogue: the app's subscriptions, priced in roubles. */
    private static final ProductInfo[] CATALOGUE = {
            new ProductInfo("com.talsafen.subs1", PriceType.IN_APP_SUBSCRIPTION, "Subscription for 1 month",
                    "All features for 1 month", "99.00 RUB", 99000000L, "RUB", "P1M"),
            new ProductInfo("com.talsafen.subs2", PriceType.IN_APP_SUBSCRIPTION, "Subscription for 1 year",
                    "All features for 1 year", "699.00 RUB", 699000000L, "RUB", "P1Y"),
    };

    IapClient() {
    }

    public Task<IsEnvReadyResult> isEnvReady() {
        return Tasks.fromResult(new IsEnvReadyResult());
    }

    /** The catalogue entries of the requested ids and price type, in catalogue order; unknown ids are left out. */
    public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
        List<ProductInfo> found = new ArrayList<>();
        for (ProductInfo info : CATALOGUE) {
            if (info.getPriceType() == req.getPriceType()
                    && req.getProductIds() != null && req.getProductIds().contains(info.getProductId()))
                found.add(info);
        }
        return Tasks.fromResult(new ProductInfoResult(found));
    }

    public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
        return Tasks.fromResult(new OwnedPurchasesResult(new ArrayList<String>()));
    }

    public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
        return Tasks.fromResult(new PurchaseIntentResult(new Status(true)));
    }

    /** Reads the checkout's answer; no answer at all (no data) means the user cancelled. */
    public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
        if (data == null)
            return new PurchaseResultInfo(ORDER_STATE_CANCEL, null);
        return new PurchaseResultInfo(data.getIntExtra("returnCode", ORDER_STATE_CANCEL),
                data.getStringExtra("inAppPurchaseData"));
    }
}
