/*
 * Keeps at most one preloaded interstitial in an atomic slot and shows it on demand.
 * showInterstitialAd first applies a frequency gate, then takes the ad out of the slot and wires
 * callbacks. These callbacks report the outcome to the caller on the main thread and start the
 * next preload. When no ad is ready, the request goes to AdLoadManager.showInterOrReward instead.
 * loadInterstitial refills the slot, and the isLoading flag lets only one load run at a time.
 */
package com.solvefen.proAdQueue.admobClasses

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAd
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAdEventCallback
import com.solvefen.proAdQueue.AdEvents
import com.solvefen.proAdQueue.AdLoadManager
import com.solvefen.proAdQueue.AppAdCallback
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber
import ws.teltaza.Utils

object AdMobInterWorker {

    /**
     * Only a successful load sets this slot, and only showInterstitialAd clears it.
     */
    private val loadedInterstitial = AtomicReference<InterstitialAd?>()
    private val isLoading = AtomicBoolean()

    @JvmStatic
    val isInterstitialReady: Boolean
        get() = loadedInterstitial.get() != null

    fun showInterstitialAd(
        activity: FragmentActivity,
        adKey: String,
        forceShow: Boolean,
        callback: AppAdCallback?
    ) {
        // Unless forced, only every n-th request gets to show an ad
        if (forceShow.not() && AdLoadManager.interstitialRequestCount.incrementAndGet() % AdLoadManager.interstitialEveryNth != 0) {
            callback?.onAdResult(false)
            return
        }


        // Taking and clearing the slot in one step means one ad is shown at most once, even if two
        // calls race, and it lets loadInterstitial's empty-slot check pass again.
        val interstitialAd = loadedInterstitial.getAndSet(null)

        if (interstitialAd != null) {

            interstitialAd.setAdEventCallback(object : InterstitialAdEventCallback {
                override fun onAdImpression() {
                    AdEvents.trackInterstitialImpression(adKey)
                }

                override fun onAdClicked() {
                    AdEvents.trackInterstitialClick(adKey)
                }

                override fun onAdDismissedFullScreenContent() {
                    activity.lifecycleScope.launch(Dispatchers.Main) {
                        callback?.onAdResult(true)
                    }
                    // Dismissal and show failure both start a preload, except when adKey is
                    // "ExitDismiss"; the callback result is posted to the activity's main-thread
                    // scope.
                    if (adKey != "ExitDismiss") loadInterstitial()
                }

                override fun onAdFailedToShowFullScreenContent(fullScreenContentError: FullScreenContentError) {
                    activity.lifecycleScope.launch(Dispatchers.Main) {
                        callback?.onAdResult(false)
                    }
                    if (adKey != "ExitDismiss") loadInterstitial()
                }
            })

            Timber.d("Showing interstitialAd")
            if (AdLoadManager.isImmersiveModeEnabled) interstitialAd.setImmersiveMode(true)
            interstitialAd.show(activity)
        } else {
            Timber.d("InterstitialAd not available : %s", adKey)
            // With no ready ad, AdLoadManager.showInterOrReward receives the callback and becomes
            // responsible for answering it.
            AdLoadManager.showInterOrReward(activity, adKey, callback)
            if (adKey != "ExitDismiss") loadInterstitial()
        }
    }

    fun loadInterstitial() {

        // Loading is skipped when ads are disabled, the user is ad-free, the SDK is not ready or
        // an ad is already waiting.
        if (AdLoadManager.adsEnabled.not() ||
            Utils.isAdFree() ||
            AdLoadManager.isSdkReady.not() ||
            loadedInterstitial.get() != null
        ) return

        val adUnitId = AdLoadManager.interAdKey ?: return

        // The flag is claimed only after the unit id check, so a missing id never leaves it stuck
        // at true; both load outcomes reset it.
        if (isLoading.getAndSet(true)) return
        Timber.d("Interstitial loading...")

        val interstitialAdRequest = AdRequest.Builder(adUnitId).build()

        InterstitialAd.load(interstitialAdRequest, object : AdLoadCallback<InterstitialAd> {
            override fun onAdLoaded(ad: InterstitialAd) {
                Timber.d("Interstitial loaded")
                loadedInterstitial.set(ad)
                isLoading.set(false)
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                Timber.d("Interstitial failed : %s", adError.message)
                isLoading.set(false)
            }
        })
    }
}
