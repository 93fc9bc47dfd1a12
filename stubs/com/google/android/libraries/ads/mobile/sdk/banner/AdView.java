/* Stand-in for the Google Mobile Ads Next-Gen SDK (not served here): initialisation completes and every ad load reports a load error, as with no network. */
package com.google.android.libraries.ads.mobile.sdk.banner;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;

public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }

    /**
     * Fails before returning, where the SDK answers with a later callback.
     */
    public void loadAd(BannerAdRequest request, AdLoadCallback<BannerAd> callback) {
        callback.onAdFailedToLoad(LoadAdError.noFill(request.adUnitId));
    }

    public void destroy() {
        removeAllViews();
    }
}
