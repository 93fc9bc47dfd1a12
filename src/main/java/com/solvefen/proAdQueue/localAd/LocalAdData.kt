/*
 * Holds one locally served ad, with @SerializedName mapping JSON keys such as "headline" and
 * "clickLink" onto nullable fields that the interstitial and native workers read.
 */
package com.solvefen.proAdQueue.localAd

import com.google.gson.annotations.SerializedName

data class LocalAdData(
    @SerializedName("logo") val icon: String? = null,
    @SerializedName("headline") val title: String? = null,
    @SerializedName("body") val description: String? = null,
    @SerializedName("callToAction") val buttonText: String? = null,
    @SerializedName("mediaView") val mediaUrl: String? = null,
    @SerializedName("clickLink") val clickUrl: String? = null,
    @SerializedName("layout") val template: String? = null,
    @SerializedName("progressTime") val closeBtnTime: Int? = 5000
)
