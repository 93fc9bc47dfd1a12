/*
 * Stand-in for Facebook Audience Network (com.facebook.ads, an ad service, not served): only the
 * members the app calls. No ad ever loads: every native load reports an error.
 */
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** Where the ad's "AdChoices" mark would show. */
public class AdChoicesView extends FrameLayout {
    /**
     * Ignores the ad and the flag, and shows nothing.
     */
    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
    }
}
