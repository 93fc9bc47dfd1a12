/*
 * Wraps an engine resource so it can be read as a Bitmap, and calls c on it when retained is true
 * or g when it is false.
 */
package com.bumptech.glide.load.engine

import android.graphics.Bitmap

class EngineResourceWrapper(private val engineResource: EngineResource<*>) {
    /**
     * The cast throws if the wrapped resource does not hold a Bitmap.
     */
    fun getBitmap() = engineResource.get() as Bitmap
    fun setRetained(isRetained : Boolean) {
        if (isRetained) {
            engineResource.c()
        } else {
            engineResource.g()
        }
    }
}
