/* Stand-in for Google Play Billing (not served here): it connects, describes the products asked for, owns no purchase, and every purchase flow ends unpaid. */
package com.android.billingclient.api;

public abstract class Purchase {
    /**
     * The library also defines PENDING and UNSPECIFIED_STATE.
     */
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    public abstract String getOrderId();

    public abstract String getPurchaseToken();

    public abstract int getPurchaseState();

    public abstract boolean isAcknowledged();
}
