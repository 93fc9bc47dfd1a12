/* Stand-in for the legacy Google Mobile Ads SDK (play-services-ads, not served here): only the native-ad types that the ad listeners name; nothing loads. */
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {
    public MediaView(Context context) {
        super(context);
    }
}
