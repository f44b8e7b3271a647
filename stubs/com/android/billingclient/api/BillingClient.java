/* Stand-in for Google Play Billing 8's BillingClient, with the Play Store played in memory: a
 * product list (empty until a test adds products), the purchases owned and not yet consumed, and
 * the purchase flow waiting for payment. A launched flow stays unpaid: only a test's call to
 * completePendingPurchase (or cancelPendingPurchase) answers it. Every callback arrives later on
 * the main thread, as from the real service. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {
    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String INAPP = "inapp";
    }

    private static final Map<String, ProductDetails> products = new LinkedHashMap<String, ProductDetails>();
    private static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();
    private static BillingClient pendingFlowClient;
    private static String pendingFlowProductId;

    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored, and no Play service is bound.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The params are ignored, while the real build throws unless enablePendingPurchases was
         * called.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public BillingClient build() {
            // A null listener is accepted here, while the real build throws.
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Setup always succeeds here, and onBillingServiceDisconnected is never called. The real
     * client can fail to connect or lose the service.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                stateListener.onBillingSetupFinished(ok());
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * The product type is ignored, so products are matched by id alone.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener responseListener) {
        final List<ProductDetails> found = new ArrayList<ProductDetails>();
        final List<String> unfetched = new ArrayList<String>();
        synchronized (BillingClient.class) {
            for (QueryProductDetailsParams.Product product : params.productList) {
                ProductDetails details = ready ? products.get(product.productId) : null;
                if (details != null) {
                    found.add(details);
                } else {
                    unfetched.add(product.productId);
                }
            }
        }
        final BillingResult result = ready ? ok() : disconnected();
        post(new Runnable() {
            @Override
            public void run() {
                responseListener.onProductDetailsResponse(result, new QueryProductDetailsResult(found, unfetched));
            }
        });
    }

    /** Opens the purchase sheet for the first product; it waits for completePendingPurchase. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return disconnected();
        }
        // The activity is ignored and no sheet is shown. Only the first product is used, an empty
        // list throws IndexOutOfBoundsException, and a new flow replaces one still waiting.
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        synchronized (BillingClient.class) {
            for (Purchase purchase : owned.values()) {
                if (purchase.getProducts().contains(productId)) {
                    return new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.");
                }
            }
            pendingFlowClient = this;
            pendingFlowProductId = productId;
        }
        return ok();
    }

    /**
     * No ready check is made, so this acknowledges even while disconnected, where the real client
     * answers SERVICE_DISCONNECTED.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        final BillingResult result;
        synchronized (BillingClient.class) {
            Purchase purchase = owned.get(params.purchaseToken);
            if (purchase != null) {
                owned.put(params.purchaseToken, purchase.acknowledge());
                result = ok();
            } else {
                result = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned.");
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                responseListener.onAcknowledgePurchaseResponse(result);
            }
        });
    }

    /**
     * As in acknowledgePurchase, no ready check is made here.
     */
    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        final BillingResult result;
        synchronized (BillingClient.class) {
            result = owned.remove(params.purchaseToken) != null
                    ? ok()
                    : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned.");
        }
        post(new Runnable() {
            @Override
            public void run() {
                responseListener.onConsumeResponse(result, params.purchaseToken);
            }
        });
    }

    /**
     * The product type is ignored, so every owned purchase is listed.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener responseListener) {
        final List<Purchase> purchases;
        synchronized (BillingClient.class) {
            purchases = ready ? new ArrayList<Purchase>(owned.values()) : new ArrayList<Purchase>();
        }
        final BillingResult result = ready ? ok() : disconnected();
        post(new Runnable() {
            @Override
            public void run() {
                responseListener.onQueryPurchasesResponse(result, purchases);
            }
        });
    }

    // ── The store, driven by tests ──────────────────────────────────────────

    /** Puts a one-time product in the store's list. */
    public static synchronized void addProduct(String productId, long priceAmountMicros, String priceCurrencyCode) {
        products.put(productId, new ProductDetails(productId, priceAmountMicros, priceCurrencyCode));
    }

    /**
     * Pays for the waiting purchase flow: the product becomes owned and the flow's
     * PurchasesUpdatedListener gets OK with the PURCHASED, unacknowledged Purchase, which is returned.
     */
    public static Purchase completePendingPurchase() {
        final BillingClient client;
        final Purchase purchase;
        synchronized (BillingClient.class) {
            if (pendingFlowClient == null) {
                throw new IllegalStateException("no purchase flow is waiting");
            }
            client = pendingFlowClient;
            purchase = new Purchase(pendingFlowProductId, "GPA." + UUID.randomUUID(),
                    UUID.randomUUID().toString(), Purchase.PurchaseState.PURCHASED, false);
            owned.put(purchase.getPurchaseToken(), purchase);
            pendingFlowClient = null;
            pendingFlowProductId = null;
        }
        post(new Runnable() {
            @Override
            public void run() {
                client.listener.onPurchasesUpdated(ok(), Collections.singletonList(purchase));
            }
        });
        return purchase;
    }

    /** The user closes the waiting purchase sheet: its listener gets USER_CANCELED. */
    public static void cancelPendingPurchase() {
        final BillingClient client;
        synchronized (BillingClient.class) {
            if (pendingFlowClient == null) {
                throw new IllegalStateException("no purchase flow is waiting");
            }
            client = pendingFlowClient;
            pendingFlowClient = null;
            pendingFlowProductId = null;
        }
        post(new Runnable() {
            @Override
            public void run() {
                client.listener.onPurchasesUpdated(
                        new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled."), null);
            }
        });
    }

    /** The purchases owned and not consumed, oldest first. */
    public static synchronized List<Purchase> getOwnedPurchases() {
        return new ArrayList<Purchase>(owned.values());
    }

    /** Empties the store: no products, no owned purchases, no waiting flow. */
    public static synchronized void resetStore() {
        products.clear();
        owned.clear();
        pendingFlowClient = null;
        pendingFlowProductId = null;
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    private static BillingResult disconnected() {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected.");
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
