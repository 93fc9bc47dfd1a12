/*
 * Routes ad requests by key, using comma-separated ad-name lists in AdBaseConfig.ads, either to
 * the ad-network workers or to locally configured ads in AdBaseConfig.myAds. initializeAds starts
 * the SDK once on a background coroutine. On the main thread it then requests the first
 * interstitial and posts true to the initialized LiveData, which whenInitialized and loadNativeAd
 * wait on. showAdWithOptions and loadNativeAd use the first name in a key's list to pick "inter",
 * "rewarded", a native or banner format, or a local ad. bindNativeAd and showInterOrReward instead
 * use the name chosen by getFallbackAdName.
 */
package com.solvefen.proAdQueue

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.google.android.libraries.ads.mobile.sdk.MobileAds
import com.google.android.libraries.ads.mobile.sdk.common.RequestConfiguration
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationStatus
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdView
import com.google.common.collect.Lists
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.solvefen.KtHelper
import com.solvefen.proAdQueue.admobClasses.AdMobBannerWorker
import com.solvefen.proAdQueue.admobClasses.AdMobInterWorker
import com.solvefen.proAdQueue.admobClasses.AdMobNativeWorker
import com.solvefen.proAdQueue.admobClasses.AdMobRewardWorker
import com.solvefen.proAdQueue.localAd.LocalAdData
import com.solvefen.proAdQueue.localAd.LocalInterAdWorker
import com.solvefen.proAdQueue.localAd.LocalNativeAdWorker
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber
import ws.teltaza.Utils

object AdLoadManager {
    var adsEnabled: Boolean = true
    var isImmersiveModeEnabled: Boolean = true
    /**
     * Lets only one initialization run at a time; it is cleared when the SDK callback fires or
     * when initialization fails, so a later call can start again.
     */
    private val initializing = AtomicBoolean()
    val interstitialRequestCount = AtomicInteger()

    /**
     * While true, the local-ad paths in showAdWithOptions and renderNativeAd show the ad named by
     * getFallbackAdName when that name resolves to a local ad, and getFallbackAdName may choose at
     * random.
     */
    private var fallbackEnabled = true
    var nativeAdDebounceTime = 5000L
    var interstitialEveryNth = 3

    @JvmStatic
    fun showAd(activity: FragmentActivity, adKey: String, callback: AppAdCallback?) {
        showAdWithOptions(
            activity = activity,
            adKey = adKey,
            callback = callback
        )
    }

    @JvmStatic
    fun showAdWithOptions(
        activity: FragmentActivity,
        adKey: String,
        useFallback: Boolean = true,
        callback: AppAdCallback?,
    ) {
        // Refused requests still get an answer: false when the SDK is not initialized, ads are
        // switched off or the user is ad-free.
        if (!isSdkReady || !adsEnabled || Utils.isAdFree()) {
            callback?.onAdResult(false); return
        }

        // Only the first name in the key's list decides the format, so "inter,a" goes to the
        // interstitial worker even if "a" is a local ad.
        val selectedAdName = getAdNameAt(adKey, 0)
        // Keys configured with a "_force" entry skip the every-Nth interstitial count
        val forceShow = !useFallback || AdBaseConfig.ads[adKey + "_force"] != null

        if (selectedAdName == "inter") {
            AdMobInterWorker.showInterstitialAd(activity, adKey, forceShow, callback)
            return
        }
        if (selectedAdName == "rewarded") {
            AdMobRewardWorker.showRewarded(activity, adKey, callback)
            return
        }

        // Any other first name is looked up among the local ads, and a name with no local entry
        // ends with a false result.
        val localAd = AdBaseConfig.myAds[selectedAdName]

        if (localAd == null) {
            callback?.onAdResult(false)
        } else {
            // The local ad shown may differ from the first one: for "a,b" with both local,
            // getFallbackAdName returns "b" and "b" is shown; for "a" alone there is no fallback
            // and "a" is shown.
            if (fallbackEnabled) {
                val fallbackAdName = getFallbackAdName(adKey, 0)
                val fallbackLocalAd =
                    if (fallbackAdName == null) null else AdBaseConfig.myAds[fallbackAdName]

                // A missing fallback, or one that is not a local ad, falls back to the first ad,
                // so a valid first ad is still shown in that case.
                if (fallbackAdName == null || fallbackLocalAd == null) {
                    LocalInterAdWorker.showLocalInterstitialAd(
                        activity,
                        adKey,
                        localAd,
                        callback
                    )
                } else {
                    LocalInterAdWorker.showLocalInterstitialAd(
                        activity,
                        adKey,
                        fallbackLocalAd,
                        callback
                    )
                }
            } else {
                LocalInterAdWorker.showLocalInterstitialAd(activity, adKey, localAd, callback)
            }
        }
    }

