/* Stand-in for the Google Mobile Ads Next-Gen SDK (not served here): initialisation completes and every ad load reports a load error, as with no network. */
package com.google.android.libraries.ads.mobile.sdk.common;

import java.util.List;

/**
 * Only stored: no ad loads here, so test device IDs change nothing.
 */
public final class RequestConfiguration {
    public final List<String> testDeviceIds;

    RequestConfiguration(List<String> testDeviceIds) {
        this.testDeviceIds = testDeviceIds;
    }

    public static final class Builder {
        private List<String> testDeviceIds;

        public Builder setTestDeviceIds(List<String> testDeviceIds) {
            this.testDeviceIds = testDeviceIds;
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration(testDeviceIds);
        }
    }
}
