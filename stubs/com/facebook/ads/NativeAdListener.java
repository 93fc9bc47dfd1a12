/*
 * Stand-in for Facebook Audience Network (com.facebook.ads, an ad service, not served): only the
 * members the app calls. No ad ever loads: every native load reports an error.
 */
package com.facebook.ads;

public interface NativeAdListener {
    void onMediaDownloaded(Ad ad);

    void onError(Ad ad, AdError error);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
