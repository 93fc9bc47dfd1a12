/* Stand-in for Google Play Billing (not served here): it connects, describes the products asked for, owns no purchase, and every purchase flow ends unpaid. */
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    public final String productType;

    QueryPurchasesParams(String productType) {
        this.productType = productType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String productType;

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        /**
         * Nothing is checked here; the library's build throws when no product type was set.
         */
        public QueryPurchasesParams build() {
            return new QueryPurchasesParams(productType);
        }
    }
}
