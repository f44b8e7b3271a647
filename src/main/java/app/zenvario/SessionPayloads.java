/*
 * Builds the JSON body for a session record from a client id and a duration in seconds, returning
 * a new object on each call.
 */
package app.zenvario;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 会话记录相关的JSON payload构造工具类
 */
public abstract class SessionPayloads {

    /**
     * 构造会话记录 payload
     *
     * @param clientId                客户端 ID（可为空）
     * @param sessionDurationSeconds  本次会话时长（秒）
     */
    @NonNull
    public static JSONObject buildSessionPayload(
            @Nullable String clientId,
            int sessionDurationSeconds) throws JSONException {
        JSONObject body = new JSONObject();
        // With org.json, putting a null clientId removes the key, so the body then carries only
        // the duration.
        body.put("clientId", clientId);
        body.put("sessionDurationSeconds", sessionDurationSeconds);
        return body;
    }
}
