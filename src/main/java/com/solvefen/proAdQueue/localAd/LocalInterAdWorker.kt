/*
 * Shows a locally configured interstitial as a full-screen, edge-to-edge dialog and reports the
 * outcome through AppAdCallback. Data without a mediaUrl, or a device without network, is
 * rejected. Otherwise bindAd fills the images, texts and click tracking, the dialog is shown and
 * an impression is logged. A linear countdown lasting closeBtnTime milliseconds keeps the dialog
 * non-cancelable until the close icon appears. Every dismissal reaches onDismissed, which reports
 * true.
 */
package com.solvefen.proAdQueue.localAd

import android.animation.ObjectAnimator
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.animation.doOnEnd
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.bumptech.glide.Glide
import com.tonyodev.fetch2core.isNetworkAvailable
import com.solvefen.proAdQueue.AdEvents
import com.solvefen.proAdQueue.AppAdCallback

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel

import timber.log.Timber

import ws.teltaza.R
import ws.teltaza.Utils
import ws.teltaza.databinding.LayoutLocalInterBinding

object LocalInterAdWorker {

    /**
     * Hides the view for null, empty or whitespace-only text, so a blank field in the ad data
     * takes no layout space.
     */
    private fun TextView.setTextOrHide(text: String?) {
        this.text = text
        visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE
    }

    /**
     * The media image and the call-to-action button both lead to clickUrl, so a click on either
     * logs a click event and opens the page.
     */
    private fun bindAd(binding: LayoutLocalInterBinding, adKey: String, data: LocalAdData) {
        val context = binding.root.context

        loadImage(binding.mediaView, data.mediaUrl)
        loadImage(binding.ivIcon, data.icon)

        bindClick(binding.mediaView, context, data.clickUrl, adKey)
        bindClick(binding.btCallToAction, context, data.clickUrl, adKey)

        binding.btCallToAction.setTextOrHide(data.buttonText)
        binding.tvHeadline.setTextOrHide(data.title)
        binding.tvBody.setTextOrHide(data.description)
    }

    /**
     * A missing URL collapses the view and clears its listener. Otherwise Glide loads the image
     * asynchronously, so the view is made visible before the image arrives.
     */
    private fun loadImage(view: AppCompatImageView, url: String?) {
        if (url.isNullOrBlank()) {
            view.visibility = View.GONE
            view.setOnClickListener(null)
            return
        }
        Glide.with(view).load(url).into(view)
        view.visibility = View.VISIBLE
    }

    private fun bindClick(view: View, context: Context, url: String?, adKey: String) {
        if (url.isNullOrBlank()) {
            view.setOnClickListener(null)
            return
        }

        view.setOnClickListener {
            trackAndOpen(adKey, context, url)
        }
    }

    /**
     * The event key gets the "local_" prefix, matching the impression key logged in
     * showLocalInterstitialAd.
     */
    private fun trackAndOpen(adKey: String, context: Context, url: String) {
        AdEvents.trackInterstitialClick("local_$adKey")
        Utils.openWebUrl(context, url)
    }

    private fun onDismissed(callback: AppAdCallback?, scope: CoroutineScope, dialog: DialogInterface) {
        callback?.onAdResult(true)
        scope.cancel()
    }

    /**
     * Reads the insets while ignoring visibility, so the padding still leaves room for the hidden
     * status bar. The insets are returned unconsumed, so child views receive them too.
     */
    private fun applySystemInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val bars: Insets = insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.systemBars())
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
        return insets
    }

    private fun dismissDialog(dialog: Dialog, view: View) = dialog.dismiss()

    fun showLocalInterstitialAd(context: Context, adKey: String, adData: LocalAdData, callback: AppAdCallback?) {
        try {
            // Only null is rejected here; a blank mediaUrl passes, and loadImage later hides the
            // media view.
            if (adData.mediaUrl == null) {
                callback?.onAdResult(false)
                Timber.d("Invalid local InterstitialAd data")
                return
            }

            if (!context.isNetworkAvailable()) {
                callback?.onAdResult(false)
                Timber.d("No internet connection")
                return
            }

            val binding = LayoutLocalInterBinding.inflate(LayoutInflater.from(context))
            val dialog = Dialog(context, R.style.FullScreenDialogTheme)
            dialog.setContentView(binding.root)
            // Back presses cannot close the ad until doOnEnd turns cancelling back on after the
            // countdown.
            dialog.setCancelable(false)
            dialog.window?.apply{
                setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
                setWindowAnimations(R.style.FullScreenDialogTheme)

                // Lets the content draw behind the system bars; the insets listener below pads the
                // root back inside them.
                WindowCompat.setDecorFitsSystemWindows(this, false)
                WindowInsetsControllerCompat(this, decorView).apply {
                    hide(WindowInsetsCompat.Type.statusBars())
                }
            }
            val scope = CoroutineScope(Dispatchers.Main)
            // Registered before show, so every dismissal reaches the callback, whether it comes
            // from the close icon or a back press.
            dialog.setOnDismissListener { onDismissed(callback, scope, it) }

            bindAd(binding, adKey, adData)

            dialog.show()
            AdEvents.trackInterstitialImpression("local_$adKey")

            ViewCompat.setOnApplyWindowInsetsListener(binding.root) { view, insets -> applySystemInsets(view, insets) }

            binding.ivClose.setOnClickListener { dismissDialog(dialog, it) }

            // Example: a closeBtnTime of 3000 drives progress from 0 to 100 over 3 s, about 33
            // points per second, before the close icon shows.
            val closeBtnTime = adData.closeBtnTime ?: 5_000
            ObjectAnimator.ofInt(binding.progressBar, "progress", 0, 100).apply {
                duration = closeBtnTime.toLong()
                interpolator = LinearInterpolator()
                // the close button replaces the progress bar once the countdown ends
                doOnEnd {
                    binding.progressBar.visibility = View.INVISIBLE
                    binding.ivClose.visibility = View.VISIBLE
                    dialog.setCancelable(true)
                }
                start()
            }

        } catch (e: Exception) {
            // Any failure during setup is reported as a failed show.
            callback?.onAdResult(false)
        }
    }
}
