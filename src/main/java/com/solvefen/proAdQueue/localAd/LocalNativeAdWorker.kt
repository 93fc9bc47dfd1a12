/*
 * Fills a host ViewGroup with a locally served native ad. The ad's template, or the caller's
 * layout when the ad has none, picks both a minimum height and a layout resource. The host's tag
 * can force the full-screen intro layout instead. Picture-only layouts show just a clickable
 * image, while the other layouts fill whichever headline, body, button, icon and media views they
 * contain. On success the host's children are replaced, the host is made visible and an impression
 * is logged under "local_" plus the key.
 */
package com.solvefen.proAdQueue.localAd

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView

import com.bumptech.glide.Glide
import com.tonyodev.fetch2core.isNetworkAvailable
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import com.solvefen.proAdQueue.AdEvents

import timber.log.Timber

import ws.teltaza.R
import ws.teltaza.Utils

object LocalNativeAdWorker {

    /**
     * The three click handlers behave alike: with no clickUrl they do nothing, otherwise they log
     * a native click and open the URL.
     */
    private fun openImageClick(data: LocalAdData, adKey: String, context: Context, view: View) = data.clickUrl?.let { url ->
        AdEvents.trackNativeClick("local_$adKey")
        Utils.openWebUrl(context, url)
    }
    private fun openButtonClick(data: LocalAdData, adKey: String, context: Context, view: View) = data.clickUrl?.let { url ->
        AdEvents.trackNativeClick("local_$adKey")
        Utils.openWebUrl(context, url)
    }

    private fun openLayoutClick(data: LocalAdData, adKey: String, context: Context, view: View) {
        data.clickUrl?.let { url ->
            AdEvents.trackNativeClick("local_$adKey")
            Utils.openWebUrl(context, url)
        }
    }

    fun bindNativeAd(
        context: Context,
        adLayout: ViewGroup,
        adKey: String,
        adData: LocalAdData,
        layout: String,
    ) {
        // Without network the host is left untouched and no impression is counted.
        if (!context.isNetworkAvailable()) {
            Timber.d("No internet connection")
            return
        }

        val template = adData.template ?: layout // the ad's own template takes precedence

        // Example: template "small_image" gives the small_native height and the picture-only
        // layout. An unknown name such as "large" falls through to large_native and
        // normal_native_large.
        val heightRes = when (template) {
            "medium_image", "medium" -> R.dimen.medium_native
            "small_image" -> R.dimen.small_native
            "nativeBanner" -> R.dimen.native_banner
            "largeSmallBtn" -> R.dimen.large_native2
            else -> R.dimen.large_native
        }
        val nativeLayout = when (template) {
            "large_image", "small_image", "medium_image" -> R.layout.local_native_only_picture
            "medium" -> R.layout.local_native_medium
            "nativeBanner" -> R.layout.local_native_banner
            "largeSmallBtn" -> R.layout.local_native_800
            else -> R.layout.normal_native_large
        }

        val measureHeight = adLayout.resources.getDimensionPixelSize(heightRes)
        // The minimum height comes from the template even when the tag check below swaps in a
        // different layout.
        adLayout.minimumHeight = measureHeight

        // For hosts tagged picPlayerEnd or introFullScreen, the picture-only branch is never
        // taken, because finalLayout is no longer that layout.
        val finalLayout = if (adLayout.tag == "picPlayerEnd" || adLayout.tag == "introFullScreen") R.layout.local_native_introfullscreen else nativeLayout

        val adView = LayoutInflater.from(context).inflate(finalLayout, null)

        if (finalLayout == R.layout.local_native_only_picture) {
            val ivImage: AppCompatImageView? = adView.findViewById(R.id.iv_native_image)

            // Missing image data hides the whole host instead of leaving an empty slot.
            if (ivImage == null || adData.mediaUrl == null) {
                ivImage?.visibility = View.GONE
                adLayout.visibility = View.GONE
                return
            }

            // The host gets an explicit height equal to the template dimension, for example the
            // pixel size of medium_native for "medium_image".
            val adLayoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, measureHeight
            )
            adLayout.removeAllViews()
            adLayout.addView(adView, adLayoutParams)
            adLayout.visibility = View.VISIBLE

            Glide.with(ivImage).load(adData.mediaUrl).into(ivImage)
            ivImage.setOnClickListener { openImageClick(adData, adKey, context, it) }
            AdEvents.trackNativeImpression("local_$adKey")
            return
        }

        // Each view is nullable because the layouts differ in which ids they contain, and absent
        // views are skipped. Here the iv_native_image id is read as a container, while the
        // picture-only branch reads it as an image view.
        val tvHeadline: MaterialTextView? = adView.findViewById(R.id.tv_native_headline)
        val tvBody: MaterialTextView? = adView.findViewById(R.id.tv_native_body)
        val btCallToAction: MaterialButton? = adView.findViewById(R.id.bt_native_call_to_action)
        val mediaView: FrameLayout? = adView.findViewById(R.id.iv_native_image)
        val ivIcon: AppCompatImageView? = adView.findViewById(R.id.iv_native_icon)
        val title = adData.title
        // Only null hides a text view; an empty string keeps the view visible but empty.
        if (title != null) tvHeadline?.text = title else tvHeadline?.visibility = View.GONE
        val description = adData.description
        if (description != null) tvBody?.text = description else tvBody?.visibility = View.GONE
        val buttonText = adData.buttonText
        // The button gets a click listener only when it has text; without text it is hidden.
        if (buttonText != null && btCallToAction != null) {
            btCallToAction.text = buttonText
            btCallToAction.setOnClickListener { openButtonClick(adData, adKey, context, it) }
        } else {
            btCallToAction?.visibility = View.GONE
        }
        if(ivIcon != null && adData.icon != null){
            Glide.with(ivIcon).load(adData.icon).into(ivIcon)
        }else{
            ivIcon?.visibility = View.GONE
        }
        val mediaUrl = adData.mediaUrl
        if(mediaUrl != null) {
            if (mediaView != null) {
                // The image is created in code and added to fill the media container. Intro and
                // player-end hosts keep the default scale type instead of centre crop.
                AppCompatImageView(context).let { image ->
                    if (adLayout.tag != "picPlayerEnd" && adLayout.tag != "introFullScreen") {
                        image.scaleType =
                            ImageView.ScaleType.CENTER_CROP
                    }
                    Glide.with(image).load(mediaUrl).into(image)
                    mediaView.addView(
                        image,
                        ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                        ),
                    )
                    mediaView.visibility = View.VISIBLE
                    mediaView.setOnClickListener { openLayoutClick(adData, adKey, context, it) }
                }
            }
        }else{
            mediaView?.visibility = View.GONE
        }
        // Because all children are replaced, binding again shows only the latest ad.
        adLayout.removeAllViews()
        adLayout.addView(adView)
        adLayout.visibility = View.VISIBLE
        AdEvents.trackNativeImpression("local_$adKey")
    }
}
