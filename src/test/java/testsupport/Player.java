/*
 * Signs a test player up through the SDK's own VLPlayConnection, then writes the returned tokens,
 * id and username into two places: the SDK client's stored strings and VLPlaySDKManager.userModel.
 * Later SDK code then sees a signed-in user. call waits on a Reply until either callback marks it
 * done and returns it whether the request succeeded or failed. callAsStored reads the access token
 * back from storage, so a signIn must come first. detail builds on callAsStored to fetch the
 * server's player object.
 */
package testsupport;

import android.app.Activity;

import action.ActionType;
import app.network.VLPlayConnection;
import app.sdk.SdkConfig;
import app.sdk.SdkUtils;

import org.json.JSONObject;

import sdk.vlplay.vn.tracking.VLPlaySDKManager;

/** A player signed in through the backend stand-in, its session kept where the SDK reads it. */
public final class Player {

    public final String accountId;
    public final String username;

    private Player(String accountId, String username) {
        this.accountId = accountId;
        this.username = username;
    }

    /** POST /api/v1/signup (or /signup/guest, /google/signup with token) and stores the session. */
    public static Player signIn(Activity activity, ActionType loginType, String path, JSONObject body) throws Exception {
        // The request always goes as TYPE_ACTION_REGISTER with no Authorization header; loginType
        // only decides the stored LOGIN_TYPE and the guest flag below.
        Reply reply = call(activity, ActionType.TYPE_ACTION_REGISTER, path, body, "POST", "");
        // Expects the success envelope data.tokens and data.player; an error reply has no "data",
        // so getJSONObject throws a JSONException instead of returning a partial Player.
        JSONObject data = new JSONObject(reply.body).getJSONObject("data");
        JSONObject tokens = data.getJSONObject("tokens");
        JSONObject player = data.getJSONObject("player");
        // The account id is read from the player's "_id" field; detail later uses it in the path.
        Player p = new Player(player.getString("_id"), player.getString("username"));
        SdkUtils.getSdkClient(activity).putStringSync(SdkConfig.ACCESS_TOKEN_KEY, tokens.getString("accessToken"));
        SdkUtils.getSdkClient(activity).putStringSync(SdkConfig.REFRESH_TOKEN_KEY, tokens.getString("refreshToken"));
        SdkUtils.getSdkClient(activity).putStringSync(SdkConfig.ACCOUNT_ID_KEY, p.accountId);
        SdkUtils.getSdkClient(activity).putStringSync(SdkConfig.USERNAME_KEY, p.username);
        // Stored as the decimal text of the ActionType's code, not its name.
        SdkUtils.getSdkClient(activity).putStringSync("LOGIN_TYPE", String.valueOf(loginType.getCode()));
        VLPlaySDKManager.userModel.setAccessToken(tokens.getString("accessToken"));
        VLPlaySDKManager.userModel.setRefreshToken(tokens.getString("refreshToken"));
        VLPlaySDKManager.userModel.setAccountId(p.accountId);
        VLPlaySDKManager.userModel.setAccountName(p.username);
        // Only a guest sign-up marks the model as guest; every other loginType clears the flag.
        VLPlaySDKManager.userModel.setGuest(loginType == ActionType.TYPE_ACTION_REGISTER_GUEST);
        return p;
    }

    public static Player signUp(Activity activity, String username, String password) throws Exception {
        // TYPE_ACTION_LOGIN is the value stored as LOGIN_TYPE; the request itself still goes as
        // REGISTER inside signIn.
        return signIn(activity, ActionType.TYPE_ACTION_LOGIN, "/api/v1/signup",
                new JSONObject().put("username", username).put("password", password));
    }

    public static Player signUpGuest(Activity activity) throws Exception {
        return signIn(activity, ActionType.TYPE_ACTION_REGISTER_GUEST, "/api/v1/signup/guest", new JSONObject());
    }

    /** One request as the given caller; auth "" for none. */
    public static Reply call(Activity activity, ActionType type, String path, JSONObject body, String method, String auth) {
        Reply reply = new Reply();
        new VLPlayConnection(activity, reply).sendRequestWithOptions(type, path, body, method, false, auth);
        // Both onSuccess and onError set done, so this wait ends on either outcome; callers must
        // check reply.success.
        Await.until(() -> reply.done);
        return reply;
    }

    /** One request with the stored access token. */
    public static Reply callAsStored(Activity activity, String path, JSONObject body, String method) {
        // Every stored-token call is tagged TYPE_ACTION_GET_ACCOUNT_DETAIL, whatever the path.
        return call(activity, ActionType.TYPE_ACTION_GET_ACCOUNT_DETAIL, path, body, method,
                "Bearer " + SdkUtils.getSdkClient(activity).getString(SdkConfig.ACCESS_TOKEN_KEY));
    }

    /** GET /api/v1/detail/{id} with the stored token: the server's view of the player. */
    public JSONObject detail(Activity activity) throws Exception {
        Reply reply = callAsStored(activity, "/api/v1/detail/" + accountId, new JSONObject(), "GET");
        // Throws a JSONException unless the reply carries data.player.
        return new JSONObject(reply.body).getJSONObject("data").getJSONObject("player");
    }
}