    @JvmStatic
    fun startAdsQueue() {
        Timber.d("Starting ads queue")

        // Only the interstitial is preloaded; after SDK initialization this runs on the main
        // thread.
        AdMobInterWorker.loadInterstitial()

        Timber.d("Ads queue started")
    }

    @JvmStatic
    fun whenInitialized(owner: LifecycleOwner, onInit: () -> Unit) {
        // Null means initialization has not posted yet. The one-shot observer removes itself on
        // the first change, so onInit runs once, and only once owner is active enough for LiveData
        // to deliver.
        if (initialized.value == null) {
            initialized.observe(owner, object : Observer<Boolean> {
                override fun onChanged(value: Boolean) {
                    initialized.removeObserver(this)
                    onInit()
                }
            })
        } else {
            // Already initialized, so onInit runs at once on the caller's thread.
            onInit()
        }
    }

    /**
     * Reads the SDK's own state, so this can be true slightly before initialized holds true,
     * because that value is posted after startAdsQueue.
     */
    val isSdkReady: Boolean
        get() {
            return MobileAds.isInitialized()
        }

    @JvmField
    val initialized = MutableLiveData<Boolean>()

    @JvmStatic
    fun initializeAds(context: Context) {
        try {
            // With no appId in AdBaseConfig.keys nothing starts, and initializing is left false,
            // so a later call can still try.
            val appId = appId ?: return
            // getAndSet checks and claims the flag in one atomic step, so concurrent calls cannot
            // both start initialization.
            if (initializing.getAndSet(true)) {
                return
            }

            Timber.d("Initializing Ads SDK")
            // A failure in the launched blocks is handled as the catch below handles one.
            val scope = CoroutineScope(Dispatchers.Default + CoroutineExceptionHandler { _, e ->
                initializing.set(false)
                Timber.d("Ads SDK Initialize failed : %s", e.message)
                FirebaseCrashlytics.getInstance().recordException(e)
            })
            scope.launch {
                // The SDK treats requests from devices in this list as test requests.
                val testDeviceIds =
                    Lists.newArrayList("5292F37BDD91F463A62C2B8B61161A9C")

                val configuration: RequestConfiguration = RequestConfiguration.Builder()
                    .setTestDeviceIds(testDeviceIds)
                    .build()

                val initializationConfig = InitializationConfig.Builder(appId)
                    .setRequestConfiguration(configuration)
                    .build()

                // The status passed to the callback is not inspected, so completion alone counts
                // as initialized.
                MobileAds.initialize(context, initializationConfig) { initializationStatus: InitializationStatus? ->

                    initializing.set(false)

                    Timber.d("Ads SDK Initialized")

                    // startAdsQueue runs first and initialized is posted after it, so observers
                    // run only once the interstitial load has been requested.
                    scope.launch(Dispatchers.Main) {
                        startAdsQueue()

                        initialized.postValue(true)
                    }
                }
            }
        } catch (e: Exception) {
            // This covers failures thrown before the coroutine is launched; the scope's handler
            // covers the launched block.
            initializing.set(false)
            Timber.d("Ads SDK Initialize failed : %s", e.message)
            FirebaseCrashlytics.getInstance().recordException(e)
        }

    }

    @JvmStatic
    fun hasCachedAd(adKey: String): Boolean {
        // Checks only that the key or its "_force" entry is configured, not that an ad has loaded.
        if (Utils.isAdFree() || !isSdkReady || !adsEnabled) return false
        return AdBaseConfig.ads[adKey] != null || AdBaseConfig.ads[adKey + "_force"] != null
    }

