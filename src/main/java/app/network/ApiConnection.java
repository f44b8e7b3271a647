/*
 * Sends JSON HTTP requests to a shared base URL and reports each outcome as a connection state
 * that subclasses read after the call returns. The API key, the base URL and the
 * refresh-in-progress flag are static, so every instance shares them. The base URL is picked by
 * the environment unless setServerUrl runs first, and the API key must be set before requests that
 * send the x-api-key header. A call goes from request to performRequest; a first 401 calls
 * refreshToken, which updates the shared user model and stored tokens, then repeats the call once
 * with the new bearer token.
 */
package app.network;

import app.sdk.SdkUtils;

import api.ApiCallback;

import android.content.Context;

import app.util.PreferenceUtil;

import app.util.ResultCodes;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import app.demo.DemoResponses;

import app.sdk.SdkConfig;

import action.ActionType;

import action.ConnectionErrorType;

import action.ErrorCode;

import sdk.vlplay.vn.common.UserModel;
import sdk.vlplay.vn.tracking.VLPlaySDKManager;

public abstract class ApiConnection {

    /**
     * Holds the outcome of the latest performRequest on this instance, starting as
     * TYPE_CONNECTION; every path of performRequest overwrites it, so callers read it through
     * getConnectionState right after request returns.
     */
    private ConnectionErrorType connectionState = ConnectionErrorType.TYPE_CONNECTION;
    private Context context;
    private ApiCallback callback;
    /**
     * Created empty in the constructor and read by subclasses through pollMessage and
     * getQueueSize; elements are cast to String when polled.
     */
    private BlockingQueue requestQueue;
    /**
     * Created empty in the constructor and read through getEntry, which casts each value to
     * ApiResponse.
     */
    private Map entries;

    /** apiKey used for x-api-key header. No default; set via setApiKey() before calling APIs. */
    private static volatile String apiKey = "";
    /** Base URL for all API requests; set by setServerUrl, else by environment. */
    private static volatile String baseUrl = "";
    /**
     * Once true, initBaseUrl does nothing, so a URL from setServerUrl is never replaced by the
     * environment choice.
     */
    private static volatile boolean baseUrlReady = false;

    /**
     * The same 30 second limit applies to connecting and to reading, in both refreshToken and
     * performRequest.
     */
    private final int timeoutMs = 30000;

    /** Prevents concurrent refresh token calls from multiple 401 handlers. */
    private static final AtomicBoolean refreshing = new AtomicBoolean(false);

    /**
     * Calls initBaseUrl so baseUrl is filled from the environment unless setServerUrl already ran.
     */
    protected ApiConnection(Context context, ApiCallback callback) {

        requestQueue = new LinkedBlockingQueue<>();
        entries = new ConcurrentHashMap<>();
        this.context = context;
        this.callback = callback;
        initBaseUrl();

    }

    /**
     * Synchronously refreshes the access token using the stored refresh token.
     * Updates VLPlaySDKManager.userModel and the stored preferences.
     * Safe to call from a non-UI thread — never touches any View.
     *
     * @return the new access token, or null if refresh failed
     */
    private String refreshToken() {
        // Only one thread refreshes at a time
        if (!refreshing.compareAndSet(false, true)) {
            // Another thread holds the flag, so this caller gets null at once without waiting; its
            // 401 then ends as TYPE_CONNECTION_ERROR_401 instead of retrying.
            return null;
        }
        HttpURLConnection conn = null;
        // Set only when the server's JSON statusCode matches TOKEN_INVALID; it is checked in the
        // finally block, so the expiry notice goes out after the flag is released.
        boolean sessionExpired = false;
        try {
            String oldRefreshToken = (VLPlaySDKManager.userModel != null)
                    ? VLPlaySDKManager.userModel.getRefreshToken() : null;
            // With no stored refresh token there is no network call and no expiry notice, only
            // null.
            if (oldRefreshToken == null || oldRefreshToken.isEmpty()) {
                return null;
            }

            JSONObject body = app.applesignin.AppleSignInPayloads.buildRefreshBody(oldRefreshToken);
            // Reads baseUrl directly, which relies on the constructor having run initBaseUrl.
            String urlString = baseUrl + "/api/v1/auth/refresh-token";
            conn = (HttpURLConnection) new URL(urlString).openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setDoOutput(true);
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);

            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }

            int responseCode = conn.getResponseCode();
            // A 2xx reply is read from the input stream and anything else from the error stream;
            // both are parsed the same way because the JSON statusCode, not the HTTP code, decides
            // whether the session expired.
            InputStream is = (responseCode >= 200 && responseCode < 300)
                    ? conn.getInputStream() : conn.getErrorStream();

