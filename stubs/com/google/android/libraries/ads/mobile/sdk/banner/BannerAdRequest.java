/* Stand-in for the Google Mobile Ads Next-Gen SDK (not served here): initialisation completes and every ad load reports a load error, as with no network. */
package com.google.android.libraries.ads.mobile.sdk.banner;

import android.os.Bundle;

import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;

/**
 * AdView.loadAd here reads only adUnitId, so the size and extras have no effect.
 */
public final class BannerAdRequest extends AdRequest {
    public final AdSize adSize;
    public final Bundle extras;

    BannerAdRequest(String adUnitId, AdSize adSize, Bundle extras) {
        super(adUnitId);
        this.adSize = adSize;
        this.extras = extras;
    }

    public static final class Builder extends AdRequest.Builder {
        private final AdSize adSize;
        private Bundle extras = new Bundle();

        public Builder(String adUnitId, AdSize adSize) {
            super(adUnitId);
            this.adSize = adSize;
        }

        public Builder setGoogleExtrasBundle(Bundle extras) {
            this.extras = extras;
            return this;
        }

        @Override
        public BannerAdRequest build() {
            return new BannerAdRequest(adUnitId, adSize, extras);
        }
    }
}
