/* Stand-in for the legacy Google Mobile Ads SDK (play-services-ads, not served here): every native and interstitial load reports a load error, as with no network. */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.nativead.NativeAd;

public final class AdLoader {
    private final String adUnitId;
    private final AdListener listener;

    AdLoader(String adUnitId, AdListener listener) {
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    /**
     * Fails before returning, on the caller's thread; the SDK calls back later on the main thread.
     */
    public void loadAd(AdRequest request) {
        listener.onAdFailedToLoad(LoadAdError.noFill(adUnitId));
    }

    public static final class Builder {
        private final String adUnitId;
        private AdListener listener = new AdListener() {
        };

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener onLoaded) {
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.listener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(adUnitId, listener);
        }
    }
}