            String responseStr = "";
            if (is != null) {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) sb.append(line);
                    responseStr = sb.toString();
                }
            }

            // An empty body, or a missing error stream, returns null without marking the session
            // expired.
            if (responseStr.isEmpty()) {
                return null;
            }

            JSONObject json = new JSONObject(responseStr);
            // Defaults to -1 when absent, so a reply without statusCode can never set
            // sessionExpired.
            int statusCode = json.optInt("statusCode", -1);

            boolean tokenInvalid = (statusCode == ErrorCode.TOKEN_INVALID.getCode());

            JSONObject data = json.optJSONObject("data");
            if (data == null) {
                if (tokenInvalid) sessionExpired = true;
                return null;
            }

            // Tokens may be nested under data.tokens or sit directly in data
            JSONObject tokens = data.optJSONObject("tokens");
            // For example, {"data":{"tokens":{}}} has an empty tokens object, so the lookup falls
            // back to data and reads data.accessToken.
            if (tokens == null || tokens.length() == 0) {
                tokens = data;
            }

            String newAccessToken = tokens.optString("accessToken", "");
            String newRefreshToken = tokens.optString("refreshToken", "");
            // Without an access token, null is returned, and the session counts as expired only if
            // statusCode was TOKEN_INVALID.
            if (newAccessToken.isEmpty()) {
                if (tokenInvalid) sessionExpired = true;
                return null;
            }

            UserModel userData = VLPlaySDKManager.userModel;
            userData.setAccessToken(newAccessToken);
            // When the response carries no new refresh token, the old one stays in the model and
            // in preferences for the next refresh.
            if (!newRefreshToken.isEmpty()) {
                userData.setRefreshToken(newRefreshToken);
            }
            if (context != null) {
                PreferenceUtil preferences = SdkUtils.getSdkClient(context);
                preferences.putStringSync(SdkConfig.ACCESS_TOKEN_KEY, newAccessToken);
                if (!newRefreshToken.isEmpty()) {
                    preferences.putStringSync(SdkConfig.REFRESH_TOKEN_KEY, newRefreshToken);
                }
            }

            // Recover accountId from refresh response player data if still missing
            if (userData.getAccountId() == null || userData.getAccountId().isEmpty()) {
                JSONObject playerData = data.optJSONObject("player");
                if (playerData != null) {
                    String id = playerData.optString("_id", "");
                    if (!id.isEmpty()) {
                        userData.setAccountId(id);
                    } else {
                        int legacyId = playerData.optInt("id", 0);
                        if (legacyId > 0) {
                            userData.setAccountId(String.valueOf(legacyId));
                        }
                    }
                    // The account id is written to preferences only when one was recovered.
                    if (context != null && userData.getAccountId() != null
                            && !userData.getAccountId().isEmpty()) {
                        SdkUtils.getSdkClient(context).putString(SdkConfig.ACCOUNT_ID_KEY, userData.getAccountId());
                    }
                }
            }

            SdkUtils.logDebug("VLPlayHttpConnection: token refreshed successfully");
            return newAccessToken;

        } catch (Exception ex) {
            // Transient error (network/timeout) — do NOT logout
            SdkUtils.logDebug("VLPlayHttpConnection: token refresh failed (transient): " + ex.getMessage());
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            // Runs on every exit after the flag was won, including the early null returns, so a
            // failed refresh never blocks later ones.
            refreshing.set(false);
            if (sessionExpired) {
                VLPlaySDKManager.notifySessionExpired();
            }
        }
    }

    public static String getApiKey() {
        return apiKey;
    }

    /**
     * Base URL for all API requests (from setServerUrl, else the environment). Empty until
     * setServerUrl or initBaseUrl() runs (e.g. in constructor).
     */
    public static String getBaseUrl() {
        // Lets static callers get an environment URL before any instance has been constructed.
        if (!baseUrlReady) {
            initBaseUrl();
        }
        return baseUrl;
    }

    /** Points every request at the given server; without it the environment picks the URL. */
    public static synchronized void setServerUrl(String url) {
        // Marks the URL ready, so later initBaseUrl calls keep it; calling this after construction
        // still replaces the environment's choice for all later requests.
        baseUrl = url;
        baseUrlReady = true;
    }

    /**
     * Synchronized with setServerUrl, so the environment choice cannot overwrite a URL being set
     * at the same time.
     */
    private static synchronized void initBaseUrl() {
        if (baseUrlReady) return;
        // Environment 2 reaches the host machine from the emulator via 10.0.2.2.
        if (ResultCodes.environment == 2) {
            baseUrl = "http://10.0.2.2:3089";
        } else if (ResultCodes.environment == 0) {
            baseUrl = "https://gw-s.example";
        } else {
            baseUrl = "https://gw.example";
        }
        baseUrlReady = true;
    }

    /**
     * Returns the response body, or "" on failure, and records the outcome in connectionState;
     * isRetry limits the 401 refresh to one attempt.
     */
    private String performRequest(String urlAdd, String data, String requestMethod, String authorization, ActionType type, boolean isRetry, boolean skipApiKeyHeader) {
        // Demo mode answers only for types that have a canned response; other types fall through
        // to a real request.
        if (DemoResponses.isDemoMode()) {
            String demoJson = DemoResponses.getDemoResponse(type);
            if (demoJson != null) {
                SdkUtils.logDebug("DemoMode: mock response for " + type);
                setConnectionState(ConnectionErrorType.TYPE_CONNECTION);
                return demoJson;
            }
        }
        // Without an API key the call fails before any network access, unless the caller skips the
        // header.
        if (!skipApiKeyHeader && (apiKey == null || apiKey.isEmpty())) {
            SdkUtils.logDebug("VLPlayHttpConnection: apiKey is empty, cannot make request to " + urlAdd);
            setConnectionState(ConnectionErrorType.TYPE_CONNECTION_ERROR);
            return "";
        }
        HttpURLConnection connection = null;
        try {
            SdkUtils.logDebug("sApi:----" + urlAdd);
            SdkUtils.logDebug("URL---" + baseUrl + urlAdd);
            URL url = new URL(baseUrl + urlAdd);
            connection = (HttpURLConnection) url.openConnection();
            // Set headers and bearer token
            if (authorization != null && !authorization.isEmpty()) {
                connection.setRequestProperty("Authorization", authorization);
            }
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty( "Cache-Control","no-cache");
            connection.setRequestProperty( "USER-AGENT", "Mozilla/5.0");
            connection.setRequestProperty( "ACCEPT-LANGUAGE", "en-US,en;0.5");
            connection.setRequestProperty( "Accept", "*/*");
            if (!skipApiKeyHeader) {
                connection.setRequestProperty("x-api-key", apiKey);
            }

            String responseString = "";

            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            SdkUtils.logDebug("Request:--------" + requestMethod);
            SdkUtils.logDebug("Headers:--------Authorization=" + ((authorization != null && !authorization.isEmpty()) ? "<set>" : "<none>") + " x-api-key=" + (skipApiKeyHeader ? "<skipped>" : ((apiKey != null && !apiKey.isEmpty()) ? "<set>" : "<empty>")));
            SdkUtils.logDebug("Body:--------" + (data != null ? data : "<null>"));
            connection.setRequestMethod(requestMethod);
            // Only PUT and POST write a body, so data must be non-null for them; a null body
            // throws inside the try and ends as "" with TYPE_CONNECTION_ERROR.
            if (requestMethod.equals("PUT") || requestMethod.equals("POST")) {
                connection.setRequestProperty( "Content-Length", Integer.toString( data.getBytes().length ));
                connection.setDoOutput(true);
                try(BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));){
                    writer.write( data );
                    writer.flush( );
                }
            }
            else{
                SdkUtils.logDebug("Request:--------GET");
            }

            int responseCode = connection.getResponseCode();
            SdkUtils.logDebug("responseCode----- : " + responseCode + " ------ : " +
                    connection.getRequestMethod() + "------typeActionConnection: " + type);

            // Only 200 counts as success; any other code, including other 2xx codes, reaches the
            // default branch.
            switch (responseCode) {
                case 200: {
                    try(BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));){
                        StringBuilder response = new StringBuilder();
                        String responseLine = null;
                        while ((responseLine = br.readLine()) != null) {
                            response.append(responseLine);
                        }
                        SdkUtils.logDebug("Response[200]:--------" + response);
                        responseString = response.toString();
                        setConnectionState(ConnectionErrorType.TYPE_CONNECTION);
                    }catch (IOException ex){
                        SdkUtils.logDebug("VLPlayHttpConnection: " + ex.getMessage());
                        setConnectionState(ConnectionErrorType.TYPE_CONNECTION_ERROR);
                    }
                }
                break;
                // isRetry is false on the first attempt, so a 401 there tries one refresh and
                // repeats the call with the new bearer token. The retry passes true, so a second
                // 401 ends in TYPE_CONNECTION_ERROR_401 instead of looping.
                case 401:
                {
                    // Try to refresh the token before giving up
                    if (!isRetry) {
                        String newToken = refreshToken();
                        if (newToken != null && !newToken.isEmpty()) {
                            // The first connection is closed before the retry opens a new one; the
                            // retry's result is returned unchanged.
                            connection.disconnect();
                            return performRequest(urlAdd, data, requestMethod,
                                    "Bearer " + newToken, type, true, skipApiKeyHeader);
                        }
                    }
                    // Reached on a second 401, or when refreshToken returned null because a
                    // refresh was already running, no refresh token was stored, or the refresh
                    // failed.
                    setConnectionState(ConnectionErrorType.TYPE_CONNECTION_ERROR_401);
                }
                break;
                case 503://Service Unavailable
                    setConnectionState(ConnectionErrorType.TYPE_CONNECTION_NOT_CONNECT_SERVER);
                    break;
                case 504://GATEWAY_TIMEOUT
                    setConnectionState(ConnectionErrorType.TYPE_CONNECTION_TIMEOUT);
                    break;
                // The error body is returned as the response with TYPE_CONNECTION_ERROR, so
                // callers must check the state rather than rely on an empty string.
                default:
                    if(connection.getErrorStream() != null){
                        try(BufferedReader br = new BufferedReader(new InputStreamReader(connection.getErrorStream()));){
                            StringBuilder response = new StringBuilder();
                            String responseLine = null;
                            while ((responseLine = br.readLine()) != null) {
                                response.append(responseLine);
                            }
                            SdkUtils.logDebug("Response[" + responseCode + "]:--------" + response);
                            responseString = response.toString();
                            setConnectionState(ConnectionErrorType.TYPE_CONNECTION_ERROR);
                        }catch (IOException ex){
                            SdkUtils.logDebug("VLPlayHttpConnection: " + ex.getMessage());
                            setConnectionState(ConnectionErrorType.TYPE_CONNECTION_ERROR);
                        }
                    }else{
                        setConnectionState(ConnectionErrorType.TYPE_CONNECTION_ERROR);
                    }
            }
            // 401, 503 and 504 return "", because their bodies are never read.
            return responseString;
        } catch (ProtocolException ex) {
            SdkUtils.logDebug("VLPlayHttpConnection: " + ex.getMessage());
            setConnectionState(ConnectionErrorType.TYPE_CONNECTION_ERROR);
            return "";
        } catch (IOException ex) {
            SdkUtils.logDebug("VLPlayHttpConnection: " + ex.getMessage());
            setConnectionState(ConnectionErrorType.TYPE_CONNECTION_ERROR);
            return "";
        }catch (Exception ex){
            SdkUtils.logDebug("VLPlayHttpConnection: " + ex.getMessage());
            setConnectionState(ConnectionErrorType.TYPE_CONNECTION_ERROR);
            return "";
        }finally {
            // Runs on every path; on a 401 retry the nested call finishes first, and this
            // connection is closed afterwards.
            if(connection != null)
                connection.disconnect();
        }
    }

    public static void setApiKey(String key) {
        apiKey = key;
    }


    protected String pollMessage(){
        // poll does not block and returns null when the queue is empty.
        return requestQueue != null ? (String) requestQueue.poll() : "";
    }

    protected int getQueueSize(){
        return requestQueue != null ? requestQueue.size() : 0;
    }

    protected Context getContext(){
        return context;
    }

    protected ConnectionErrorType getConnectionState() {
        return connectionState;
    }

    protected ApiCallback getCallback(){
        return callback;
    }

    protected ApiResponse getEntry(String key){
        // Returns null when the key has no entry.
        return entries != null ? (ApiResponse)entries.get(key) : null;
    }

    /**
     * Every public-facing call starts with isRetry false, which permits at most one
     * refresh-and-retry.
     */
    protected String request(String urlAdd, String data, String requestMethod, String authorization, ActionType type, boolean isSkipAppKey) {
        // isSkipAppKey set to true both omits the x-api-key header and skips the empty-key check
        // in performRequest.
        return performRequest(urlAdd, data, requestMethod, authorization, type, false, isSkipAppKey);
    }

    protected void setConnectionState(ConnectionErrorType connectionErrorType){
        // On a 401 retry the nested call writes last, so the state reflects the retried request.
        connectionState = connectionErrorType;
    }
}
