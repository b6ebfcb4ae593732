// Stand-in for Google Play Billing (com.android.billingclient:billing), a billing service that is
// not rebuilt here. It answers unpaid: no purchases, details for the one yearly
// subscription, and a purchase flow that completes nothing. Only a test's own call to
// recordPurchase records a purchase, which reaches the app through its PurchasesUpdatedListener.
// Every answer comes later, on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BillingClient {
    /** The one subscription the store offers, and its price as the store lists it. */
    private static final String SUBSCRIPTION = "supporter_yearly";
    private static final String PRICE = "US$4.99";
    private static final List<Purchase> PURCHASES = new ArrayList<>();
    private static final List<BillingClient> CLIENTS = new ArrayList<>();
    /** Answers come on the main thread, later, as the store's do. */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        synchronized (CLIENTS) {
            CLIENTS.add(this);
        }
        // Setup here always reports OK and never disconnects, while the Play Billing library can
        // report setup errors such as an unavailable billing service.
        MAIN.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        if (SkuType.SUBS.equals(params.getSkuType()) && params.getSkusList().contains(SUBSCRIPTION)) {
            details.add(new SkuDetails(SUBSCRIPTION, PRICE));
        }
        MAIN.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        synchronized (CLIENTS) {
            return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), new ArrayList<>(PURCHASES));
        }
    }

    /** The flow starts and the buyer never completes it: no purchase, no callback. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return new BillingResult(BillingResponseCode.OK);
    }

    /** For a test only: the store records a purchase of sku and tells every connected client. */
    public static void recordPurchase(String sku, long purchaseTime, boolean autoRenewing) {
        List<BillingClient> clients;
        List<Purchase> purchases;
        synchronized (CLIENTS) {
            PURCHASES.add(new Purchase(Collections.singletonList(sku), purchaseTime, autoRenewing));
            clients = new ArrayList<>(CLIENTS);
            purchases = new ArrayList<>(PURCHASES);
        }
        for (BillingClient client : clients) {
            MAIN.post(() -> client.listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), purchases));
        }
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            // A missing listener and a skipped enablePendingPurchases are both accepted here,
            // while the library's build() throws IllegalArgumentException in those cases.
            return new BillingClient(listener);
        }
    }

    public static final class SkuType {
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
    }
}
