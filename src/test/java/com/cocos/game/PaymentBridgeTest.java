/*
 * Checks that a pay call from the game's script does nothing until the SDK has reported a sign-in,
 * and that after one it runs a Play purchase and records it on the server. The billing client
 * keeps a static product store, which is reset first, and the purchase history is read back with
 * the player's own token.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.android.billingclient.api.BillingClient;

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
public class PaymentBridgeTest {

    /**
     * The pay request as the game's script sends it, with a price of 22000 and an order reference
     * of the game's own.
     */
    private static final String PAY = "{\"func\":\"pay\",\"product_id\":\"com.vlplay.demo.gems_100\","
            + "\"goodsName\":\"100 Gems\",\"price\":22000,\"extra\":\"cp-order-1\"}";

    @Rule
    public final Backend backend = Backend.onFreePort();

    // J5
    @Test
    public void payDoesNothingBeforeSignInAndBuysTheProductAfter() throws Exception {
        // The store is static and shared between tests, so it is reset before the product is
        // added.
        BillingClient.resetStore();
        // Play prices are in micros, so 22_000_000_000 / 1_000_000 is 22000 VND, the same as the
        // pay request's price.
        BillingClient.addProduct("com.vlplay.demo.gems_100", 22_000_000_000L, "VND");
        AppActivity game = Robolectric.buildActivity(AppActivity.class).setup().get();
        backend.pointSdkHere();
        Player.signUp(game, "buyer0004", "secret123");
        String token = VLPlaySDKManager.userModel.getAccessToken();

        // The session is stored, but the game has not been told of a sign-in yet.
        JsJavaBridge.callPlatformFunc(PAY);
        // The wait is measured in wall-clock time, giving the first pay call 1.5 s in which it
        // could open a purchase flow.
        long settled = System.currentTimeMillis() + 1500;
        Await.until(() -> System.currentTimeMillis() > settled);
        try {
            // completePendingPurchase throws IllegalStateException when no purchase flow is open,
            // so reaching fail means pay went ahead before sign-in.
            BillingClient.completePendingPurchase();
            fail("pay before sign-in opened the Play sheet");
        } catch (IllegalStateException expected) {
            // no purchase flow
        }

        // Reports the sign-in the way the game is told of one, so the next pay call goes ahead.
        VLPlaySDKManager.getUserSignInListener().onSignInSuccess();
        JsJavaBridge.callPlatformFunc(PAY);
        PlayStore.payOnTheSheet();
        // The purchase is consumed once it has been handled, so the owned list becoming empty
        // marks the end of the flow.
        Await.until(() -> BillingClient.getOwnedPurchases().isEmpty());

        // The server's history must hold exactly the one purchase, for this product.
        JSONArray list = PlayStore.history(game, "Bearer " + token);
        assertEquals(1, list.length());
        assertEquals("com.vlplay.demo.gems_100", list.getJSONObject(0).getString("productId"));
    }
}
