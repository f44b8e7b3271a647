package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import action.ActionType;
import app.network.VLPlayConnection;
import app.sdk.SdkConfig;
import app.sdk.SdkUtils;
import com.android.billingclient.api.BillingClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sdk.vlplay.vn.tracking.VLPlaySDKManager;
import testsupport.Await;
import testsupport.Backend;
import testsupport.Reply;

@RunWith(RobolectricTestRunner.class)
public class PaymentBridgeTest {

    private static final String PAY = "{\"func\":\"pay\",\"product_id\":\"com.vlplay.demo.gems_100\","
            + "\"goodsName\":\"100 Gems\",\"price\":22000,\"extra\":\"cp-order-1\"}";

    @Rule
    public final Backend backend = Backend.onFreePort();

    private static Reply send(AppActivity game, ActionType type, String path, String method, JSONObject body, String auth) {
        Reply reply = new Reply();
        new VLPlayConnection(game, reply).sendRequestWithOptions(type, path, body, method, false, auth);
        Await.until(() -> reply.done);
        return reply;
    }

    // J5
    @Test
    public void payDoesNothingBeforeSignInAndBuysTheProductAfter() throws Exception {
        BillingClient.resetStore();
        BillingClient.addProduct("com.vlplay.demo.gems_100", 22_000_000_000L, "VND");
        AppActivity game = Robolectric.buildActivity(AppActivity.class).setup().get();
        backend.pointSdkHere();
        Reply signUp = send(game, ActionType.TYPE_ACTION_REGISTER, "/api/v1/signup", "POST",
                new JSONObject().put("username", "buyer0004").put("password", "secret123"), "");
        JSONObject data = new JSONObject(signUp.body).getJSONObject("data");
        String token = data.getJSONObject("tokens").getString("accessToken");
        VLPlaySDKManager.userModel.setAccessToken(token);
        VLPlaySDKManager.userModel.setAccountId(data.getJSONObject("player").getString("_id"));
        SdkUtils.getSdkClient(game).putStringSync(SdkConfig.ACCESS_TOKEN_KEY, token);

        // The session is stored, but the game has not been told of a sign-in yet.
        JsJavaBridge.callPlatformFunc(PAY);
        long settled = System.currentTimeMillis() + 1500;
        Await.until(() -> System.currentTimeMillis() > settled);
        try {
            BillingClient.completePendingPurchase();
            fail("pay before sign-in opened the Play sheet");
        } catch (IllegalStateException expected) {
            // no purchase flow
        }

        VLPlaySDKManager.getUserSignInListener().onSignInSuccess();
        JsJavaBridge.callPlatformFunc(PAY);
        Await.until(() -> {
            try {
                BillingClient.completePendingPurchase();
                return true;
            } catch (IllegalStateException notOpenYet) {
                return false;
            }
        });
        Await.until(() -> BillingClient.getOwnedPurchases().isEmpty());

        Reply history = send(game, ActionType.TYPE_ACTION_PURCHASE_HISTORY, "/api/v1/client/purchase/?page=1&limit=10",
                "GET", new JSONObject(), "Bearer " + token);
        JSONArray list = new JSONObject(history.body).getJSONObject("data").getJSONArray("list");
        assertEquals(1, list.length());
        assertEquals("com.vlplay.demo.gems_100", list.getJSONObject(0).getString("productId"));
    }
}
