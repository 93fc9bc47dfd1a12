/*
 * Holds the app-wide ad settings parsed from one JSON config string and pushes three tuning values
 * into AdLoadManager. initialize is the only writer of the four maps, which start empty, so it has
 * to run before anything reads them. It reads the required "keys" and "ads" sections and the
 * optional "myAds" and "bannerHeights" sections, then replaces each map in turn. An empty input
 * string switches to the built-in fallback config. Any parse error is caught and logged, and any
 * map not yet replaced keeps its previous value.
 */
package com.solvefen.proAdQueue

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.solvefen.proAdQueue.localAd.LocalAdData
import org.json.JSONObject
import timber.log.Timber

object AdBaseConfig {
    /**
     * Ad unit IDs keyed by role name. In the fallback these are nativeAdKey, bannerAdKey,
     * interAdKey and appOpenAdKey.
     */
    var keys: Map<String, String> = emptyMap()
        private set

    /**
     * Maps a placement name to a format string. In the fallback a value is either one name such as
     * "inter" or a comma-separated list such as "medium,myNative1,myNative2,myNative3,myNative4",
     * whose extra entries match keys of myAds.
     */
    var ads: Map<String, String> = emptyMap()
        private set

    /**
     * Parsed into Double values. The fallback config has no "bannerHeights" section, so after a
     * fallback load this map is empty.
     */
    var bannerHeights: Map<String, Double> = emptyMap()
        private set
    /**
     * Locally defined native ads keyed by name, each deserialized into LocalAdData. In the
     * fallback each entry carries layout, logo, headline, body, callToAction, mediaView and
     * clickLink.
     */
    var myAds: Map<String, LocalAdData> = emptyMap()
        private set

    /**
     * Lets Java code call AdBaseConfig.initialize(json) directly instead of going through
     * INSTANCE.
     */
    @JvmStatic
    fun initialize(json: String) {
        try {
            Timber.d("Initializing ad config")
            // ifEmpty only catches the empty string. Blank or malformed text goes on to
            // JSONObject, which throws into the catch block before any setting changes.
            val currentJson = json.ifEmpty { FallbackAdBaseConfigValue }
            val jsonObject = JSONObject(currentJson)
            // getString throws when "keys" or "ads" is missing, which ends the call before
            // anything is applied. A nested object comes back as its JSON text, which Gson parses
            // again below.
            val keysJson = jsonObject.getString("keys")
            val adsJson = jsonObject.getString("ads")
            // A missing optional section defaults to "{}", so myAds and bannerHeights are then
            // replaced by empty maps rather than keeping their old contents.
            val myAdsJson = jsonObject.optString("myAds", "{}")
            val heightsJson = jsonObject.optString("bannerHeights", "{}")

            // These run before the Gson parsing. If a map fails to parse later, these settings
            // stay applied. Defaults are every 3rd interstitial, 5000 ms, and false when
            // "isImmersive" is absent.
            AdLoadManager.interstitialEveryNth = jsonObject.optInt("interLogicCount", 3)
            AdLoadManager.nativeAdDebounceTime = jsonObject.optLong("nativeAdDebounceTime", 5000L)
            AdLoadManager.isImmersiveModeEnabled = jsonObject.optBoolean("isImmersive")

            val gson = Gson()
            // The maps are replaced one at a time in this order. Suppose myAds holds an entry that
            // cannot become LocalAdData: ads and keys already have their new values, while myAds
            // and bannerHeights keep the old ones.
            ads = gson.fromJson(adsJson)
            keys = gson.fromJson(keysJson)
            myAds = gson.fromJson(myAdsJson)
            bannerHeights = gson.fromJson(heightsJson)

            Timber.d("Ad config initialized")
        } catch (e: Exception) {
            // The error is only logged at debug level and not rethrown, so the caller cannot tell
            // a failed load from a successful one.
            Timber.d("Variable initialize failed -> %s", e.message)
        }
    }

    // Reified so Gson gets the full generic type of the target map.
    private inline fun <reified T> Gson.fromJson(json: String): T {
        // The anonymous subclass records T in its generic superclass, and TypeToken reads it back
        // from there. This is what lets myAds be built with LocalAdData values instead of plain
        // nested maps.
        val type = object : TypeToken<T>() {}.type
        return fromJson(json, type)
    }

