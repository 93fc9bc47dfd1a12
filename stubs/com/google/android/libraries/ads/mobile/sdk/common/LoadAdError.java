/* Stand-in for the Google Mobile Ads Next-Gen SDK (not served here): initialisation completes and every ad load reports a load error, as with no network. */
package com.google.android.libraries.ads.mobile.sdk.common;

/**
 * Holds only a message; the SDK's LoadAdError also has a code.
 */
public final class LoadAdError {
    private final String message;

    public LoadAdError(String message) {
        this.message = message;
    }

    /** The error every load gets here: there is no ad server to answer. */
    public static LoadAdError noFill(String adUnitId) {
        return new LoadAdError("No fill for " + adUnitId + ": no ad server is reachable");
    }

    public String getMessage() {
        return message;
    }
}
