/* Stand-in for Google Play Billing (not served here): it connects, describes the products asked for, owns no purchase, and every purchase flow ends unpaid. */
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {
    public final String purchaseToken;

    AcknowledgePurchaseParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String purchaseToken;

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        /**
         * Nothing is checked here; the library's build throws when no purchase token was set.
         */
        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams(purchaseToken);
        }
    }
}