    /**
     * Each key getter reads AdBaseConfig.keys at call time, so later changes to that map are
     * picked up.
     */
    val interAdKey: String?
        get() {
            return AdBaseConfig.keys["interAdKey"]
        }

    val bannerAdKey: String?
        get() {
            return AdBaseConfig.keys["bannerAdKey"]
        }

    val rewardedAdKey: String?
        get() {
            return AdBaseConfig.keys["rewardedAdKey"]
        }


    val nativeAdKey: String?
        get() {
            return AdBaseConfig.keys["nativeAdKey"]
        }

    fun appOpenAdUnitId(): String? = AdBaseConfig.keys["appOpenAdKey"]

    private val appId: String?
        get() {
            return AdBaseConfig.keys["appId"]
        }


    @JvmStatic
    fun isAdReady(adKey: String): Boolean {
        if (Utils.isAdFree() || !isSdkReady) return false

        // Ready means a loaded interstitial for "inter"; any other first name counts as ready only
        // when myAds has an entry with that name.
        val selectedAdName = getAdNameAt(adKey, 0) ?: return false

        if (selectedAdName == "inter") return AdMobInterWorker.isInterstitialReady

        return AdBaseConfig.myAds.containsKey(selectedAdName)
    }

    @JvmStatic
    fun isAdConfigured(adKey: String): Boolean {
        // The whole configured string is the lookup key, not its first name: an entry "a" matches
        // local ad "a", while "a,b" is looked up as written.
        val adName = AdBaseConfig.ads[adKey]
            ?: AdBaseConfig.ads[adKey + "_force"]

        return AdBaseConfig.myAds.containsKey(adName)
    }

    @JvmStatic
    fun loadNativeAd(
        context: Context,
        owner: LifecycleOwner,
        adLayout: ViewGroup,
        adKey: String
    ) {

        // Ad-free or disabled hides the slot at once, without waiting for initialization.
        if (Utils.isAdFree() || !adsEnabled) {
            adLayout.visibility = View.GONE
            return
        }


        // Wait for the SDK to finish initializing before loading
        if (initialized.value == null) {
            // Once initialized is posted the whole call runs again, including the ad-free checks;
            // if owner is destroyed first, nothing loads.
            initialized.observe(owner, object : Observer<Boolean> {
                override fun onChanged(value: Boolean) {
                    initialized.removeObserver(this)
                    loadNativeAd(context, owner, adLayout, adKey)
                }
            })
            return
        }

        // showGone is true on this first attempt, so a failed local lookup hides the slot and a
        // local ad may be replaced by its fallback.
        val firstAd = getAdNameAt(adKey, 0)
        renderNativeAd(context, owner, adLayout, firstAd, adKey, true)
    }


    private fun renderNativeAd(
        context: Context,
        owner: LifecycleOwner,
        adLayout: ViewGroup,
        adName: String?,
        adKey: String,
        showGone: Boolean
    ) {
        if (!adsEnabled || Utils.isAdFree()) {
            adLayout.visibility = View.GONE
            return
        }


        // Names handled by the SDK workers are passed on and the method returns; any other name,
        // or null, goes to the local lookup.
        when (adName) {
            "medium", "large", "nativeBanner", "largeSmallBtn" -> {
                AdMobNativeWorker.loadNative(
                    context,
                    owner,
                    adLayout,
                    adName,
                    adKey,
                    showGone
                )
                return
            }

            "banner", "bannerCollapsible" -> {
                val isCollapsible = adName == "bannerCollapsible"
                // Configured heights (in dp) are rounded to whole dp, and a missing entry gives 0.
                // For example, 50.6 becomes 51.
                val bannerHeightDp = AdBaseConfig.bannerHeights[adKey]?.roundToInt() ?: 0

                AdMobBannerWorker.loadBanner(
                    context,
                    owner,
                    adLayout,
                    isCollapsible,
                    adKey,
                    bannerHeightDp,
                    showGone
                )
                return
            }
        }

        // Any other name refers to a locally configured ad
        val localAd = if (adName == null) null else AdBaseConfig.myAds[adName]

        // With showGone false, as on the bindNativeAd path, an unresolved name leaves the layout
        // visible and unchanged.
        if (adName == null || localAd == null) {
            if (showGone) {
                adLayout.visibility = View.GONE
            }
            return
        }

        // The fallback is substituted only on the first attempt; bindNativeAd passes false, so the
        // name it chose is bound as is.
        if (showGone && fallbackEnabled) {
            val fallbackAdName = getFallbackAdName(adKey, 0)
            val fallbackLocalAd =
                if (fallbackAdName == null) null else AdBaseConfig.myAds[fallbackAdName]

            if (fallbackAdName == null || fallbackLocalAd == null) {
                LocalNativeAdWorker.bindNativeAd(
                    context,
                    adLayout,
                    adKey,
                    localAd,
                    adName
                )
            } else {
                LocalNativeAdWorker.bindNativeAd(
                    context,
                    adLayout,
                    adKey,
                    fallbackLocalAd,
                    fallbackAdName
                )
            }
        } else {
            LocalNativeAdWorker.bindNativeAd(context, adLayout, adKey, localAd, adName)
        }
    }

