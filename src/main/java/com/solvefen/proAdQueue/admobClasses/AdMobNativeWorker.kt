/*
 * Shows native ads from the newer Google Mobile Ads SDK. loadAd fetches one ad ahead and stores it
 * in preloadedAd. loadNative uses that ad once if it is present; otherwise it requests a new one,
 * and on failure it can fall back to AdLoadManager's second slot. SDK results move to the main
 * thread through a lifecycle scope before they touch views or the stored ad. showNativeAd inflates
 * the layout for adName into a NativeAdView, binds the text, tracks impressions and clicks under
 * adKey, and destroys the view when the owner is destroyed.
 */
package com.solvefen.proAdQueue.admobClasses

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdEventCallback
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdLoader
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdView
import com.solvefen.proAdQueue.AdEvents
import com.solvefen.proAdQueue.AdLoadManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber
import ws.teltaza.R

object AdMobNativeWorker {

    /** An ad loaded ahead by loadAd; the next loadNative shows it instead of loading another. */
    private var preloadedAd: NativeAd? = null

    @JvmStatic
    fun loadAd(activity: FragmentActivity, onLoaded: Runnable) {
        // The result reaches the main thread through the activity's lifecycleScope, so nothing
        // runs once the activity is destroyed; a failed load leaves preloadedAd as it was and
        // never runs onLoaded.
        requestNative { ad ->
            if (ad != null) activity.lifecycleScope.launch(Dispatchers.Main) {
                preloadedAd = ad
                onLoaded.run()
            }
        }
    }

    /**
     * Shows an AdMob native ad in adLayout. When none loads, a first attempt (showGone) tries the
     * placement's second slot, and hides adLayout when there is none.
     */
    fun loadNative(context: Context, owner: LifecycleOwner, adLayout: ViewGroup, adName: String, adKey: String, showGone: Boolean) {
        val preloaded = preloadedAd
        // Clearing it before use means a preloaded ad is shown by one call only.
        preloadedAd = null
        if (preloaded != null) return showNativeAd(context, owner, adLayout, adName, adKey, preloaded)

        requestNative { ad ->
            owner.lifecycleScope.launch(Dispatchers.Main) {
                // With an ad, it is shown. With no ad and showGone set, the layout hides when
                // there is no second slot and AdLoadManager binds the second slot when there is
                // one. Without showGone, the layout is left as it was.
                if (ad != null) showNativeAd(context, owner, adLayout, adName, adKey, ad)
                else if (showGone && AdLoadManager.getFallbackAdName(adKey, 1) == null) adLayout.visibility = View.GONE
                else if (showGone) AdLoadManager.bindNativeAd(context, owner, adKey, adLayout)
            }
        }
    }

    private fun requestNative(onComplete: (NativeAd?) -> Unit) {
        // With no native ad unit, the callback gets null at once and no request is made.
        val adUnitId = AdLoadManager.nativeAdKey ?: return onComplete(null)
        NativeAdLoader.load(AdRequest.Builder(adUnitId).build(), object : AdLoadCallback<NativeAd> {
            override fun onAdLoaded(ad: NativeAd) = onComplete(ad)

            override fun onAdFailedToLoad(adError: LoadAdError) {
                Timber.d("NativeAd failed : %s", adError.message)
                onComplete(null)
            }
        })
    }

    private fun showNativeAd(context: Context, owner: LifecycleOwner, adLayout: ViewGroup, adName: String, adKey: String, ad: NativeAd) {
        // Any other name gets the large layout.
        val layout = when (adName) {
            "medium" -> R.layout.local_native_medium
            "nativeBanner" -> R.layout.local_native_banner
            "largeSmallBtn" -> R.layout.local_native_800
            else -> R.layout.normal_native_large
        }
        val adView = NativeAdView(context)
        LayoutInflater.from(context).inflate(layout, adView, true)
        // The ?. calls skip a text view that the chosen layout does not have.
        adView.findViewById<TextView>(R.id.tv_native_headline)?.text = ad.headline
        adView.findViewById<TextView>(R.id.tv_native_body)?.text = ad.body
        adView.findViewById<TextView>(R.id.bt_native_call_to_action)?.text = ad.callToAction
        adView.registerNativeAd(ad)
        ad.setAdEventCallback(object : NativeAdEventCallback {
            override fun onAdImpression() = AdEvents.trackNativeImpression(adKey)

            override fun onAdClicked() = AdEvents.trackNativeClick(adKey)
        })
        adLayout.removeAllViews()
        adLayout.addView(adView)
        adLayout.visibility = View.VISIBLE
        owner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            // Each shown ad adds its own observer, so every view is destroyed along with its
            // owner.
            override fun onDestroy(owner: LifecycleOwner) = AdLoadManager.destroyNativeAdView(adView)
        })
    }
}
