// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), an ad service
// that is not rebuilt here. The events an ad view reports.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
