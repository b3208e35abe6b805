package com.talsafen.promtservicelib.passport;

/**
 * The signed-in user as the stored passport token describes them (see
 * PromtPassportUtils.getUserInfoFromToken). Missing values are null; payProductInfo is never
 * null, and its fields are null when the user has no product.
 */
public class PromtUserInfo {

    /** The token's "user_id". */
    public String user_id;
    /** The token's "userName". */
    public String userName;
    /** The token's "email". */
    public String email;

    public PayProductInfo payProductInfo = new PayProductInfo();

    /**
     * The token's "payProductInfo": the paid product (subscription) of the user.
     */
    public static class PayProductInfo {
        /** The store the product was bought in, e.g. "Google" or "Huawei". */
        public String payProvider;
        public String productId;
        /** Milliseconds since 1970, 0 when not given. */
        public long expirationDate;
    }
}
