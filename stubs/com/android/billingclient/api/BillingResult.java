// Stand-in for Google Play Billing (com.android.billingclient:billing), a billing service that is
// not rebuilt here. It answers unpaid: this is the answer code of a call.
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
