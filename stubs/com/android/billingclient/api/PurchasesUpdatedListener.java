// Stand-in for Google Play Billing (com.android.billingclient:billing), a billing service that is
// not rebuilt here. It answers unpaid: it hears the purchases that a test records.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
