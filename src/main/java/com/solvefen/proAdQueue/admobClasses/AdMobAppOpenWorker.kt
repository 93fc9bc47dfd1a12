/*
 * Wraps the Google Mobile Ads App Open preloader in one object. preload starts a single preloader
 * queue for the ad unit that AdLoadManager supplies, and isAdReady asks that queue whether an ad
 * is buffered. showAppOpenAd takes one ad from the queue and shows it over the given activity. The
 * caller learns the outcome through AppAdCallback: false when there is no unit id, no ad, or a
 * show failure, and true only after the ad is dismissed. Impressions and clicks are reported to
 * AdEvents under the caller's key.
 */
package com.solvefen.proAdQueue.admobClasses

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.libraries.ads.mobile.sdk.appopen.AppOpenAdEventCallback
import com.google.android.libraries.ads.mobile.sdk.appopen.AppOpenAdPreloader
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest
import com.google.android.libraries.ads.mobile.sdk.common.AdValue
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError
import com.google.android.libraries.ads.mobile.sdk.common.PreloadCallback
import com.google.android.libraries.ads.mobile.sdk.common.PreloadConfiguration
import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo
import com.solvefen.proAdQueue.AdEvents
import com.solvefen.proAdQueue.AdLoadManager
import com.solvefen.proAdQueue.AppAdCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber
import java.util.concurrent.atomic.AtomicBoolean

object AdMobAppOpenWorker {

    /**
     * Set once the preloader has been started and never cleared in this object, so every later
     * preload call returns early for the life of the process.
     */
    private val preloadStarted = AtomicBoolean(false)

    /**
     * Whether a preloaded AppOpen ad is ready to be shown.
     */
    @JvmStatic
    fun isAdReady(): Boolean {
        // A null unit id means App Open has no configured unit, so this reports not ready without
        // querying the SDK.
        val adUnitId = AdLoadManager.appOpenAdUnitId() ?: return false
        return AppOpenAdPreloader.isAdAvailable(adUnitId)
    }

    /**
     * Triggers preloading of the App Open ad.
     */
    @JvmStatic
    fun preload() {
        // Checked before the flag is set, so a call made while the unit id is null leaves the flag
        // false and a later call can still start the preloader.
        val adUnitId = AdLoadManager.appOpenAdUnitId() ?: return

        // Prevent starting multiple times if already running
        if (preloadStarted.getAndSet(true)) return

        val adRequest = AdRequest.Builder(adUnitId).build()
        // The second argument is the buffer size, so one ad is kept loaded at a time.
        val preloadConfig = PreloadConfiguration(adRequest, 1)

        // These callbacks only log, and no state in this object changes on load success, failure
        // or exhaustion.
        val preloadCallback = object : PreloadCallback {
            override fun onAdsExhausted(preloadId: String) {
                // Ad loading queue exhausted
                Timber.d("AppOpenAd load exhausted")
            }

            override fun onAdPreloaded(preloadId: String, responseInfo: ResponseInfo) {
                // Ad loaded successfully
                Timber.d("AppOpenAd loaded")
            }

            override fun onAdFailedToPreload(preloadId: String, adError: LoadAdError) {
                // Ad failed to load
                Timber.d("AppOpenAd load failed : %s", adError.message)
            }
        }

        AppOpenAdPreloader.start(adUnitId, preloadConfig, preloadCallback)
        Timber.d("AppOpen queue started")
    }

    /**
     * Shows the preloaded App Open ad if available.
     * @param adKey A key or ID for tracking the ad events.
     * @param callback Optional callback to notify success or failure of showing the ad.
     */
    fun showAppOpenAd(
        activity: FragmentActivity,
        adKey: String,
        callback: AppAdCallback?
    ) {
        val adUnitId = AdLoadManager.appOpenAdUnitId()
        if (adUnitId == null) {
            callback?.onAdResult(false)
            return
        }

        // pollAd removes the ad from the preloader buffer, so each ad is shown at most once, and
        // null means none is loaded yet.
        val appOpenAd = AppOpenAdPreloader.pollAd(adUnitId)
        if (appOpenAd == null) {
            Timber.d("OpenAd not available")

            callback?.onAdResult(false)
            return
        }

        // Set before show so that impression, click, dismissal and failure events from this show
        // reach the callback.
        appOpenAd.setAdEventCallback(object : AppOpenAdEventCallback {

            override fun onAdPaid(value: AdValue) {
                super.onAdPaid(value)
            }

            override fun onAdImpression() {
                AdEvents.trackAppOpenImpression(adKey)
            }

            override fun onAdClicked() {
                AdEvents.trackAppOpenClick(adKey)
            }

            override fun onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent()
            }

            override fun onAdDismissedFullScreenContent() {
                // The result is posted on the main thread through the activity's lifecycle scope,
                // so it never runs if the activity is destroyed first.
                activity.lifecycleScope.launch(Dispatchers.Main) {
                    Timber.d("OpenAd dismissed")
                    callback?.onAdResult(true)
                }
            }

            override fun onAdFailedToShowFullScreenContent(fullScreenContentError: FullScreenContentError) {
                activity.lifecycleScope.launch(Dispatchers.Main) {
                    callback?.onAdResult(false)
                }
            }
        })

        Timber.d("OpenAd requested")
        // Immersive mode is applied only when the global flag is on, and it is set before show is
        // called.
        if (AdLoadManager.isImmersiveModeEnabled) appOpenAd.setImmersiveMode(true)
        appOpenAd.show(activity)
    }
}
