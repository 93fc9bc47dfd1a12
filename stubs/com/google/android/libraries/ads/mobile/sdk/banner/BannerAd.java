/* Stand-in for the Google Mobile Ads Next-Gen SDK (not served here): initialisation completes and every ad load reports a load error, as with no network. */
package com.google.android.libraries.ads.mobile.sdk.banner;

public abstract class BannerAd {
    public abstract boolean isCollapsible();

    public abstract void setAdEventCallback(BannerAdEventCallback callback);
}
