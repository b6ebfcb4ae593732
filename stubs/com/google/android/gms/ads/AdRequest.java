// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), an ad service
// that is not rebuilt here. An ad request, with the page it is shown beside.
package com.google.android.gms.ads;

public class AdRequest {
    private final String contentUrl;

    private AdRequest(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public static class Builder {
        private String contentUrl = "";

        public Builder setContentUrl(String contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(contentUrl);
        }
    }
}
