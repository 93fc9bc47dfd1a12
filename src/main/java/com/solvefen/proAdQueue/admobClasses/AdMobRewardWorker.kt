/*
 * Loads and shows a rewarded ad on demand for a FragmentActivity, then reports through
 * AppAdCallback whether the user earned the reward. A loading dialog covers the load. On a
 * successful load, the event listener is attached and the ad is shown. A missing unit id, a load
 * failure or a show failure each report false. A dismissal reports the reward flag.
 */
package com.solvefen.proAdQueue.admobClasses

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAd
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAdEventCallback
import com.solvefen.proAdQueue.AdEvents
import com.solvefen.proAdQueue.AdLoadManager
import com.solvefen.proAdQueue.AppAdCallback

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import bellatro.lockapps.DUtils

import timber.log.Timber

object AdMobRewardWorker {

    @JvmStatic
    fun showRewarded(
        activity: FragmentActivity,
        adKey : String,
        callback: AppAdCallback?
    ) {

        // The ad unit id comes from AdLoadManager, not from adKey, which only tags tracking
        // events. If no id is stored, the caller gets false at once and no dialog appears.
        val adId =
             AdLoadManager.rewardedAdKey
                ?: run {
                    callback?.onAdResult(false)
                    return
                }

        // Shared by the reward lambda passed to show and by the dismiss handler, so the dismissal
        // reports true only if the reward lambda ran first.
        var isUserRewarded = false

         // Built before loading so it can be attached as soon as the ad arrives.
         val listener =  object : RewardedAdEventCallback {
            override fun onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent()

            }

            override fun onAdClicked() {
                AdEvents.trackRewardedClick(adKey = adKey)

            }

            override fun onAdImpression() {
                AdEvents.trackRewardedImpression(adKey = adKey)
            }

            override fun onAdDismissedFullScreenContent() {

                Timber.d("RewardedAd closed")

                // Results are posted to the main thread through the activity's lifecycleScope, so
                // they run only while that scope is active.
                activity.lifecycleScope.launch(Dispatchers.Main) {

                    callback?.onAdResult(isUserRewarded)

                }
            }
            override fun onAdFailedToShowFullScreenContent(fullScreenContentError: FullScreenContentError
            ) {

                activity.lifecycleScope.launch(Dispatchers.Main) {

                    callback?.onAdResult(false)

                }
            }
        }

        // Every load outcome dismisses this dialog before anything else happens on the main
        // thread.
        val loadingDialog = DUtils.createLoadingDialog(activity)

        loadingDialog.show()

        val adRequest = AdRequest.Builder(adId).build()

        //AD LOADING
        Timber.d("Loading rewardedAd...")

        RewardedAd.load(adRequest,object : AdLoadCallback< RewardedAd> {
                override fun onAdLoaded(ad: RewardedAd) {

                    Timber.d("Showing rewardedAd...")

                    activity.lifecycleScope.launch(Dispatchers.Main) {

                        loadingDialog.dismiss()

                        ad.adEventCallback =  listener

                        if (AdLoadManager.isImmersiveModeEnabled) {
                            ad.setImmersiveMode(true)
                        }

                        // The trailing lambda is the earned-reward callback. It only sets the
                        // flag, and the result is delivered later on dismissal.
                        ad.show(activity) {
                            // The user earned the reward
                            isUserRewarded = true
                        }
                    }
                }
                // The dialog is closed first, then the caller receives false.
                override fun onAdFailedToLoad(adError: LoadAdError  ) {
                    Timber.d("RewardedAd load failed : %s", adError.message)
                    activity.lifecycleScope.launch(Dispatchers.Main) {

                        loadingDialog.dismiss()

                        callback?.onAdResult(false)
                    }

                }
            })

    }

}
