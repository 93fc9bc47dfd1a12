/* Stand-in for the legacy Google Mobile Ads SDK (play-services-ads, not served here): every native and interstitial load reports a load error, as with no network. */
package com.google.android.gms.ads;

/**
 * Holds only a message; the SDK's LoadAdError also has a code.
 */
public final class LoadAdError {
    private final String message;

    LoadAdError(String message) {
        this.message = message;
    }

    static LoadAdError noFill(String adUnitId) {
        return new LoadAdError("No fill for " + adUnitId + ": no ad server is reachable");
    }

    public String getMessage() {
        return message;
    }
}
