/*
 * One callback for each kind of player change: playback, seeking, speed, zoom, volume, brightness,
 * and finger taps and lifts. Volume and brightness arrive as whole percents.
 */
package com.ZenlaVex

/** What a [VideoGesture] reports to the screen that shows its player. */
interface OnVideoGestureChangeListener {
    fun onPlayPause(playing: Boolean)
    fun onTimeChanged(stepMs: Long, target: Long, totalOffset: Long)
    fun onSpeedChanged(speed: Float, pressed: Boolean)
    fun onFingerTap()
    fun onZoomChanged(scale: Float, translationX: Float, translationY: Float)
    fun onSeekChanged(target: Long, duration: Long, offsetMs: Long)
    fun onVolumeChanged(percent: Int)
    fun onBrightnessChanged(percent: Int)
    fun onTimeEnded(target: Long)
    fun onFingerUp()
}
