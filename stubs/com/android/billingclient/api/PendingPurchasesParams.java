/* Stand-in for Google Play Billing (not served here): it connects, describes the products asked for, owns no purchase, and every purchase flow ends unpaid. */
package com.android.billingclient.api;

public final class PendingPurchasesParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * Ignored here, like enablePrepaidPlans; the built params record neither choice.
         */
        public Builder enableOneTimeProducts() {
            return this;
        }

        public Builder enablePrepaidPlans() {
            return this;
        }

        public PendingPurchasesParams build() {
            return new PendingPurchasesParams();
        }
    }
}
