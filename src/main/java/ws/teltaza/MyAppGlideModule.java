package ws.teltaza;

import k3.a_2;

/**
 * Application-level Glide module using the default configuration.
 */
public final class MyAppGlideModule extends a_2 {
}
