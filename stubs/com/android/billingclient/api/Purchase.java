// Stand-in for Google Play Billing (com.android.billingclient:billing), a billing service that is
// not rebuilt here. It answers unpaid: a purchase that a test recorded.
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {
    private final List<String> skus;
    private final long purchaseTime;
    private final boolean autoRenewing;

    Purchase(List<String> skus, long purchaseTime, boolean autoRenewing) {
        this.skus = skus;
        this.purchaseTime = purchaseTime;
        this.autoRenewing = autoRenewing;
    }

    public List<String> getSkus() {
        return skus;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    public static final class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchases;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchases) {
            this.billingResult = billingResult;
            this.purchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
