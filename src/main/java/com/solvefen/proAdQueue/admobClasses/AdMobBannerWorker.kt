/*
 * Loads an adaptive banner into a caller's container and ties the banner view's life to a
 * LifecycleOwner. loadBanner reserves a minimum height, computes the ad size and starts a load
 * into a new AdView. Both success and failure go to showLoadedBanner on the main thread. On
 * success it places the view and attaches click and impression tracking. On failure, and only when
 * showGone is set, it either hides the container or hands it to AdLoadManager.bindNativeAd.
 */
package com.solvefen.proAdQueue.admobClasses

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.google.android.libraries.ads.mobile.sdk.banner.AdSize
import com.google.android.libraries.ads.mobile.sdk.banner.AdView
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAd
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdEventCallback
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdRequest
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError
import com.solvefen.proAdQueue.AdEvents
import com.solvefen.proAdQueue.AdLoadManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber
import ws.teltaza.R
import ws.teltaza.AppLauncher

/**
 * Holds no state: each loadBanner call creates its own AdView and observer, so repeated calls on
 * one container each add an observer, and the last successful load replaces the container's
 * children.
 */
internal object AdMobBannerWorker {

    fun loadBanner(
        context: Context,
        owner: LifecycleOwner,
        adLayout: ViewGroup,
        isCollapsible: Boolean,
        adKey: String,
        preferredHeight: Int,
        showGone: Boolean
    ) {

        Timber.d("BannerAd requested : %s", adKey)

        // A positive preferredHeight is taken as dp and converted through AppLauncher.dpToPx; zero
        // or negative falls back to the adSize dimension resource.
        val fallbackHeight = if(preferredHeight > 0) AppLauncher.dpToPx(context, preferredHeight)
        else context.resources.getDimensionPixelSize(R.dimen.adSize)

        // Reserving the height before the asynchronous load keeps the layout from jumping when the
        // banner arrives; on failure without showGone this reserved empty space stays.
        adLayout.minimumHeight = fallbackHeight

        val bannerHolder = AdView(context)

        val adSize = computeAdSize(context, preferredHeight)

        requestBanner(
            bannerHolder = bannerHolder,
            adSize = adSize,
            isCollapsible = isCollapsible
        ) { bannerAd ->
            showLoadedBanner(
                lifecycleOwner = owner,
                container = adLayout,
                bannerHolder = bannerHolder,
                adUnitLocation = adKey,
                showGone = showGone,
                context = context,
                bannerAd = bannerAd
            )
        }

        // When the owner is destroyed, the holder is destroyed, whether the load succeeded,
        // failed or is still pending.
        owner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                bannerHolder.destroy()
            }
        })
    }

    /**
     * Width is the full screen width in dp, truncated: for example, 1080 px at density 2.75 gives
     * 392.7, so 392 dp.
     */
    private fun computeAdSize(
        context: Context,
        preferredHeight: Int
    ): AdSize {
        val metrics = context.resources.displayMetrics
        val adWidthDp = (metrics.widthPixels / metrics.density).toInt()

        // A positive preferredHeight asks for an inline adaptive banner capped at that height,
        // while otherwise the anchored adaptive size for the current orientation is used.
        return if (preferredHeight > 0) {
            AdSize.getInlineAdaptiveBannerAdSize(adWidthDp, preferredHeight)
        } else {
            AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidthDp)
        }
    }

    private fun showLoadedBanner(
        lifecycleOwner: LifecycleOwner,
        container: ViewGroup,
        bannerHolder: AdView,
        adUnitLocation: String,
        showGone: Boolean,
        context: Context,
        bannerAd: BannerAd?
    ) {
        // Work runs in the owner's lifecycleScope, so a result that arrives after the owner is
        // destroyed is dropped instead of touching a dead view.
        lifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {

            if (bannerAd != null) {
                // Existing children, such as an earlier banner or native ad, are cleared so the
                // container shows only this AdView.
                container.removeAllViews()
                container.addView(bannerHolder)
                container.visibility = View.VISIBLE

                // Report clicks and impressions for this placement
                attachEventCallback(bannerAd, adUnitLocation)
                Timber.d("BannerAd loaded to %s", adUnitLocation)
            }
            else if (showGone && AdLoadManager.getFallbackAdName(adUnitLocation, 1) == null) {
                // Banner failed with no next slot: hide the container instead of leaving it empty
                container.visibility = View.GONE
            }
            else if (showGone) {
                // Banner failed: fall back to a native ad in the same container
                Timber.d("BannerAd fail bypass : %s", adUnitLocation)
                AdLoadManager.bindNativeAd(
                    context = context,
                    owner = lifecycleOwner,
                    adKey = adUnitLocation,
                    adLayout = container
                )
            }
        }
    }

    private fun requestBanner(
        bannerHolder: AdView,
        adSize: AdSize,
        isCollapsible: Boolean,
        onComplete: (BannerAd?) -> Unit
    ) {
        Timber.d("Loading BannerAd...")
        // With no banner unit id, onComplete(null) runs synchronously before any load starts, so
        // the caller still goes through the failure path.
        val adUnitId = AdLoadManager.bannerAdKey ?: run {
            onComplete(null)
            return
        }

        val request = BannerAdRequest.Builder(adUnitId, adSize)
        // The extras bundle is set only for collapsible requests, asking for a collapsible banner
        // anchored at the bottom.
        if (isCollapsible) {
            val extras = bundleOf(
                Pair("collapsible", "bottom")
            )
            request.setGoogleExtrasBundle(extras)
        }

        bannerHolder.loadAd(request.build(), object: AdLoadCallback<BannerAd> {
            override fun onAdLoaded(ad: BannerAd) {
                Timber.d("BannerAd loaded : isCollapsible -> %s", ad.isCollapsible())
                onComplete(ad)
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                Timber.d("BannerAd failed : %s", adError.message)
                onComplete(null)
            }
        })
    }

    /**
     * Clicks and impressions are reported under the placement key passed to loadBanner, not under
     * the unit id.
     */
    private fun attachEventCallback(ad: BannerAd, adUnitLocation: String) {
        ad.setAdEventCallback(object : BannerAdEventCallback {
            override fun onAdClicked() {
                AdEvents.trackBannerClick(adUnitLocation)
            }

            override fun onAdImpression() {
                AdEvents.trackBannerImpression(adUnitLocation)
            }
        })
    }

}
