/* Stand-in for Google Play Billing 8's PurchasesResponseListener: the purchases a query found. */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
