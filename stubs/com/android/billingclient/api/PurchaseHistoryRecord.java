// Stand-in for the Google Play Billing library (not served): one past purchase. Only used as a list element type.
package com.android.billingclient.api;

public class PurchaseHistoryRecord {
}
