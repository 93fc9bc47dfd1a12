/*
 * Reads private fields of a Glide instance by reflection to expose parts of its engine.
 * getGlideEngine gathers the engine, its memory cache and its active resources into a GlideEngine.
 * getDiskCache returns the disk cache from the engine's provider. Any reflection failure is
 * printed and turns into null. createEngineKey builds an EngineKey from a plain string.
 */
@file:JvmName("Glide_enginesKt")

package com.bumptech.glide.load.engine

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.cache.DiskCache
import com.bumptech.glide.load.engine.cache.DiskCacheAdapter
import com.bumptech.glide.load.engine.cache.MemoryCache
import com.bumptech.glide.request.RequestOptions
import java.io.File

fun getGlideEngine(glide: Glide): GlideEngine? {
    try {
        // getDeclaredField only finds fields declared on the exact runtime class, so a missing
        // field, or a value of another type, throws and the function returns null.
        var field = glide.javaClass.getDeclaredField("engine")
        field.isAccessible = true
        val engine = field.get(glide) as Engine
        field = engine.javaClass.getDeclaredField("cache")
        field.isAccessible = true
        val cache = field.get(engine) as MemoryCache
        field = engine.javaClass.getDeclaredField("activeResources")
        field.isAccessible = true
        val activeResources = field.get(engine) as ActiveResources
        return GlideEngine(glide, engine, cache, activeResources)
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return null
}

fun Glide.getDiskCache(): DiskCache? {
   try {
        var field = this.javaClass.getDeclaredField("engine")
        field.isAccessible = true
        val engine = field.get(this) as Engine
       field = engine.javaClass.getDeclaredField("diskCacheProvider")
       field.isAccessible = true
       val provider = field.get(engine) as DecodeJob.DiskCacheProvider
       return provider.a().let {
           // A DiskCacheAdapter is reported as null, so callers get a cache only when the provider
           // returns some other type.
           if (it is DiskCacheAdapter) {
               null
           } else {
               it
           }
       }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return null
}

@Suppress("UNCHECKED_CAST")
fun createEngineKey(key: String) =
        RequestOptions().let {
            // Width and height are fixed at 0 and the resource class at File; the other arguments
            // come from a freshly made default RequestOptions.
            EngineKey(key, it.y(), 0,
                    0, it.B(), it.x(), File::class.java, it.r()
            )
        }
