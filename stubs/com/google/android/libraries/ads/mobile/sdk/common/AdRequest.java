/* Stand-in for the Google Mobile Ads Next-Gen SDK (not served here): initialisation completes and every ad load reports a load error, as with no network. */
package com.google.android.libraries.ads.mobile.sdk.common;

public class AdRequest {
    public final String adUnitId;

    protected AdRequest(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static class Builder {
        protected final String adUnitId;

        public Builder(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public AdRequest build() {
            return new AdRequest(adUnitId);
        }
    }
}
