/*
 * Turns touches on a PlayerView into playback, audio, brightness and zoom changes, and reports
 * each change to the listener. A double tap in the middle third toggles play/pause, and one in an
 * outer third seeks 10 s. A long press plays at 2x until the finger lifts. A one-finger drag
 * either previews a seek that is applied on lift, or changes volume (right half) or brightness
 * (left half). A pinch zooms and a two-finger drag pans the video surface. onTouch feeds each
 * event to the detectors first, records baselines on ACTION_DOWN, and clears the per-gesture state
 * on ACTION_UP/CANCEL. gestureMode locks the first direction chosen for the rest of the gesture.
 */
package com.ZenlaVex

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioManager
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.math.MathUtils
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import kotlin.math.abs

/**
 * State carries over from one event to the next, so the listener needs the full touch stream of
 * each gesture, in order, starting with ACTION_DOWN.
 */
@SuppressLint("ClickableViewAccessibility", "UnsafeOptInUsageError")
class VideoGesture(
    private val activity: AppCompatActivity,
    private val listener: OnVideoGestureChangeListener,
    private val exoPlayer: Player,
    private val playerView: PlayerView
) : View.OnTouchListener {

    // 双击左右跳转累计
    private var seekOffset = 0L
    /**
     * Holds the time of the last side double tap. Together with seekBackward it decides whether
     * the next side tap adds to seekOffset or starts a new total. A middle double tap zeroes it.
     */
    private var lastTapTime = 0L
    private var seekBackward = false      // true=后退，false=前进
    /**
     * Two side double taps in the same direction count toward one total only if they are at most
     * 800 ms apart. GestureDetector's own double-tap timing still decides whether onDoubleTap
     * fires at all.
     */
    private val DOUBLE_TAP_WINDOW = 800L
    private var lastPointerUpTime = 0L

    private val audioManager by lazy {
        activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    private var startX = 0f
    private var startY = 0f
    private var startVolume = 0
    /**
     * Read once at construction, then read again on every ACTION_DOWN. It is the baseline that
     * vertical drags on the left half measure from.
     */
    private var startBrightness = getScreenBrightness()
    /**
     * Stays 0 until the first ACTION_DOWN. The volume percentage guards against dividing by this
     * zero.
     */
    private var maxVolume: Int = 0

    private val longPressSpeed = 2.0f

    // 目前为空实现，缩放/平移变化时调用
    private fun notifyZoomChanged() {}

    // 根据当前 resizeMode 计算实际缩放倍数
    private fun getScaleForResizeMode(mode: Int): Float {
        // Returns the factor between the video's natural size (width corrected by pixel aspect
        // ratio) and the view size. For example, a 1080x1920 view and a 1920x1080 video give fitW
        // 0.5625 and fitH 1.78, so FIT returns 0.5625 and ZOOM returns 1.78. If the view or video
        // size is not known yet, it returns 1.
        val vw = playerView.width.toFloat()
        if (vw <= 0) return 1f
        val vh = playerView.height.toFloat()
        if (vh <= 0) return 1f

        // 安全获取视频尺寸
        val videoSize: VideoSize? = runCatching { exoPlayer.videoSize }.getOrNull()
        if (videoSize == null) return 1f

        // A pixel aspect ratio of zero or less is treated as square pixels.
        val par = if (videoSize.pixelWidthHeightRatio > 0) videoSize.pixelWidthHeightRatio else 1f
        val contentW = videoSize.width * par
        if (videoSize.height <= 0) return 1f
        val contentH = videoSize.height.toFloat()

        val scaleToFitWidth = vw / contentW
        val scaleToFitHeight = vh / contentH

        return when (mode) {
            // FILL and ZOOM both use the larger factor, because each covers the whole view on both
            // axes.
            AspectRatioFrameLayout.RESIZE_MODE_FILL,
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM -> maxOf(scaleToFitWidth, scaleToFitHeight)
            AspectRatioFrameLayout.RESIZE_MODE_FIT -> minOf(scaleToFitWidth, scaleToFitHeight)
            AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH -> scaleToFitWidth
            AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT -> scaleToFitHeight
            else -> minOf(scaleToFitWidth, scaleToFitHeight)
        }
    }

    /** 计算触点重心（平移用） */
    private fun centroid(event: MotionEvent, x: Boolean): Float {
        // Averages the coordinates of every pointer in the event. The pan step compares this
        // centroid between moves, so adding or lifting fingers changes it.
        var sum = 0f
        var i = 0
        val count = event.pointerCount
        while (i < count) {
            sum += if (x) event.getX(i) else event.getY(i)
            i++
        }
        return sum / count
    }

    // ===== Gesture =====

    private val gestureDetector =
        GestureDetector(activity, object : GestureDetector.SimpleOnGestureListener() {

            override fun onDoubleTap(e: MotionEvent): Boolean {
                val width = playerView.width
                if (width <= 0) return false

                val x = e.x
                // ================== 中间双击：恢复播放/暂停（不涉及跳转） ==================
                if (x in width * 0.33f..width * 0.67f) {
                    // 🔴 重置累计状态
                    seekOffset = 0L
                    lastTapTime = 0L

                    // Captured before toggling, so the listener receives the new playing state.
                    val playing = exoPlayer.isPlaying
                    if (playing) {
                        exoPlayer.pause()
                    } else {
                        exoPlayer.play()
                    }

                    listener.onPlayPause(!playing)
                    return true
                }
                // ================== 左右双击：10秒快进/快退 ==================
                val backward = x < width * 0.33f
                val now = System.currentTimeMillis()
                val sameDirection = (backward == seekBackward) && (now - lastTapTime <= DOUBLE_TAP_WINDOW)

                val stepMs = if (backward) -10_000L else 10_000L
                // For example, right, right, then left within the window gives seekOffset 10000,
                // then 20000, then -10000.
                seekOffset = if (sameDirection) {
                    seekOffset + stepMs
                } else {
                    stepMs
                }

                // 跳转计算：当前位置 + 单次步长
                val target = (exoPlayer.currentPosition + stepMs).coerceIn(
                    0L,
                    exoPlayer.duration.takeIf { it > 0 } ?: Long.MAX_VALUE
                )

                exoPlayer.seekTo(target)
                listener.onTimeChanged(stepMs, target, seekOffset)
                // 更新状态
                lastTapTime = now
                seekBackward = backward
                return true
            }

            // Sets speedBoosted so that ACTION_UP or ACTION_CANCEL puts the speed back to 1.0.
            override fun onLongPress(e: MotionEvent) {
                speedBoosted = true
                setPlaybackSpeed(longPressSpeed)
                listener.onSpeedChanged(longPressSpeed, true)
            }
            override fun onScroll(
                e1: MotionEvent?, e2: MotionEvent,
                distanceX: Float, distanceY: Float
            ): Boolean {
                if (e1 == null) return false
                // Deltas are measured from the ACTION_DOWN point, not from the per-frame
                // distanceX/distanceY, so seek and volume follow the total drag.
                val deltaX = e2.x - startX
                val deltaY = e2.y - startY
                // ===== 1. 判定方向 =====
                if (gestureMode == GestureLock.NONE) {
                    val ax = abs(deltaX)
                    val ay = abs(deltaY)
                    gestureMode = when {
                        // While two fingers are down, the lock becomes PAN, so a pinch never seeks
                        // or changes volume or brightness.
                        pinching -> GestureLock.PAN
                        ax > ay -> GestureLock.HORIZONTAL_SEEK
                        else -> GestureLock.VERTICAL_ADJUST
                    }
                    if (gestureMode == GestureLock.HORIZONTAL_SEEK) {
                        // Setting isSeeking makes ACTION_MOVE return early and makes ACTION_UP
                        // apply seekTargetPosition.
                        isSeeking = true
                    }
                }
                // ===== 2. 分发 =====
                when (gestureMode) {
                    GestureLock.HORIZONTAL_SEEK -> { seekBy(deltaX)}
                    // 音量亮度
                    GestureLock.VERTICAL_ADJUST ->  adjustVolumeOrBrightness(e1.x, deltaY) // 音量/亮度
                    else -> {}
                }
                return true
            }

            // Fires only once no second tap has turned the touch into a double tap.
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                listener.onFingerTap()
                return true
            }
        })

    // 滑动
    private var gestureMode = GestureLock.NONE
    private var seekStartPosition = 0L  // 按下瞬间的真实位置
    private var seekTargetPosition = 0L  // 当前手指滑动对应的目标位置

    // ===== 2倍速 =====
    private var speedBoosted: Boolean = false

    // ===== Pinch =====

    private var translationX = 0f
    private var translationY = 0f
    private var pinching = false
    private var lastPinchX = 0f
    private var lastPinchY = 0f
    /**
     * The first MOVE after a second finger lands only records the centroid, so the pan does not
     * jump by the distance since POINTER_DOWN.
     */
    private var pinchStarted = false

    // ===== Seek =====
    private var isSeeking = false // 标记正在 Seek

    // 缩放 / 平移（单位：像素）
    private var scale = 1.0f
    private val MIN_SCALE = 0.25f
    private val MAX_SCALE = 4.0f

    /**
     * Applies scale and translation to the video surface view. If there is none, it applies them
     * to the PlayerView itself.
     */
    private fun updateVideoTransform() {
        // 始终对 PlayerView 的视频内容做变换（视频缩放始终是 scale）
        val videoSurface = playerView.videoSurfaceView ?: playerView

        // scale 为 NaN 时不应用缩放
        if (!scale.isNaN()) {
            videoSurface.scaleX = scale
            videoSurface.scaleY = scale
        }
        videoSurface.translationX = this.translationX
        videoSurface.translationY = this.translationY
    }


    private val scaleDetector =
        ScaleGestureDetector(
            activity,
            object : ScaleGestureDetector.SimpleOnScaleGestureListener() {

                override fun onScale(detector: ScaleGestureDetector): Boolean {
                    // detector.scaleFactor 为一帧的相对缩放（>1 放大, <1 缩小）
                    val prevScale = scale
                    // Multiplies by the per-frame factor and then clamps.
                    scale *= detector.scaleFactor
                    scale = scale.coerceIn(MIN_SCALE, MAX_SCALE)

                    // 以双指中心为锚点进行平移补偿
                    val focusX = detector.focusX
                    val focusY = detector.focusY
                    val vw = playerView.width.toFloat()
                    val vh = playerView.height.toFloat()
                    if (vw > 0f && vh > 0f) {
                        // Computed after clamping, so at either limit scaleDelta is 1 and the
                        // translation does not drift.
                        val scaleDelta = scale / prevScale
                        // Keeps the content under the pinch focus in place. With focus 200 px
                        // right of centre, tx 0 and scale going from 1 to 2, tx = 0 + (0 - 200) *
                        // 1 = -200. The point that would move to 400 px lands back at 200 px.
                        translationX =
                            translationX + (translationX - (focusX - vw / 2f)) * (scaleDelta - 1f)
                        translationY =
                            translationY + (translationY - (focusY - vh / 2f)) * (scaleDelta - 1f)
                        notifyZoomChanged()
                    }

                    updateVideoTransform()
                    listener.onZoomChanged(scale, translationX, translationY)
                    return true
                }

                @SuppressLint("UnsafeOptInUsageError")
                override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                    // 进入手势时，如果当前为 non-ZOOM 模式，先把当前视觉比例同步到 scale，再切换到 ZOOM
                    val currentMode = playerView.resizeMode
                    if (currentMode != AspectRatioFrameLayout.RESIZE_MODE_ZOOM) {
                        val baseScale = getScaleForResizeMode(currentMode)
                        // 设置为 ZOOM，切换后再读取 ZOOM 模式下的外层缩放
                        playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                        val zoomBase = getScaleForResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM)
                        if (baseScale > 0 && zoomBase > 0) {
                            // scale 乘以 baseScale / zoomBase，使切换后视觉大小不变
                            scale *= (baseScale / zoomBase)
                            scale = scale.coerceIn(MIN_SCALE, MAX_SCALE)
                            updateVideoTransform()
                            listener.onZoomChanged(scale, translationX, translationY)
                        }
                    }
                    return true
                }
            },
        )

    /**
     * 获取屏幕亮度（0~1）
     */
    private fun getScreenBrightness(): Float {
        val brightness = activity.window.attributes.screenBrightness
        // Any value outside 0..1 falls back to 0.5. This includes the -1 that means the window
        // follows the system brightness.
        return if (brightness in 0f..1f) brightness else 0.5f
    }

    /**
     * 滑动快进退
     */
    private fun seekBy(deltaX: Float) {
        // When the duration is unknown it is 0. That is what the listener receives, and the clamp
        // then has no upper bound.
        val duration = exoPlayer.duration.takeIf { it > 0 } ?: 0L
        // 滑过视图宽度的一半 = 60 秒，向右为前进，向左为后退
        val offsetMs = (deltaX / (playerView.width / 2f) * 60000).toLong()
        // 目标位置
        seekTargetPosition = (seekStartPosition + offsetMs).coerceIn(
            0L,
            duration.takeIf { it > 0 } ?: Long.MAX_VALUE
        )

        listener.onSeekChanged(seekTargetPosition, duration, offsetMs)
    }

    /**
     * 上下滑动：右半边调音量，左半边调亮度
     */
    private fun adjustVolumeOrBrightness(startX: Float, deltaY: Float) {
        if (startX > playerView.width / 2f) {
            // Volume
            val volumePercent = -deltaY / playerView.height * 2f
            val newVolume = MathUtils.clamp(
                startVolume + (volumePercent * maxVolume).toInt(),
                0,
                maxVolume
            )
            // 音量
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0)
            // Integer division, so 7 of 15 reports 46.
            val percent = if (maxVolume > 0) newVolume * 100 / maxVolume else 0
            listener.onVolumeChanged(percent)
        } else {
            // For brightness, the full view height equals 1.5 units on the 0..1 scale.
            val volumePercent = -deltaY / playerView.height * 1.5f
            val newBrightness = MathUtils.clamp(
                startBrightness + volumePercent,
                0f,
                1f
            )
            // 亮度
            setScreenBrightness(newBrightness)
            listener.onBrightnessChanged((newBrightness * 100).toInt())
        }
    }

    /**
     * 双指平移
     */
    private fun panBy(dx: Float, dy: Float) {
        // Shifts the surface by the centroid movement in pixels. The current scale is left as it
        // is.
        if (scale <= 0f) return
        translationX += dx
        translationY += dy

        notifyZoomChanged()

        updateVideoTransform()
        listener.onZoomChanged(scale, translationX, translationY)
    }

    /**
     * 设置播放速度
     */
    private fun setPlaybackSpeed(speed: Float) {
        // If setPlaybackSpeed throws, the code tries again with PlaybackParameters. A failure in
        // that second attempt stays inside the Result, which is discarded.
        runCatching {
            exoPlayer.setPlaybackSpeed(speed)
        }.recoverCatching {
            // 失败时改用 PlaybackParameters
            exoPlayer.setPlaybackParameters(
                PlaybackParameters(speed)
            )
        }
    }

    /**
     * 设置页面亮度
     */
    private fun setScreenBrightness(brightness: Float) {
        // 内部强制兜底 0~1，防止任何情况越界
        val safeBrightness = MathUtils.clamp(brightness, 0f, 1f)

        // The attributes are assigned back because the window applies a brightness change only
        // when its attributes are set again.
        val layoutParams = activity.window.attributes
        layoutParams.screenBrightness = safeBrightness
        activity.window.attributes = layoutParams
    }

    // 重置
    fun resetTransform() {
        // Only the surface transform goes back to identity. resizeMode and the gesture state stay
        // as they are.
        scale = 1.0f
        translationX = 0.0f
        translationY = 0.0f
        //激活变换
        updateVideoTransform()
    }

    override fun onTouch(v: View, event: MotionEvent?): Boolean {
        // Every non-null event is consumed, because each branch and the fallthrough return true.
        if (event == null) return false

        // The gesture detector runs first, so onScroll can set gestureMode and isSeeking before
        // the checks below read them.
        gestureDetector.onTouchEvent(event)
        // 拖拽进度条时禁用缩放手势
        if (gestureMode != GestureLock.HORIZONTAL_SEEK) {
            // Pinch zoom is skipped while a horizontal seek is locked.
            scaleDetector.onTouchEvent(event)
        }

        when (event.actionMasked) {

            MotionEvent.ACTION_DOWN -> {
                startX = event.x
                startY = event.y

                // isSeeking is not cleared here. Only ACTION_UP/CANCEL clears it, after applying
                // the seek.
                gestureMode = GestureLock.NONE
                // 音量/亮度
                startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                startBrightness = getScreenBrightness()
                // 播放器
                seekStartPosition = exoPlayer.currentPosition
                seekTargetPosition = seekStartPosition
            }

            MotionEvent.ACTION_MOVE -> {
                // 拖动
                if (isSeeking || gestureMode == GestureLock.HORIZONTAL_SEEK) return true

                // ===== 处理平移（双指）=====
                if (event.pointerCount >= 2) {
                    pinching = true
                    val spanX = centroid(event, true)
                    val spanY = centroid(event, false)
                    // 首次移动时只记录位置
                    if (!pinchStarted) {
                        lastPinchX = spanX
                        lastPinchY = spanY
                        pinchStarted = true
                        return true
                    }
                    val dx = spanX - lastPinchX
                    val dy = spanY - lastPinchY
                    panBy(dx, dy)
                    lastPinchX = spanX
                    lastPinchY = spanY
                    // 若仍未锁定模式，缩放后一律平移
                    if (gestureMode == GestureLock.NONE) {
                        gestureMode = GestureLock.PAN
                        return true
                    }
                }
                return true
            }

            // ================= 多指 =================
            MotionEvent.ACTION_POINTER_DOWN -> {
                // 拖拽时禁止多指状态
                if (gestureMode == GestureLock.HORIZONTAL_SEEK) return true

                // Records the starting centroid. pinchStarted stays false until the next MOVE.
                if (event.pointerCount >= 2) {
                    pinching = true
                    lastPinchX = centroid(event, true)
                    lastPinchY = centroid(event, false)
                    pinchStarted = false  // 等待下一次 MOVE 才真正 pinchStarted = true
                }
                return true
            }

            MotionEvent.ACTION_POINTER_UP -> {
                // pointerCount still includes the finger being lifted, so 2 here means one finger
                // will remain.
                if (event.pointerCount == 2) {
                    lastPointerUpTime = System.currentTimeMillis()
                }
                // 2指->1指，取消
                if (event.pointerCount - 1 < 2) {
                    pinching = false
                    pinchStarted = false
                }
                return true
            }

            // ================= 手指抬起 =================
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                // 還原播放速度
                if (speedBoosted) {
                    setPlaybackSpeed(1.0f)
                    speedBoosted = false
                    listener.onSpeedChanged(1.0f,false)
                }
                // 拖拽
                if (isSeeking) {
                    // Applies the last previewed target. Without a horizontal drag, isSeeking is
                    // false and no seek happens.
                    exoPlayer.seekTo(seekTargetPosition)
                    listener.onTimeEnded(seekTargetPosition)
                    // 复位
                    isSeeking = false
                }
                // 统一清空状态
                gestureMode = GestureLock.NONE
                listener.onFingerUp()
                pinching = false
                pinchStarted = false
                return true
            }

        }
        return true
    }

    // 当前锁定的手势类型
    private enum class GestureLock {
        NONE,
        HORIZONTAL_SEEK,
        VERTICAL_ADJUST,
        PAN
    }
}
