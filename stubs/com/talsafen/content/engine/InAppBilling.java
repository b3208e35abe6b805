package com.talsafen.content.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the store's per-pack in-app billing (the store's billing service can't be had in
 * this build). It answers as the store does for a user who has bought nothing: it initialises,
 * reports every product as not purchased, and a purchase never completes.
 */
public class InAppBilling
{
    /**
     * What the store reports for one product.
     */
    public static class PurchaseDetails
    {
        public String id;
        public boolean isPurchase;
        /** Localised price as the store shows it; null when the store gave none. */
        public String price;

        public PurchaseDetails(String id, boolean isPurchase, String price)
        {
            this.id = id;
            this.isPurchase = isPurchase;
            this.price = price;
        }
    }

    private static volatile boolean initSuccess = false;

    public static void close()
    {
        initSuccess = false;
    }

    public static void init(Context context) throws InAppBillingException
    {
        initSuccess = true;
    }

    public static boolean isInitSuccess()
    {
        return initSuccess;
    }

    /**
     * One entry per product id, none of them purchased.
     */
    public static List<PurchaseDetails> getPurchaseDetails(Context context, List<String> productIds) throws InAppBillingException
    {
        if (!initSuccess)
        {
            throw new InAppBillingException("billing is not initialised");
        }

        List<PurchaseDetails> details = new ArrayList<PurchaseDetails>();

        for (String id : productIds)
        {
            details.add(new PurchaseDetails(id, false, null));
        }

        return details;
    }

    /**
     * The purchase is not made: the handler gets what 1 (0 would mean bought).
     */
    public static void buyPurchase(Activity activity, String productId, Handler handler)
    {
        if (handler != null)
        {
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * No purchase flow is ever started, so no activity result is a purchase result.
     */
    public static boolean resultPurchase(int requestCode, int resultCode, Intent data)
    {
        return false;
    }
}
