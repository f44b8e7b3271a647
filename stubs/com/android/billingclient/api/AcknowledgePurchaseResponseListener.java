/* Stand-in for Google Play Billing 8's AcknowledgePurchaseResponseListener. */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
