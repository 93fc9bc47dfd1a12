package ws.teltaza;

import com.bumptech.glide.module.AppGlideModule;

/**
 * Application-level Glide module using the default configuration.
 */
public final class MyAppGlideModule extends AppGlideModule {
}