    fun bindNativeAd(context: Context, owner: LifecycleOwner, adKey: String, adLayout: ViewGroup) {
        // Starts from the second slot: with one or two names this is the second name, with more it
        // comes from KtHelper.pickRandomFrom(1); without such a name nothing happens.
        val adName = getFallbackAdName(adKey, 1) ?: return

        // Removes the layout's background resource before the fallback ad is drawn.
        adLayout.setBackgroundResource(0)

        val localAd = AdBaseConfig.myAds[adName]

        if (localAd == null) {
            // A name that is not local, such as "medium" or "banner", goes through renderNativeAd
            // with showGone false, so the local branch there neither hides the slot nor picks
            // another fallback.
            renderNativeAd(context, owner, adLayout, adName, adKey, false)
        } else {
            LocalNativeAdWorker.bindNativeAd(context, adLayout, adKey, localAd, adName)
        }
    }

    fun destroyNativeAd(nativeAd: Any?) {
        // Objects of any other type are ignored, and runCatching swallows any exception thrown by
        // destroy.
        runCatching {
            if (nativeAd is NativeAd) nativeAd.destroy()
        }
    }

    fun destroyNativeAdView(adView: Any?) {
        runCatching {
            if (adView is NativeAdView) adView.destroy()
        }
    }

    fun showInterOrReward(activity: FragmentActivity, adKey: String, callback: AppAdCallback?) {
        // A local ad with the fallback name wins; otherwise only "rewarded" is shown, so
        // "inter,rewarded" reaches AdMobRewardWorker when no local ad is called "rewarded".
        val adName = getFallbackAdName(adKey, 1)
        if (adName == null) {
            callback?.onAdResult(false)
        } else {
            val localAd = AdBaseConfig.myAds[adName]
            if (localAd != null) {
                LocalInterAdWorker.showLocalInterstitialAd(activity, adKey, localAd, callback)
            } else if (adName == "rewarded") {
                AdMobRewardWorker.showRewarded(activity, adKey, callback)
            } else callback?.onAdResult(false)
        }
    }

    fun getAdNameAt(adKey: String, index: Int): String? {
        return getAdNameList(adKey).getOrNull(index)
    }

    /**
     * startIndex only matters with more than two names. With one or two names the second name (or
     * null) is returned, and with fallback off the result is the second name.
     */
    fun getFallbackAdName(adKey: String, startIndex: Int): String? {
        return if (fallbackEnabled) {

            val adNameList = getAdNameList(adKey)

            // With more than two configured ads, one is picked by the helper
            if (adNameList.size > 2) {
                with(KtHelper) { adNameList.pickRandomFrom(startIndex) }
            } else {
                adNameList.getOrNull(1)
            }
        } else {
            return getAdNameAt(adKey, 1)
        }
    }

    // Comma-separated ad names for the key, or for its "_force" entry
    fun getAdNameList(adKey: String): List<String> {
        // When both exist, the plain key's entry is used and its "_force" entry is ignored.
        val adListString = AdBaseConfig.ads[adKey]
            ?: AdBaseConfig.ads[adKey + "_force"]

        if (adListString != null) {
            // All spaces are removed before splitting, so "a, b" gives [a, b].
            return adListString.replace(" ", "").split(",")
        }

        // A key with neither entry gives an empty list, so index lookups on it return null.
        return arrayListOf()
    }
}
