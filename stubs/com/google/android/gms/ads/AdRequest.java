/* Stand-in for the legacy Google Mobile Ads SDK (play-services-ads, not served here): every native and interstitial load reports a load error, as with no network. */
package com.google.android.gms.ads;

public final class AdRequest {
    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
