/*
 * Checks that a Play purchase which was paid but never reported to the server gets finished once
 * the game's billing connects. The server records it, and it is then consumed. A helper uses its
 * own BillingClient to pay for the product and then disconnects, leaving an owned, unconsumed
 * purchase in the static test store. The test then asks the SDK to restore purchases. It expects
 * nothing left to restore, an empty owned list, and one SUCCESS entry in the server's purchase
 * history.
 */
package iap;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.cocos.game.AppActivity;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sdk.vlplay.vn.tracking.VLPlaySDKManager;
import testsupport.Await;
import testsupport.Backend;
import testsupport.PlayStore;
import testsupport.Player;

@RunWith(RobolectricTestRunner.class)
public class BillingStateListenerTest {

    private static final String GEMS_500 = "com.vlplay.demo.gems_500";

    @Rule
    public final Backend backend = Backend.onFreePort();
    private Activity game;

    /** An earlier run of the game was paid for GEMS_500 on Play and ended before the server heard of it. */
    private static void paidInAnEarlierRun(Activity activity) {
        // The purchases listener does nothing, so this client never reports the payment to the
        // game's server.
        BillingClient earlier = BillingClient.newBuilder(activity).setListener((result, purchases) -> { }).build();
        earlier.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        // startConnection is asynchronous and the setup callback is empty, so readiness is polled
        // before any query.
        Await.until(earlier::isReady);
        List<ProductDetails> details = new ArrayList<>();
        earlier.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder()
                        .setProductList(ImmutableList.of(QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(GEMS_500).setProductType(BillingClient.ProductType.INAPP).build()))
                        .build(),
                (result, found) -> details.addAll(found.getProductDetailsList()));
        // The details callback also runs asynchronously. The flow below needs details.get(0), so
        // this waits for at least one entry.
        Await.until(() -> !details.isEmpty());
        earlier.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(ImmutableList.of(BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(details.get(0)).build()))
                .build());
        // Completes the sheet that launchBillingFlow opened, so the purchase becomes owned in the
        // store.
        BillingClient.completePendingPurchase();
        // Ending the connection without consuming or acknowledging leaves the purchase owned, as a
        // crashed earlier run would.
        earlier.endConnection();
    }

    // J38
    @Test
    public void unconsumedPurchaseIsCompletedOnTheServerAndConsumedWhenBillingConnects() throws Exception {
        // The store is static and shared across tests, so it is cleared before the product is
        // added.
        BillingClient.resetStore();
        // The price is in micro-units, as Play Billing prices are: 99_000_000_000 is 99 000 VND.
        BillingClient.addProduct(GEMS_500, 99_000_000_000L, "VND");
        game = Robolectric.buildActivity(AppActivity.class).setup().get();
        backend.pointSdkHere();
        Player.signUp(game, "buyer0002", "secret123");
        // The token is captured now, before restore runs, and is used later to read the server's
        // history for this player.
        String token = VLPlaySDKManager.userModel.getAccessToken();
        paidInAnEarlierRun(game);

        // -1 marks "not called yet", so a reported count of 0 can be told apart from no callback.
        int[] restored = {-1};
        VLPlaySDKManager.restorePurchases(game, new VLPlaySDKManager.RestoreListener() {
            @Override
            public void onCompleted(int count) {
                restored[0] = count;
            }

            @Override
            public void onFailure(String message, int errorCode) {
                // Any failure the SDK reports fails the test.
                throw new AssertionError(message);
            }

            @Override
            public void onRestored(String purchaseCode, String transactionId) {
            }
        });
        // An empty owned list means the purchase was consumed, which the SDK does only after the
        // server completes it.
        Await.until(() -> BillingClient.getOwnedPurchases().isEmpty());

        // Nothing acknowledged to restore; the recovery on connect completed and consumed the purchase.
        assertEquals(0, restored[0]);
        // Exactly one history entry, with status SUCCESS, shows the server booked the earlier
        // payment once.
        JSONArray list = PlayStore.history(game, "Bearer " + token);
        assertEquals(1, list.length());
        assertEquals(GEMS_500, list.getJSONObject(0).getString("productId"));
        assertEquals("SUCCESS", list.getJSONObject(0).getString("status"));
    }
}
