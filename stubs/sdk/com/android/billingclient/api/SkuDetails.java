/*
 * Stand-in for Google Play Billing's SkuDetails (see BillingClient): the product a billing flow is
 * launched for.
 */
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    String getSku() {
        return sku;
    }
}
