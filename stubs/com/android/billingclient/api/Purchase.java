/* Stand-in for Google Play Billing 8's Purchase: one bought product, its order id, its token and
 * state. Two Purchase objects with the same token are the same purchase. */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {
    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String productId;
    private final String orderId;
    private final String purchaseToken;
    private final int purchaseState;
    private final boolean acknowledged;

    Purchase(String productId, String orderId, String purchaseToken, int purchaseState, boolean acknowledged) {
        this.productId = productId;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
    }

    Purchase acknowledge() {
        return new Purchase(productId, orderId, purchaseToken, purchaseState, true);
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    @Override
    public boolean equals(Object o) {
        // Equality rests on the token alone here, while the real Purchase compares its original
        // JSON and signature.
        return o instanceof Purchase && purchaseToken.equals(((Purchase) o).purchaseToken);
    }

    @Override
    public int hashCode() {
        return purchaseToken.hashCode();
    }
}
