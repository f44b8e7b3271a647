/*
 * Drives the SDK's Google Play purchase path end to end against the test backend and the static
 * test Play store. setUp starts the game, signs a player up and keeps its bearer token. The tests
 * then place orders through the SDK or directly on the server, pay or cancel the Play sheet, and
 * check the results. Outcome implements both listener interfaces and records every callback into
 * volatile fields that Await polls. Server state is read back through Player.call with the same
 * bearer.
 */
package iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.PlayStore.payOnTheSheet;

import android.app.Activity;

import action.ActionType;
import app.sdk.SdkConfig;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.cocos.game.AppActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sdk.vlplay.vn.payment.StorePackage;
import sdk.vlplay.vn.payment.TransactionItem;
import sdk.vlplay.vn.tracking.VLPlaySDKManager;
import testsupport.Await;
import testsupport.Backend;
import testsupport.Player;
import testsupport.Reply;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingHelperTest {

    private static final String GEMS_100 = "com.vlplay.demo.gems_100";

    @Rule
    public final Backend backend = Backend.onFreePort();
    private Activity game;
    private String bearer;

    /** Starts the game and signs a player up, keeping the session where the SDK reads it. */
    @Before
    public void setUp() throws Exception {
        // The Play store double is static, so each test starts with no products and no owned
        // purchases.
        BillingClient.resetStore();
        game = Robolectric.buildActivity(AppActivity.class).setup().get();
        backend.pointSdkHere();
        Player.signUp(game, "buyer0001", "secret123");
        // Read after signUp, which leaves the session in VLPlaySDKManager.userModel.
        bearer = "Bearer " + VLPlaySDKManager.userModel.getAccessToken();
    }

    /**
     * Reorders the arguments into Player.call's order, with body before method.
     */
    private Reply send(ActionType type, String path, String method, JSONObject body, String auth) {
        return Player.call(game, type, path, body, method, auth);
    }

    /**
     * Reads one order's server record by its code and returns its data object, with fields such as
     * status and transactionId.
     */
    private JSONObject serverPurchase(String code) throws Exception {
        Reply reply = send(ActionType.TYPE_ACTION_GET_PURCHASE_STATUS, "/api/v1/client/purchase/" + code, "GET",
                new JSONObject(), bearer);
        return new JSONObject(reply.body).getJSONObject("data");
    }

    /**
     * The fields are volatile because the SDK's callbacks may run on another thread while Await
     * polls them from the test thread. done is set by every final callback: success, failure,
     * cancel and restore completion. onRestored only records the code and transaction, and a
     * restore ends with onCompleted. restoredCount starts at -1 so a count of 0 is visible.
     */
    static final class Outcome implements VLPlaySDKManager.PurchaseListenerV3, VLPlaySDKManager.RestoreListener {
        volatile boolean done;
        volatile String purchaseCode;
        volatile String transactionId;
        volatile boolean resourceGranted;
        volatile String failure;
        volatile boolean cancelled;
        volatile int restoredCount = -1;

        @Override
        public void onSuccess(String purchaseCode, String transactionId, boolean resourceGranted) {
            this.purchaseCode = purchaseCode;
            this.transactionId = transactionId;
            this.resourceGranted = resourceGranted;
            done = true;
        }

        @Override
        public void onFailure(String message, int errorCode) {
            failure = message;
            done = true;
        }

        @Override
        public void onCancel() {
            cancelled = true;
            done = true;
        }

        @Override
        public void onRestored(String purchaseCode, String transactionId) {
            this.purchaseCode = purchaseCode;
            this.transactionId = transactionId;
        }

        @Override
        public void onCompleted(int count) {
            restoredCount = count;
            done = true;
        }
    }

    // J36
    @Test
    public void catalogueAndPurchaseHistoryComeFromTheServer() throws Exception {
        // Creates and completes an order directly on the server, so the SDK's history call below
        // has exactly one SUCCESS transaction to list.
        Reply order = send(ActionType.TYPE_ACTION_INIT_PURCHASE, "/api/v1/client/purchase/init-payment", "POST",
                new JSONObject().put("productId", GEMS_100), bearer);
        String code = new JSONObject(order.body).getJSONObject("data").getString("code");
        send(ActionType.TYPE_ACTION_CONFIRM_PURCHASE, "/api/v1/client/purchase/complete-payment", "POST",
                new JSONObject().put("purchaseCode", code).put("receiptData", "token-1"), bearer);

        List<StorePackage> catalogue = new ArrayList<>();
        VLPlaySDKManager.getProductCatalog(new VLPlaySDKManager.ProductCatalogListener() {
            @Override
            public void onSuccess(List<StorePackage> products) {
                catalogue.addAll(products);
            }

            @Override
            public void onFailure(String message, int errorCode) {
                throw new AssertionError(message + " " + errorCode);
            }
        });
        List<TransactionItem> history = new ArrayList<>();
        VLPlaySDKManager.listSuccessfulTransactions(1, 10, new VLPlaySDKManager.PurchaseHistoryListener() {
            @Override
            public void onSuccess(List<TransactionItem> items, int total, int page, int limit) {
                history.addAll(items);
            }

            @Override
            public void onFailure(String message, int errorCode) {
                throw new AssertionError(message + " " + errorCode);
            }
        });
        // Both SDK calls answer asynchronously, so this waits until the catalogue has its three
        // server packages and the history has its one entry.
        Await.until(() -> catalogue.size() == 3 && history.size() == 1);

        assertEquals(GEMS_100, catalogue.get(0).getStoreProductId());
        // The SDK reports the server's price in whole VND: 22000 for this package.
        assertEquals(22000L, catalogue.get(0).getPriceVND());
        assertEquals(code, history.get(0).getCode());
        assertEquals("SUCCESS", history.get(0).getPaymentStatus());
        assertTrue(history.get(0).getCreatedAt() > 0);
    }

    // J37
    @Test
    public void paidPurchaseIsCompletedOnTheServerConsumedAndReported() throws Exception {
        // The Play price is in micro-units: 22_000_000_000 is 22 000 VND, matching the server's
        // price for GEMS_100.
        BillingClient.addProduct(GEMS_100, 22_000_000_000L, "VND");
        Outcome outcome = new Outcome();
        // Passes the product id, a display price string, the amount in VND, the activity that
        // hosts the sheet, and the listener.
        VLPlaySDKManager.purchasePackage(GEMS_100, "22.000 đ", 22000, game, outcome);

        // Pays the sheet that purchasePackage opened. The SDK then completes the order on the
        // server and consumes the purchase.
        payOnTheSheet();
        Await.until(() -> outcome.done);

        assertEquals(null, outcome.failure);
        // The purchase code the SDK reported must name a server order that is SUCCESS and carries
        // the same transaction id.
        JSONObject onServer = serverPurchase(outcome.purchaseCode);
        assertEquals("SUCCESS", onServer.getString("status"));
        assertEquals(onServer.getString("transactionId"), outcome.transactionId);
        assertTrue(outcome.resourceGranted);
        // Consumption can come after onSuccess, so the empty owned list is awaited on its own.
        Await.until(() -> BillingClient.getOwnedPurchases().isEmpty());
    }

    @Test
    public void closingThePlaySheetReachesOnCancel() {
        BillingClient.addProduct(GEMS_100, 22_000_000_000L, "VND");
        Outcome outcome = new Outcome();
        VLPlaySDKManager.purchasePackage(GEMS_100, "22.000 đ", 22000, game, outcome);

        // cancelPendingPurchase throws IllegalStateException until the sheet is open, so it is
        // retried until it takes effect once.
        Await.until(() -> {
            try {
                BillingClient.cancelPendingPurchase();
                return true;
            } catch (IllegalStateException notOpenYet) {
                return false;
            }
        });
        Await.until(() -> outcome.done);

        assertTrue(outcome.cancelled);
    }

    @Test
    public void productMissingFromThePlayStoreFailsWithoutOpeningTheSheet() {
        // No product was added after resetStore, so Play cannot find GEMS_100 and the SDK fails
        // with its "package not found" message.
        Outcome outcome = new Outcome();
        VLPlaySDKManager.purchasePackage(GEMS_100, "22.000 đ", 22000, game, outcome);
        Await.until(() -> outcome.done);

        assertEquals("Không tìm thấy gói nạp", outcome.failure);
    }

    /** The order was already completed on the server (a reply lost): 1034 counts as success. */
    @Test
    public void orderAlreadyCompletedOnTheServerIsStillASuccess() throws Exception {
        BillingClient.addProduct(GEMS_100, 22_000_000_000L, "VND");
        // The SDK's init-payment reuses this pending order (same product, role and server).
        Reply order = send(ActionType.TYPE_ACTION_INIT_PURCHASE, "/api/v1/client/purchase/init-payment", "POST",
                new JSONObject().put("productId", GEMS_100).put("roleId", SdkConfig.roleId)
                        .put("serverGameId", SdkConfig.serverId), bearer);
        // This code is expected back from the SDK, because its own init-payment returns this same
        // pending order.
        String code = new JSONObject(order.body).getJSONObject("data").getString("code");
        Outcome outcome = new Outcome();
        VLPlaySDKManager.purchasePackage(GEMS_100, "22.000 đ", 22000, game, outcome);
        Purchase paid = payOnTheSheet();
        // The test completes the order itself with the paid token, before the SDK does. The SDK's
        // own complete call then meets an already completed order.
        Reply earlier = send(ActionType.TYPE_ACTION_CONFIRM_PURCHASE, "/api/v1/client/purchase/complete-payment", "POST",
                new JSONObject().put("purchaseCode", code).put("receiptData", paid.getPurchaseToken()), bearer);
        Await.until(() -> outcome.done);

        assertEquals(null, outcome.failure);
        assertEquals(code, outcome.purchaseCode);
        // The transaction id must be the one from the test's earlier completion, which shows the
        // SDK took it from the server's reply.
        assertEquals(new JSONObject(earlier.body).getJSONObject("data").getString("transactionId"), outcome.transactionId);
        Await.until(() -> BillingClient.getOwnedPurchases().isEmpty());
    }

    /** A non-consumable is acknowledged, not consumed; restore reports the transaction that completed it, booked once. */
    @Test
    public void restoreReportsThePurchaseCodeAndTransaction() throws Exception {
        BillingClient.addProduct(GEMS_100, 22_000_000_000L, "VND");
        Outcome bought = new Outcome();
        // This overload takes two extra arguments, false and null. The wait also covers
        // isAcknowledged, so restore only runs once Play shows the purchase as acknowledged.
        VLPlaySDKManager.purchasePackage(GEMS_100, "22.000 đ", 22000, false, null, game, bought);
        payOnTheSheet();
        Await.until(() -> bought.done && BillingClient.getOwnedPurchases().get(0).isAcknowledged());

        Outcome restored = new Outcome();
        // The same Outcome class serves as the RestoreListener. A fresh instance keeps the
        // purchase's fields apart from the restore's.
        VLPlaySDKManager.restorePurchases(game, restored);
        Await.until(() -> restored.done);

        assertEquals(1, restored.restoredCount);
        assertEquals(bought.transactionId, restored.transactionId);
        Reply history = send(ActionType.TYPE_ACTION_PURCHASE_HISTORY, "/api/v1/client/purchase/?page=1&limit=20", "GET",
                new JSONObject(), bearer);
        // One list entry shows that restoring did not book the purchase a second time.
        assertEquals(1, new JSONObject(history.body).getJSONObject("data").getJSONArray("list").length());
    }
}
