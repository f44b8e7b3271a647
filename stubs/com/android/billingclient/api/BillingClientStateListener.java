/* Stand-in for Google Play Billing 8's BillingClientStateListener: connection set up or lost. */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
