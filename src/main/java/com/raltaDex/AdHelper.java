/*
 * Both entry points first check the gates and the ad unit from AdLoadManager, then send a request
 * through the legacy SDK. When a native ad arrives, showNativeAd puts a fresh MediaView into the
 * container and hands the ad and the view to the listener; a failure hides the container.
 * showInterstitial loads an ad and shows it at once, reporting to the optional callback.
 */
package com.raltaDex;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.MediaView;
import com.solvefen.proAdQueue.AdLoadManager;
import com.solvefen.proAdQueue.AppAdCallback;

import ws.teltaza.Utils;

/**
 * The ad helper of the older screens, on the legacy Google Mobile Ads SDK; its ad units are those
 * of the ad config, and it stays behind the same premium and ads-enabled gates.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /**
     * Ads run only for users who are not ad-free and while AdLoadManager has ads enabled.
     */
    private static boolean adsAllowed() {
        return !Utils.isAdFree() && AdLoadManager.INSTANCE.getAdsEnabled();
    }

    /**
     * Loads a native ad into the container. Returns false, with the container hidden, when no ad
     * is asked for: show false, an ad-free user, ads off or no native ad unit. A failed load hides
     * the container too.
     */
    public static boolean showNativeAd(Context context, LifecycleOwner owner, ViewGroup container, boolean show,
                                       NativeAdListener listener, boolean dark, boolean smallButton) {
        String adUnitId = AdLoadManager.INSTANCE.getNativeAdKey();
        if (!show || !adsAllowed() || adUnitId == null) {
            container.setVisibility(View.GONE);
            return false;
        }
        new AdLoader.Builder(context, adUnitId).forNativeAd(nativeAd -> {
            // An ad that arrives after the owner is destroyed is destroyed at once and never
            // attached to that screen's views.
            if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
                nativeAd.destroy();
                return;
            }
            MediaView mediaView = new MediaView(context);
            // Earlier children are removed, so repeated loads leave only the latest MediaView in
            // the container.
            container.removeAllViews();
            container.addView(mediaView);
            container.setVisibility(View.VISIBLE);
            listener.onAdLoaded(nativeAd, mediaView);
        }).withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                container.setVisibility(View.GONE);
                listener.onAdFailed();
            }

            @Override
            public void onAdClicked() {
                listener.onAdClicked();
            }

            @Override
            public void onAdOpened() {
                listener.onAdOpened();
            }

            @Override
            public void onAdClosed() {
                listener.onAdClosed();
            }
        }).build().loadAd(new AdRequest.Builder().build());
        // True means a request was sent, not that an ad loaded; the outcome comes through the
        // listener.
        return true;
    }

    /** Shows an interstitial; the callback, if any, gets true once it closes and false when none shows. */
    public static void showInterstitial(Activity activity, AppAdCallback callback) {
        String adUnitId = AdLoadManager.INSTANCE.getInterAdKey();
        if (!adsAllowed() || adUnitId == null) {
            // A null callback is allowed on every path, so callers that need no result can pass
            // null.
            if (callback != null) callback.onAdResult(false);
            return;
        }
        InterstitialAd.load(activity, adUnitId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                // The callback is set before show, so the dismissal is reported.
                ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // True is reported only once the shown ad is dismissed, so the caller can
                        // carry on after it.
                        if (callback != null) callback.onAdResult(true);
                    }
                });
                ad.show(activity);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                // A failed load reports false, as the gated case above does.
                if (callback != null) callback.onAdResult(false);
            }
        });
    }
}
