/*
 * Stand-in for Google Play Billing's Purchase (see BillingClient): made only by the stand-in store
 * when a test has asked for a paid purchase.
 */
package com.android.billingclient.api;

public class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;

        private PurchaseState() {
        }
    }

    private final String sku;
    private final String purchaseToken;
    private final String orderId;
    private final int purchaseState;

    Purchase(String sku, String purchaseToken, String orderId, int purchaseState) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
        this.orderId = orderId;
        this.purchaseState = purchaseState;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }

    public int getPurchaseState() {
        return purchaseState;
    }
}
