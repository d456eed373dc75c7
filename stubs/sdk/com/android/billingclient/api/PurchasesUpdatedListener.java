/*
 * Stand-in for Google Play Billing's purchases listener (see BillingClient): purchases is null when
 * the flow ended without one.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
