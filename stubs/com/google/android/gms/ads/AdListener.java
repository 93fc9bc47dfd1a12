/* Stand-in for the legacy Google Mobile Ads SDK (play-services-ads, not served here): every native and interstitial load reports a load error, as with no network. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdClicked() {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
