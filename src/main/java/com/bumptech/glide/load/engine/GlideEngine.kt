/*
 * Looks up and creates engine resources using the engine, memory cache and active resources passed
 * in. load tries the active resources first, then the memory cache, and wraps any hit in an
 * EngineResourceWrapper. A memory-cache hit is also passed to activeResources.a with its key
 * before it is returned. createAndActivate does the same hand-off for a resource built from a new
 * Bitmap.
 */
package com.bumptech.glide.load.engine

import android.graphics.Bitmap
import com.bumptech.glide.Glide
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.cache.MemoryCache
import com.bumptech.glide.load.resource.bitmap.BitmapResource

class GlideEngine(
        private val glide: Glide,
        private val engine: Engine,
        private val cache: MemoryCache,
        private val activeResources: ActiveResources) {

    private fun loadFromCache(key: Key): EngineResource<*>? {
        val cv = cache.f(key) ?: return null
        // A cached value that is not already an EngineResource is wrapped in a new one bound to
        // this key and engine.
        return if (cv is EngineResource<*>) cv
        else EngineResource<Any>(cv, true, true, key, engine)
    }

    private fun loadFromActive(key: Key): EngineResource<*>? {
        return activeResources.e(key)
    }

    private fun loadAndActivate(key: Key): EngineResource<*>? {
        return loadFromCache(key)?.apply { activeResources.a(key, this) }
    }


    fun load(key: EngineKey, isMemoryCacheable: Boolean): EngineResourceWrapper ?  {
        // Returns null without touching either store when the resource may not be memory-cached.
        if (!isMemoryCacheable) return null

        // Check the active resources
        loadFromActive(key)?.let {
            return EngineResourceWrapper(it)
        }

        // Check the memory cache
        loadAndActivate(key)?.let {
           return EngineResourceWrapper(it)
        }

        return null
    }

    fun createBitmapResource(bitmap: Bitmap, key: Key): EngineResource<*> {
        return EngineResource<Any>(BitmapResource(bitmap, glide.f()), true, true, key, engine)
    }

    /**
     * Builds the resource as createBitmapResource does, then passes it to activeResources.a under
     * the same key, as a cache hit in load is.
     */
    fun createAndActivate(bitmap: Bitmap, key: Key): EngineResource<*> {
        return createBitmapResource(bitmap, key).apply {
            activeResources.a(key, this)
        }
    }



}
