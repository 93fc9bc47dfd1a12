/* Stand-in for the legacy Google Mobile Ads SDK (play-services-ads, not served here): only the native-ad types that the ad listeners name; nothing loads. */
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {
    public abstract void destroy();
}
