/* Stand-in for the Google Mobile Ads Next-Gen SDK (not served here): initialisation completes and every ad load reports a load error, as with no network. */
package com.google.android.libraries.ads.mobile.sdk.appopen;

import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.common.PreloadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.PreloadConfiguration;

public final class AppOpenAdPreloader {
    private AppOpenAdPreloader() {
    }

    /**
     * Fails before returning and keeps nothing, so isAdAvailable stays false and pollAd gives
     * null.
     */
    public static void start(String preloadId, PreloadConfiguration configuration, PreloadCallback callback) {
        callback.onAdFailedToPreload(preloadId, LoadAdError.noFill(configuration.request.adUnitId));
    }

    public static boolean isAdAvailable(String preloadId) {
        return false;
    }

    public static AppOpenAd pollAd(String preloadId) {
        return null;
    }
}
