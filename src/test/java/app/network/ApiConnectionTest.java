/*
 * Exercises ApiConnection against the backend rule for three cases. In the first, an expired
 * access token is refreshed once and the call is retried. In the second, a refused refresh ends
 * the session, clears the stored token, tells the game's script to log out and opens the login
 * screen. In the third, an unreachable server gives code 100. Player.signUp puts the session into
 * VLPlaySDKManager.userModel and Player.call makes the request, so each test reads the resulting
 * state from both.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import action.ActionType;
import app.sdk.SdkConfig;
import app.sdk.SdkUtils;
import app.util.ResultCodes;
import com.cocos.game.AppActivity;
import com.cocos.game.JsJavaBridge;
import com.cocos.lib.CocosJavascriptJavaBridge;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sdk.vlplay.vn.activity.LoginActivity;
import sdk.vlplay.vn.tracking.VLPlaySDKManager;
import testsupport.Await;
import testsupport.Backend;
import testsupport.Player;
import testsupport.Reply;

@RunWith(RobolectricTestRunner.class)
public class ApiConnectionTest {

    @Rule
    public final Backend backend = Backend.onFreePort();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void rejectedAccessTokenIsRefreshedOnceAndTheCallRetried() throws Exception {
        String accountId = Player.signUp(activity, "player0001", "secret123").accountId;
        String oldToken = VLPlaySDKManager.userModel.getAccessToken();
        // After this, the server rejects every access token that has already been issued. The next
        // call therefore has to go through the refresh path.
        backend.server().expireAccessTokens();

        Reply reply = Player.call(activity, ActionType.TYPE_ACTION_GET_ACCOUNT_DETAIL, "/api/v1/detail/" + accountId,
                new JSONObject(), "GET", "Bearer " + oldToken);

        // The reply body is passed as the failure message so the server's answer can be seen when
        // the retry fails.
        assertTrue(reply.body, reply.success);
        assertEquals("player0001", new JSONObject(reply.body).getJSONObject("data").getJSONObject("player").getString("username"));
        String newToken = VLPlaySDKManager.userModel.getAccessToken();
        // The refresh must replace the token held in memory.
        assertNotEquals(oldToken, newToken);
        // The refresh must also persist the new token under ACCESS_TOKEN_KEY, where a later start
        // would read it.
        assertEquals(newToken, SdkUtils.getSdkClient(activity).getString(SdkConfig.ACCESS_TOKEN_KEY));
    }

    @Test
    public void refusedRefreshEndsTheSessionAndTheGameIsToldToSignInAgain() throws Exception {
        AppActivity game = Robolectric.buildActivity(AppActivity.class).setup().get();
        // clinetInit runs before pointSdkHere, so the bridge is set up first and the SDK is then
        // aimed at this rule's port.
        JsJavaBridge.callPlatformFunc("{\"func\":\"clinetInit\"}");
        backend.pointSdkHere();
        activity = game;
        String accountId = Player.signUp(activity, "player0002", "secret123").accountId;
        // The token is written to storage here so that the later isEmpty check shows the session
        // end actually cleared it.
        SdkUtils.getSdkClient(game).putStringSync(SdkConfig.ACCESS_TOKEN_KEY, VLPlaySDKManager.userModel.getAccessToken());
        backend.server().expireAccessTokens();
        // With access tokens expired and refresh tokens revoked, the refresh attempt itself fails.
        backend.server().revokeRefreshTokens();

        Reply reply = Player.call(activity, ActionType.TYPE_ACTION_GET_ACCOUNT_DETAIL, "/api/v1/detail/" + accountId,
                new JSONObject(), "GET", "Bearer " + VLPlaySDKManager.userModel.getAccessToken());

        assertFalse(reply.success);
        assertEquals(ResultCodes.CODE_SESSION_EXPIRED, reply.code);
        // The logout message reaches the game asynchronously, so the test waits for it instead of
        // checking right away.
        Await.until(() -> CocosJavascriptJavaBridge.getEvaluated().contains("window.JavaBridge.registerNativeCall('onLogout|')"));
        assertTrue(SdkUtils.getSdkClient(game).getString(SdkConfig.ACCESS_TOKEN_KEY).isEmpty());
        // The session end also starts LoginActivity from the game activity.
        Intent signIn = shadowOf(game).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), signIn.getComponent().getClassName());
    }

    @Test
    public void unreachableServerGivesCode100() {
        // Once the server is stopped, the connection attempt fails before any HTTP reply exists.
        backend.server().stop();

        Reply reply = Player.call(activity, ActionType.TYPE_ACTION_LOGIN, "/api/v1/login",
                new JSONObject(), "POST", "");

        assertFalse(reply.success);
        // 100 is the code the client reports when no server answer arrived.
        assertEquals(100, reply.code);
    }
}