    // Used when the given config string is empty.
    private const val FallbackAdBaseConfigValue =
        "{\n" +
        "    \"keys\": {\n" +
        "        \"nativeAdKey\": \"ca-app-pub-3940256099942544/2247696110\",\n" +
        "        \"bannerAdKey\": \"ca-app-pub-3940256099942544/6300978111\",\n" +
        "        \"interAdKey\": \"ca-app-pub-3940256099942544/1033173712\",\n" +
        "        \"appOpenAdKey\": \"ca-app-pub-3940256099942544/9257395921\"\n" +
        "    },\n" +
        "    \"ads\": {\n" +
        "        \"appResume\": \"appOpen\",\n" +
        "        \"ImageAlbBack\": \"inter\",\n" +
        "        \"VideoAlbBack\": \"inter\",\n" +
        "        \"MoviePlayerBack\": \"inter\",\n" +
        "        \"MoviePlayerRestore\": \"inter\",\n" +
        "        \"BrowMainActExit\": \"inter\",\n" +
        "        \"ListDetectedPicsBack\": \"inter\",\n" +
        "        \"AudioListBack\": \"inter\",\n" +
        "        \"AudioPlayerBack\": \"inter\",\n" +
        "        \"BackupEmailSet\": \"inter\",\n" +
        "        \"BackupEmailBack\": \"inter\",\n" +
        "        \"ClockUnlock\": \"inter\",\n" +
        "        \"ClockOpenFakeLocker\": \"inter\",\n" +
        "        \"DecoyLockerPassCodeSet\": \"inter\",\n" +
        "        \"DecoyLockerBack\": \"inter\",\n" +
        "        \"ExploreAlbRestore\": \"inter\",\n" +
        "        \"ExploreAlbBack\": \"inter,myNative1,myNative2,myNative3,myNative4\",\n" +
        "        \"ExploreAlbImport\": \"inter\",\n" +
        "        \"ExploreAlbDelete\": \"inter\",\n" +
        "        \"IntroEnd\": \"inter\",\n" +
        "        \"NewContactBack\": \"inter\",\n" +
        "        \"NewTextNoteBack\": \"inter\",\n" +
        "        \"PicPlayerBack\": \"inter\",\n" +
        "        \"PicPlayerDelete\": \"inter\",\n" +
        "        \"PicPlayerRestore\": \"inter\",\n" +
        "        \"RecoveryModeBack\": \"inter\",\n" +
        "        \"SetCoverSuccess\": \"inter\",\n" +
        "        \"SetCoverBack\": \"inter\",\n" +
        "        \"SettingsNewBack\": \"inter\",\n" +
        "        \"SettingsNewEmailSet\": \"inter\",\n" +
        "        \"ExitDismiss_force\": \"inter\", \n" +
        "        \"SplashInter\": \"nativeLocalAd\",\n" +
        "        \"migrationComplete\": \"inter\",\n" +
        "        \"clockBottom\": \"large\",\n" +
        "        \"exploreAlbum\": \"medium,myNative1,myNative2,myNative3,myNative4\",\n" +
        "        \"1picPlayer\": \"medium\",\n" +
        "        \"browserBottom\": \"medium\",\n" +
        "        \"settingsNew\": \"bannerCollapsible\",\n" +
        "        \"moviePlayerBottom\": \"banner\",\n" +
        "        \"decoyLockerBottom\": \"largeSmallBtn\",\n" +
        "        \"audioPlayerBottom\": \"medium\",\n" +
        "        \"newContactBottom\": \"largeSmallBtn\",\n" +
        "        \"newTextNoteBottom\": \"largeSmallBtn\",\n" +
        "        \"uninstallApp\": \"largeSmallBtn\",\n" +
        "        \"uninstallReason\": \"largeSmallBtn\",\n" +
        "        \"1splashBottom\": \"banner\",\n" +
        "        \"1mainActBottom\": \"medium\",\n" +
        "        \"picPlayerEnd\": \"nativeLocalAd\",\n" +
        "        \"downloader\": \"largeSmallBtn\",\n" +
        "        \"VideoDownloadActivity\": \"medium\",\n" +
        "        \"importDialog\": \"large\",\n" +
        "        \"importBottomMenu\": \"medium\",\n" +
        "        \"introFullScreen\": \"largeSmallBtn\"\n" +
        "    }, \n" +
        "    \"myAds\": {\n" +
        "        \"myNative\": {\n" +
        "            \"layout\": \"large\",\n" +
        "            \"logo\": \"https://res.cloudinary.com/demo/w_200,h_200,c_fill/basketball_shot.jpg\",\n" +
        "            \"headline\": \"Upgrade Your Smartphone Today!\",\n" +
        "            \"body\": \"Get the latest smartphone with amazing features.\",\n" +
        "            \"callToAction\": \"Shop Now\",\n" +
        "            \"mediaView\": \"https://i.pcmag.com/imagery/roundups/07ml3nh3QrzTLZ9UycfQQB2-68..v1758643833.jpg\",\n" +
        "            \"clickLink\": \"https://example.com/products/smartphone-offer\"\n" +
        "        },\n" +
        "         \"myNative1\": {\n" +
        "            \"layout\": \"large\",\n" +
        "            \"logo\": \"https://res.cloudinary.com/demo/w_200,h_200,c_fill/basketball_shot.jpg\",\n" +
        "            \"headline\": \"My Ad 1\",\n" +
        "            \"body\": \"Get the latest smartphone with amazing features.\",\n" +
        "            \"callToAction\": \"Shop Now\",\n" +
        "            \"mediaView\": \"https://i.pcmag.com/imagery/roundups/07ml3nh3QrzTLZ9UycfQQB2-68..v1758643833.jpg\",\n" +
        "            \"clickLink\": \"https://example.com/products/smartphone-offer\"\n" +
        "        },\n" +
        "         \"myNative2\": {\n" +
        "            \"layout\": \"large\",\n" +
        "            \"logo\": \"https://res.cloudinary.com/demo/w_200,h_200,c_fill/basketball_shot.jpg\",\n" +
        "            \"headline\": \"My Ad 2\",\n" +
        "            \"body\": \"Get the latest smartphone with amazing features.\",\n" +
        "            \"callToAction\": \"Shop Now\",\n" +
        "            \"mediaView\": \"https://i.pcmag.com/imagery/roundups/07ml3nh3QrzTLZ9UycfQQB2-68..v1758643833.jpg\",\n" +
        "            \"clickLink\": \"https://example.com/products/smartphone-offer\"\n" +
        "        },\n" +
        "         \"myNative3\": {\n" +
        "            \"layout\": \"large\",\n" +
        "            \"logo\": \"https://res.cloudinary.com/demo/w_200,h_200,c_fill/basketball_shot.jpg\",\n" +
        "            \"headline\": \"My Ad 3\",\n" +
        "            \"body\": \"Get the latest smartphone with amazing features.\",\n" +
        "            \"callToAction\": \"Shop Now\",\n" +
        "            \"mediaView\": \"https://i.pcmag.com/imagery/roundups/07ml3nh3QrzTLZ9UycfQQB2-68..v1758643833.jpg\",\n" +
        "            \"clickLink\": \"https://example.com/products/smartphone-offer\"\n" +
        "        },\n" +
        "         \"myNative4\": {\n" +
        "            \"layout\": \"large\",\n" +
        "            \"logo\": \"https://res.cloudinary.com/demo/w_200,h_200,c_fill/basketball_shot.jpg\",\n" +
        "            \"headline\": \"My Ad 4\",\n" +
        "            \"body\": \"Get the latest smartphone with amazing features.\",\n" +
        "            \"callToAction\": \"Shop Now\",\n" +
        "            \"mediaView\": \"https://i.pcmag.com/imagery/roundups/07ml3nh3QrzTLZ9UycfQQB2-68..v1758643833.jpg\",\n" +
        "            \"clickLink\": \"https://example.com/products/smartphone-offer\"\n" +
        "        }\n" +
        "    },\n" +
        "    \"interLogicCount\": 3,\n" +
        "    \"isImmersive\": true\n" +
        "}"
}
