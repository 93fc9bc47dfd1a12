/*
 * Sends ad impression and click events to Firebase Analytics under names built from an ad format,
 * a caller key and an action. Each public track method pairs one AdType with one AdAction and
 * passes its key to logEvent. logEvent joins the three parts as format_key_action and logs the
 * event with no parameters. If the first attempt throws, it retries once with a shortened key.
 */
package com.solvefen.proAdQueue

import com.google.firebase.analytics.FirebaseAnalytics
import timber.log.Timber
import ws.teltaza.MyApplication

object AdEvents {
    /**
     * trackInterstitialImpression("ExploreAlbBack") produces "inter_ExploreAlbBack_imp". The key
     * goes in unchanged, so the caller decides the middle segment of the name.
     */
    private fun logEvent(type: AdType, action: AdAction, key: String) {
        try {
            val eventName = "${type.value}_${key}_${action.value}"
            Timber.d("Event : %s", eventName)
            FirebaseAnalytics.getInstance(MyApplication.getInstance()).logEvent(eventName, null)

        } catch (e: Exception) {
            // The retry uses only the first 10 characters of the key, or all of a shorter key.
            // "ExploreAlbBack" becomes "inter_ExploreAlb_imp". If the retry fails too, the event
            // is skipped.
            val shortKey = key.take(10)
            val eventName = "${type.value}_${shortKey}_${action.value}"
            Timber.d("Event : %s with error : %s", eventName,e.message)
            runCatching { FirebaseAnalytics.getInstance(MyApplication.getInstance()).logEvent(eventName, null) }
        }
    }

    /**
     * These values are the event name prefixes, so changing one renames every event of that format
     * in analytics.
     */
    private enum class AdType(val value: String) {
        INTERSTITIAL("inter"),
        NATIVE("native"),
        BANNER("banner"),
        REWARDED("rewarded"),
        APP_OPEN("appOpen"),
    }

    /**
     * Event name suffixes, so each key yields at most two distinct events per format.
     */
    private enum class AdAction(val value: String) {
        IMPRESSION("imp"),
        CLICK("clk")
    }

    fun trackInterstitialImpression(adKey: String) {
        logEvent(AdType.INTERSTITIAL, AdAction.IMPRESSION, adKey)
    }

    fun trackInterstitialClick(adKey: String) {
        logEvent(AdType.INTERSTITIAL, AdAction.CLICK, adKey)
    }

    fun trackNativeImpression(adKey: String) {
        logEvent(AdType.NATIVE, AdAction.IMPRESSION, adKey)
    }

    fun trackNativeClick(adKey: String) {
        logEvent(AdType.NATIVE, AdAction.CLICK, adKey)
    }

    fun trackBannerImpression(adKey: String) {
        logEvent(AdType.BANNER, AdAction.IMPRESSION, adKey)
    }

    fun trackBannerClick(adKey: String) {
        logEvent(AdType.BANNER, AdAction.CLICK, adKey)
    }

    fun trackRewardedImpression(adKey: String) {
        logEvent(AdType.REWARDED, AdAction.IMPRESSION, adKey)
    }

    fun trackRewardedClick(adKey: String) {
        logEvent(AdType.REWARDED, AdAction.CLICK, adKey)
    }

    fun trackAppOpenImpression(adKey: String) {
        logEvent(AdType.APP_OPEN, AdAction.IMPRESSION, adKey)
    }

    fun trackAppOpenClick(adKey: String) {
        logEvent(AdType.APP_OPEN, AdAction.CLICK, adKey)
    }

}
