/*
 * Finds the model behind the image load tracked on an ImageView by reading private request fields
 * through reflection. getRequest takes the Request from the view's tag, and extractModel branches
 * on its type. A SingleRequest yields its own model field. A ThumbnailRequestCoordinator is
 * unwrapped through its full request, which goes back through extractModel until a SingleRequest
 * or another type is reached.
 */
@file:JvmName("GlidesKt")

package com.bumptech.glide

import android.widget.ImageView
import com.bumptech.glide.request.Request
import com.bumptech.glide.request.SingleRequest
import com.bumptech.glide.request.ThumbnailRequestCoordinator

fun getRequest(view: ImageView): Request? {
    // The request is kept as a tag on the view
    view.getTag(R.id.glide_custom_view_target_tag).let {
        // as? yields null when the tag is absent or holds anything other than a Request.
        return it as? Request
    }
}

fun Request.extractModel():Any ?{
    when (this) {
        is SingleRequest<*> -> {
            return reflectModel()
        }
        is ThumbnailRequestCoordinator -> {
            return reflectFullModel()
        }
        else -> {
            return null
        }
    }
}

fun SingleRequest<*>.reflectModel(): Any? {
    try {
        // getDeclaredField only sees fields declared on the exact runtime class, so a missing
        // field throws; the error is printed and null returned, as for an unmatched type in
        // extractModel.
        val field = this.javaClass.getDeclaredField("model")
        field.isAccessible = true
        return field.get(this)
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return null
}

fun ThumbnailRequestCoordinator.reflectFullModel(): Any? {
    try {
        val field = this.javaClass.getDeclaredField("full")
        field.isAccessible = true
        // A null full field makes this cast throw, and the catch below turns that into a null
        // result.
        return (field.get(this) as Request).extractModel()
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return null
}
