/* Stand-in for Google Play Billing (not served here): it connects, describes the products asked for, owns no purchase, and every purchase flow ends unpaid. */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result);

    void onBillingServiceDisconnected();
}
