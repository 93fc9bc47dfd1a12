/*
 * Stand-in for Facebook Audience Network (com.facebook.ads, an ad service, not served): only the
 * members the app calls. No ad ever loads: every native load reports an error.
 */
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** Where an ad's picture or video would show. */
public class MediaView extends FrameLayout {
    /**
     * Shows nothing; the SDK's view draws the ad's media.
     */
    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
