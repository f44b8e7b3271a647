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
import app.util2.ResultCodes;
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

    private Reply send(ActionType type, String path, JSONObject body, String method, String auth) {
        Reply reply = new Reply();
        new VLPlayConnection(activity, reply).sendRequestWithOptions(type, path, body, method, false, auth);
        Await.until(() -> reply.done);
        return reply;
    }

    /** Signs up a player and keeps its session where the SDK keeps it; returns the account id. */
    private String signUp(String username) throws Exception {
        Reply reply = send(ActionType.TYPE_ACTION_REGISTER, "/api/v1/signup",
                new JSONObject().put("username", username).put("password", "secret123"), "POST", "");
        JSONObject data = new JSONObject(reply.body).getJSONObject("data");
        JSONObject tokens = data.getJSONObject("tokens");
        String accountId = data.getJSONObject("player").getString("_id");
        VLPlaySDKManager.userModel.setAccessToken(tokens.getString("accessToken"));
        VLPlaySDKManager.userModel.setRefreshToken(tokens.getString("refreshToken"));
        VLPlaySDKManager.userModel.setAccountId(accountId);
        return accountId;
    }

    @Test
    public void rejectedAccessTokenIsRefreshedOnceAndTheCallRetried() throws Exception {
        String accountId = signUp("player0001");
        String oldToken = VLPlaySDKManager.userModel.getAccessToken();
        backend.server().expireAccessTokens();

        Reply reply = send(ActionType.TYPE_ACTION_GET_ACCOUNT_DETAIL, "/api/v1/detail/" + accountId,
                new JSONObject(), "GET", "Bearer " + oldToken);

        assertTrue(reply.body, reply.success);
        assertEquals("player0001", new JSONObject(reply.body).getJSONObject("data").getJSONObject("player").getString("username"));
        String newToken = VLPlaySDKManager.userModel.getAccessToken();
        assertNotEquals(oldToken, newToken);
        assertEquals(newToken, SdkUtils.getSdkClient(activity).getString(SdkConfig.ACCESS_TOKEN_KEY));
    }

    @Test
    public void refusedRefreshEndsTheSessionAndTheGameIsToldToSignInAgain() throws Exception {
        AppActivity game = Robolectric.buildActivity(AppActivity.class).setup().get();
        JsJavaBridge.callPlatformFunc("{\"func\":\"clinetInit\"}");
        backend.pointSdkHere();
        activity = game;
        String accountId = signUp("player0002");
        SdkUtils.getSdkClient(game).putStringSync(SdkConfig.ACCESS_TOKEN_KEY, VLPlaySDKManager.userModel.getAccessToken());
        backend.server().expireAccessTokens();
        backend.server().revokeRefreshTokens();

        Reply reply = send(ActionType.TYPE_ACTION_GET_ACCOUNT_DETAIL, "/api/v1/detail/" + accountId,
                new JSONObject(), "GET", "Bearer " + VLPlaySDKManager.userModel.getAccessToken());

        assertFalse(reply.success);
        assertEquals(ResultCodes.CODE_SESSION_EXPIRED, reply.code);
        Await.until(() -> CocosJavascriptJavaBridge.getEvaluated().contains("window.JavaBridge.registerNativeCall('onLogout|')"));
        assertTrue(SdkUtils.getSdkClient(game).getString(SdkConfig.ACCESS_TOKEN_KEY).isEmpty());
        Intent signIn = shadowOf(game).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), signIn.getComponent().getClassName());
    }

    @Test
    public void unreachableServerGivesCode100() {
        backend.server().stop();

        Reply reply = send(ActionType.TYPE_ACTION_LOGIN, "/api/v1/login",
                new JSONObject(), "POST", "");

        assertFalse(reply.success);
        assertEquals(100, reply.code);
    }
}
