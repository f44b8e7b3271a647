/*
 * Static helpers that each build a fresh org.json JSONObject request body from their arguments:
 * Apple sign-in, token-only and refresh calls, password change, registration, and phone and
 * one-time-code requests. Required strings are always put. Optional strings are added only when
 * they are non-null and non-empty, so an unused key is absent rather than blank. Each call returns
 * a new object and shares no state with the others, and every builder declares JSONException.
 */
package app.applesignin;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 登录与账号相关请求的 JSON payload 构造工具类
 */
public abstract class AppleSignInPayloads {

    /**
     * 构造 Apple 登录请求体
     *
     * @param identityToken    Apple ID Token
     * @param authorizationCode Apple Authorization Code（可选）
     * @param fullName         用户姓名（可选）
     * @param system           系统信息
     */
    @NonNull
    public static JSONObject buildAppleLoginBody(
            @NonNull String identityToken,
            @Nullable String authorizationCode,
            @Nullable String fullName,
            @NonNull JSONObject system) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("token", identityToken);
        // An empty authorization code is treated like null: the key is left out instead of being
        // sent as an empty string.
        if (authorizationCode != null && !authorizationCode.isEmpty()) {
            body.put("authorizationCode", authorizationCode);
        }
        if (fullName != null && !fullName.isEmpty()) {
            body.put("fullName", fullName);
        }
        // The caller's system object is nested as a value under "system"; its keys are not merged
        // into the body's top level.
        body.put("system", system);
        return body;
    }

    /**
     * 构造仅包含 token 的请求体
     */
    @NonNull
    public static JSONObject buildTokenBody(@NonNull String token) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("token", token);
        return body;
    }

    /**
     * 构造密码变更请求体
     *
     * @param oldPassword 旧密码
     * @param newPassword 新密码
     * @param code        验证码
     */
    @NonNull
    public static JSONObject buildPasswordChangeBody(
            @NonNull String oldPassword,
            @NonNull String newPassword,
            int code) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("oldPassword", oldPassword);
        body.put("newPassword", newPassword);
        // The verification code is an int, so it is written as a JSON number; a code typed with
        // leading zeros, such as 0042, arrives as 42.
        body.put("code", code);
        return body;
    }

    @NonNull
    public static JSONObject buildRegisterBody(
            @NonNull String username,
            @NonNull String password,
            @Nullable String email) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("username", username);
        body.put("password", password);
        // email 仅在非空时传递
        if (email != null && !email.isEmpty()) {
            body.put("email", email);
        }
        return body;
    }

    /**
     * Uses the key "refreshToken", unlike buildTokenBody, which puts its token under "token".
     */
    @NonNull
    public static JSONObject buildRefreshBody(@NonNull String refreshToken) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("refreshToken", refreshToken);
        return body;
    }

    @NonNull
    public static JSONObject buildPhoneBody(@NonNull String phone, @Nullable String clientId)
            throws JSONException {
        JSONObject body = new JSONObject();
        body.put("phone", phone);
        // clientId 可选，仅在非空时传递
        if (clientId != null && !clientId.isEmpty()) {
            body.put("clientId", clientId);
        }
        return body;
    }

    @NonNull
    public static JSONObject buildOtpBody(
            @NonNull String phone,
            @NonNull String otpCode) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("phone", phone);
        body.put("otpCode", otpCode);
        return body;
    }

}
