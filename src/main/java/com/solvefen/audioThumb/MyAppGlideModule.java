/*
 * Sets up Glide's component registry: after calling super, it hands registry.o a String input
 * type, a ByteBuffer output type and a ThumbnailLoaderFactory built from the context.
 */
package com.solvefen.audioThumb;

import android.content.Context;

import com.bumptech.glide.module.AppGlideModule;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;

import java.nio.ByteBuffer;

import thumbnail.ThumbnailLoaderFactory;

public final class MyAppGlideModule extends AppGlideModule {
    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        super.registerComponents(context, glide, registry);
        registry.o(
                String.class,           // Incoming type
                ByteBuffer.class,       // Output type
                new ThumbnailLoaderFactory(context)
        );
    }
}
