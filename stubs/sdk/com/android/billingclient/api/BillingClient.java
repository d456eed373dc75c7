/*
 * Stand-in for Google Play Billing (com.android.billingclient, the SkuDetails API of 4.x/5.x as the
 * app calls it). Play Billing talks to the Play Store app, which does not exist on this host, so this
 * plays the store: it connects at once, describes any product asked for, and answers every billing
 * flow as cancelled by the user, so nothing is ever paid. Only a test's own call to
 * StandIn.payNextPurchase() makes the next billing flow end in a purchase. Results arrive on the
 * main thread, as the real client delivers them.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";

        private FeatureType() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";

        private SkuType() {
        }
    }

    /**
     * Test hook of the stand-in: by default the store answers every billing flow as cancelled.
     */
    public static final class StandIn {
        private static boolean payNext;
        private static int orderCount;

        private StandIn() {
        }

        /** The next billing flow, in any client, ends in a purchase of the product it was launched for. */
        public static synchronized void payNextPurchase() {
            payNext = true;
        }

        static synchronized boolean takePayNext() {
            boolean pay = payNext;
            payNext = false;
            return pay;
        }

        static synchronized int nextOrderNumber() {
            return ++orderCount;
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    /** Purchase tokens bought through this client and not consumed yet. */
    private final Set<String> ownedTokens = new HashSet<>();
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    public BillingResult isFeatureSupported(String feature) {
        if (!ready) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    /** Describes each in-app product id asked for. */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        if (!ready) {
            mainHandler.post(() -> listener.onSkuDetailsResponse(
                    new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), null));
            return;
        }
        // Every product id is an in-app product of the stand-in store.
        final List<SkuDetails> details = new ArrayList<>();
        if (SkuType.INAPP.equals(params.getSkuType())) {
            for (String sku : params.getSkusList()) {
                details.add(new SkuDetails(sku));
            }
        }
        mainHandler.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    /**
     * Starts the store's purchase screen. The stand-in store answers through the purchases listener:
     * cancelled by the user, unless StandIn.payNextPurchase() was called.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        if (params.getSkuDetails() == null) {
            return new BillingResult(BillingResponseCode.DEVELOPER_ERROR);
        }
        final boolean pay = StandIn.takePayNext();
        final String sku = params.getSkuDetails().getSku();
        mainHandler.post(() -> {
            if (pay) {
                int number = StandIn.nextOrderNumber();
                Purchase purchase = new Purchase(sku, "standin-purchase-token-" + sku + "-" + number,
                        "GPA.standin-" + number, Purchase.PurchaseState.PURCHASED);
                ownedTokens.add(purchase.getPurchaseToken());
                purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK),
                        Collections.singletonList(purchase));
            } else {
                purchasesUpdatedListener.onPurchasesUpdated(
                        new BillingResult(BillingResponseCode.USER_CANCELED), null);
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    /** Consumes a purchase this client made; any other token is not owned. */
    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
        final String token = params.getPurchaseToken();
        final BillingResult result;
        if (!ready) {
            result = new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        } else if (token != null && ownedTokens.remove(token)) {
            result = new BillingResult(BillingResponseCode.OK);
        } else {
            result = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED);
        }
        mainHandler.post(() -> listener.onConsumeResponse(result, token));
    }
}
