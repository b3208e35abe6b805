// Stand-in for Huawei IAP (not served): a product of the store's catalogue. Stand-in subscriptions have no free trial
// and no introductory price.
package com.huawei.hms.iap.entity;

public class ProductInfo {

    private final String productId;
    private final int priceType;
    private final String productName;
    private final String productDesc;
    private final String price;
    private final long microsPrice;
    private final String currency;
    private final String subPeriod;

    public ProductInfo(String productId, int priceType, String productName, String productDesc, String price,
                       long microsPrice, String currency, String subPeriod) {
        this.productId = productId;
        this.priceType = priceType;
        this.productName = productName;
        this.productDesc = productDesc;
        this.price = price;
        this.microsPrice = microsPrice;
        this.currency = currency;
        this.subPeriod = subPeriod;
    }

    public String getProductId() {
        return productId;
    }

    public int getPriceType() {
        return priceType;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductDesc() {
        return productDesc;
    }

    /** The price as shown to the user, e.g. "99.00 RUB". */
    public String getPrice() {
        return price;
    }

    /** The price in millionths of the currency unit. */
    public long getMicrosPrice() {
        return microsPrice;
    }

    public String getCurrency() {
        return currency;
    }

    /** ISO 8601 period, e.g. "P1M". */
    public String getSubPeriod() {
        return subPeriod;
    }

    public String getSubFreeTrialPeriod() {
        return null;
    }

    public String getSubSpecialPrice() {
        return null;
    }

    public String getSubSpecialPeriod() {
        return null;
    }

    public int getSubSpecialPeriodCycles() {
        return 0;
    }
}
