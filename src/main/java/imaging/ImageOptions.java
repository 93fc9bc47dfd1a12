/*
 * Builds a fresh Glide RequestOptions on each call, with disk caching set to NONE and the memory
 * cache skipped.
 */
package imaging;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * Glide options for the intruder selfies: read from their file each time, never kept in Glide's
 * caches.
 */
public final class ImageOptions {

    private ImageOptions() {
    }

    public static RequestOptions create() {
        return new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true);
    }
}
