/*
 * Every method has an empty default, so a screen implements only the events it uses; AdHelper
 * calls them on load, failure, click, open and close.
 */
package com.raltaDex;

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;

/**
 * Events of a native ad that {@link AdHelper} loads; a screen overrides the ones it needs.
 */
public interface NativeAdListener {

    default void onAdLoaded(NativeAd nativeAd, MediaView mediaView) {
    }

    default void onAdFailed() {
    }

    default void onAdClicked() {
    }

    default void onAdOpened() {
    }

    default void onAdClosed() {
    }
}
