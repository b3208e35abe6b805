package com.talsafen.offlinelib.account;

/**
 * One product of the store as the account screen offers it: filled by the activity of a store
 * (HwAccountActivity.processProducts) and handed to the account fragment. Periods are ISO 8601
 * ("P1M"); prices are the store's display texts, priceAmountMicros the price in millionths of the
 * currency unit.
 */
public class InAppProduct {
	public String productId;
	public String storeName;
	public String storeDescription;
	public String price;
	public String currencyIsoCode;
	public String freeTrialPeriod;
	public String subscriptionPeriod;
	public String introductoryPrice;
	public String introductoryPricePeriod;
	public String introductoryPriceCycles;
	/** The store that sells it ("Huawei"), as AccountActivityBase.getPayProvider gives it. */
	public String payProvider;
	public boolean isSubscription;
	public int priceAmountMicros;
}
