// Stand-in for Google Play Billing (com.android.billingclient:billing), a billing service that is
// not rebuilt here. It answers unpaid: the details of the one subscription it offers.
package com.android.billingclient.api;

public final class SkuDetails {
    private final String sku;
    private final String price;

    SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}
