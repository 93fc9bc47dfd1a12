/* Stand-in for the legacy Google Mobile Ads SDK (play-services-ads, not served here): every native and interstitial load reports a load error, as with no network. */
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Shows nothing; the SDK's view draws the ad's media.
 */
public class MediaView extends FrameLayout {
    public MediaView(Context context) {
        super(context);
    }
}
