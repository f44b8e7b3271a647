package app.demo;

import analytics.AppsFlyerTracker;
import app.banner.ServiceBannerManager;
import app.network.ApiConnection;
import app.sdk.SdkUtils;
import sdk.vlplay.vn.ads.AdManager;
import sdk.vlplay.vn.fab.VLPlayFAB;
import sdk.vlplay.vn.tracking.VLPlaySDKManager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Manages the remote SDK configuration.
 *
 * - Fetches config from the gateway API via clientId
 * - Caches the fetched config in SharedPreferences
 * - Can load the cached config or fall back to XML resources
 */
public abstract class SdkConfigManager {

    /**
     * Network fetches run one at a time on this single background thread. fetchInProgress further
     * limits it to one queued fetch.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Server and demo results, and all error callbacks from notifyError, are posted here so they
     * run on the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Only applyConfig writes this. It is volatile so other threads see the newest config without
     * locking.
     */
    private static volatile SdkConfig currentConfig;
    private static volatile boolean ready = false;
    private static volatile boolean enabled = false;
    private static volatile boolean configLoaded = false;

    // Guard: only one fetch at a time
    private static final AtomicBoolean fetchInProgress = new AtomicBoolean(false);

    /**
     * When fetchConfig rejects its input, onConfigError runs on the caller's thread. In every
     * other case both methods run on the main thread.
     */
    public interface ConfigCallback {
        void onConfigLoaded(SdkConfig sdkConfig);
        void onConfigError(String errorMessage);
    }

    /** Get current config (null until a config has been applied). */
    public static SdkConfig getConfig() {
        return currentConfig;
    }

    /** Check if config has been loaded at least once (from server, cache, or XML). */
    public static boolean isConfigLoaded() {
        return configLoaded;
    }

    /**
     * Fetch config from the gateway API.
     * On success the config is cached and applied on the main thread.
     */
    public static void fetchConfig(final Context context, final String clientId, final ConfigCallback callback) {
        // Bad input is reported before the fetch guard is taken, so the flag has nothing to
        // release.
        if (context == null || clientId == null || clientId.isEmpty()) {
            if (callback != null) {
                callback.onConfigError("Missing context or clientId");
            }
            return;
        }

        // Prevent concurrent fetches; the skipped caller is told, so it does not wait for a result
        if (!fetchInProgress.compareAndSet(false, true)) {
            SdkUtils.logDebug("SdkConfigManager: fetch already in progress, skipping");
            notifyError(callback, "Fetch already in progress");
            return;
        }

        // Demo mode — return mock config
        if (DemoResponses.isDemoMode()) {
            // The demo path runs on the caller's thread without the executor, so the guard is
            // released before parsing.
            fetchInProgress.set(false);
            try {
                // If the demo JSON fails to parse or gives a null config, control falls through to
                // the network fetch.
                String demoJson = DemoResponses.getSdkConfig(clientId);
                JSONObject demoResponse = new JSONObject(demoJson);
                JSONObject demoData = demoResponse.optJSONObject("data");
                SdkConfig demoConfig = SdkConfig.fromJson(demoData);
                if (demoConfig != null) {
                    // A demo config is applied but never written to the SharedPreferences cache.
                    mainHandler.post(() -> {
                        applyConfig(demoConfig);
                        SdkUtils.logDebug("SdkConfigManager: DemoMode config loaded");
                        if (callback != null) {
                            callback.onConfigLoaded(demoConfig);
                        }
                    });
                    return;
                }
            } catch (Exception e) {
                SdkUtils.logDebug("SdkConfigManager: DemoMode config parse error: " + e.getMessage());
            }
            // Fall through to normal fetch
        }

        // The application context is captured so the background task does not hold the caller's
        // Activity.
        final Context appContext = context.getApplicationContext();
        executor.execute(() -> {
            try {
                // Gateway host is the one every API request uses
                String baseUrl = ApiConnection.getBaseUrl();
                // clientId is URL-encoded so reserved characters cannot break the query. For
                // example, "a&b" is sent as "a%26b".
                String urlStr = baseUrl + "/api/v1/sdk/config?clientId="
                        + URLEncoder.encode(clientId, "UTF-8");

                SdkUtils.logDebug("SdkConfigManager: fetching config from " + urlStr);

                URL url = new URL(urlStr);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                connection.setRequestProperty("x-api-key", getApiKey());
                connection.setRequestProperty("Accept", "application/json");
                // 30-second connect and read limits. A timeout throws and is reported through the
                // outer catch.
                connection.setConnectTimeout(30 * 1000);
                connection.setReadTimeout(30 * 1000);

                try {
                    int responseCode = connection.getResponseCode();
                    SdkUtils.logDebug("SdkConfigManager: response code " + responseCode);

                    // Only exactly 200 counts as success, and the body must still carry statusCode
                    // 0. Other 2xx codes go to the error branch.
                    if (responseCode == 200) {
                        String response = readResponse(connection);
                        JSONObject json = new JSONObject(response);

                        // A missing statusCode defaults to -1, so an absent field is treated as a
                        // failure.
                        int statusCode = json.optInt("statusCode", -1);
                        if (statusCode != 0) {
                            String msg = json.optString("msg", "Unknown error");
                            notifyError(callback, "Server returned statusCode " + statusCode + ": " + msg);
                            return;
                        }

                        JSONObject data = json.optJSONObject("data");
                        if (data == null) {
                            notifyError(callback, "Response missing data object");
                            return;
                        }

                        // The re-serialized config, not the raw response, is cached on this worker
                        // thread before the apply is posted.
                        SdkConfig sdkConfig = SdkConfig.fromJson(data);
                        if (sdkConfig == null) {
                            notifyError(callback, "Failed to parse config data");
                            return;
                        }

                        // Cache the config
                        saveConfigCache(appContext, sdkConfig.toJson());

                        // Apply on main thread and notify
                        mainHandler.post(() -> {
                            // The config is applied before the callback, so getConfig() already
                            // returns it inside onConfigLoaded.
                            applyConfig(sdkConfig);
                            SdkUtils.logDebug("SdkConfigManager: config loaded from server");
                            if (callback != null) {
                                callback.onConfigLoaded(sdkConfig);
                            }
                        });
                    } else {
                        // An absent error stream leaves the text empty. Error body lines are
                        // joined with no separator.
                        String errorResponse = "";
                        if (connection.getErrorStream() != null) {
                            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()))) {
                                StringBuilder sb = new StringBuilder();
                                String line;
                                while ((line = reader.readLine()) != null) {
                                    sb.append(line);
                                }
                                errorResponse = sb.toString();
                            }
                        }
                        notifyError(callback, "HTTP " + responseCode + ": " + errorResponse);
                    }
                } finally {
                    // Runs on every branch, including the early returns above.
                    connection.disconnect();
                }
            } catch (Exception e) {
                SdkUtils.logDebug("SdkConfigManager: fetch error: " + e.getMessage());
                // getMessage() may be null, and the error callback then receives null.
                notifyError(callback, e.getMessage());
            } finally {
                // Released on every exit from the task. Callbacks posted earlier may still run
                // after a new fetch has started.
                fetchInProgress.set(false);
            }
        });
    }

    /**
     * Fallback: load config from local SharedPreferences cache.
     */
    public static boolean loadCachedConfig(Context context) {
        if (context == null) {
            return false;
        }
        // Same file and key that saveConfigCache writes. This method runs on the caller's thread.
        SharedPreferences prefs = context.getSharedPreferences("vlgame_sdk_config", Context.MODE_PRIVATE);
        String json = prefs.getString("config_cache_v2", "");
        if (json.isEmpty()) {
            SdkUtils.logDebug("SdkConfigManager: no cached config found");
            return false;
        }

        // An unparsable cache returns false and is left as it is.
        SdkConfig sdkConfig = SdkConfig.fromJsonString(json);
        if (sdkConfig == null) {
            SdkUtils.logDebug("SdkConfigManager: failed to parse cached config");
            return false;
        }

        applyConfig(sdkConfig);
        SdkUtils.logDebug("SdkConfigManager: loaded config from cache");
        return true;
    }

    /**
     * Fallback: load config from XML resources (sdk_facebook_app_id, sdk_google_client_id, etc.).
     */
    public static void loadFromXmlFallback(Context context) {
        if (context == null) {
            return;
        }
        // Missing values become empty strings, so applyConfig's isEmpty checks leave the matching
        // app.sdk.SdkConfig fields unchanged.
        String facebookAppId = SdkUtils.readConfigValue(context, "sdk_facebook_app_id");
        String googleClientId = SdkUtils.readConfigValue(context, "sdk_google_client_id");
        String appsflyerDevKey = SdkUtils.readConfigValue(context, "sdk_appsflyer_dev_key");

        SdkConfig xmlConfig = new SdkConfig.Builder()
                .setFacebookAppId(facebookAppId != null ? facebookAppId : "")
                .setGoogleWebClientId(googleClientId != null ? googleClientId : "")
                .setAppsflyerDevKey(appsflyerDevKey != null ? appsflyerDevKey : "")
                .build();

        applyConfig(xmlConfig);
        SdkUtils.logDebug("SdkConfigManager: loaded config from XML fallback");
    }

    /** Apply config to app.sdk.SdkConfig static values (used by other SDK modules). */
    static void applyConfig(SdkConfig sdkConfig) {
        // A null config is ignored and changes no state.
        if (sdkConfig == null) {
            return;
        }

        // The config is published before the side effects below, so any step that reads
        // getConfig() sees it.
        currentConfig = sdkConfig;
        configLoaded = true;

        // Log the OAuth-related ids
        SdkUtils.logDebug("SdkConfig OAuth dump: "
                + "googleWebClientId(H5)=[" + sdkConfig.getGoogleWebClientId() + "] "
                + "googleAndroidClientId(native)=[" + sdkConfig.getGoogleAndroidClientId() + "] "
                + "facebookAppId=[" + sdkConfig.getFacebookAppId() + "] "
                + "appleServicesId=[" + sdkConfig.getAppleServicesId() + "] "
                + "appleRedirectUri=[" + sdkConfig.getAppleRedirectUri() + "]");

        // Facebook: appId and client token
        if (!sdkConfig.getFacebookAppId().isEmpty()) {
            // Each string field below is overwritten only when the new value is non-empty. An
            // empty value keeps the earlier setting.
            app.sdk.SdkConfig.facebookAppId = sdkConfig.getFacebookAppId();
        }
        if (!sdkConfig.getFacebookClientToken().isEmpty()) {
            app.sdk.SdkConfig.facebookClientToken = sdkConfig.getFacebookClientToken();
        }

        // Google: prefer the native (Android) client id, falling back to the web client id
        String nativeGoogleClientId = sdkConfig.getGoogleAndroidClientId();
        // Only this id is null-checked. The other getters must return non-null, or isEmpty()
        // throws. Example: an android id of "" with web id "w" sets googleClientId to "w".
        if (nativeGoogleClientId == null || nativeGoogleClientId.isEmpty()) {
            nativeGoogleClientId = sdkConfig.getGoogleWebClientId();
        }
        if (!nativeGoogleClientId.isEmpty()) {
            app.sdk.SdkConfig.googleClientId = nativeGoogleClientId;
        }

        // Apple: services id and redirect URI
        if (!sdkConfig.getAppleServicesId().isEmpty()) {
            app.sdk.SdkConfig.appleServicesId = sdkConfig.getAppleServicesId();
        }
        if (!sdkConfig.getAppleRedirectUri().isEmpty()) {
            app.sdk.SdkConfig.appleRedirectUri = sdkConfig.getAppleRedirectUri();
        }

        // AppsFlyer: dev key
        if (!sdkConfig.getAppsflyerDevKey().isEmpty()) {
            app.sdk.SdkConfig.appsFlyerDevKey = sdkConfig.getAppsflyerDevKey();
        }

        // AppsFlyer event map + feature flag — push config into AppsFlyerTracker
        AppsFlyerTracker.configureAfEvents(
                sdkConfig.isAfEventsEnabled(),
                sdkConfig.getAfEventMap(),
                sdkConfig.getAfEventsDisabled()
        );

        // Ad display rules from the config
        try {
            // Catches Throwable so a failure in the ad module does not stop the rest of this
            // method.
            AdManager.applyConfig(sdkConfig.getAdsConfig());
        } catch (Throwable error) {
            SdkUtils.logDebug("AdManager.applyConfig skipped: " + error.getMessage());
        }

        // Support contacts from the config
        if (!sdkConfig.getHotline().isEmpty()) {
            app.sdk.SdkConfig.HOTLINE_NUMBER = sdkConfig.getHotline();
        }
        if (!sdkConfig.getFanpage().isEmpty()) {
            app.sdk.SdkConfig.FANPAGE_URL = sdkConfig.getFanpage();
        }
        if (!sdkConfig.getEmailSupport().isEmpty()) {
            app.sdk.SdkConfig.SUPPORT_EMAIL = sdkConfig.getEmailSupport();
        }
        // Feature flags: identity verification and anti-addiction
        app.sdk.SdkConfig.identityVerification = sdkConfig.isIdentityVerification();
        // Unlike the string fields, both flags are assigned on every apply, even when the value is
        // false.
        app.sdk.SdkConfig.zenvaRioEnabled = sdkConfig.isZenvaRio();

        // Re-apply the identity gate with the new config
        VLPlaySDKManager.retryIdentityGateIfReady();

        // A failure here must not skip the steps below
        try {
            VLPlayFAB.applyConfigFromCMS();
        } catch (Throwable e) {
            SdkUtils.logDebug("VLPlayFAB.applyConfigFromCMS skipped: " + e.getMessage());
        }

        // Refresh the service banner against the latest config
        try {
            ServiceBannerManager.refreshBanner();
        } catch (Throwable error) {
            SdkUtils.logDebug("VLPlayServiceBanner.fetchAndShow skipped: " + error.getMessage());
        }

        // Bootstrap OneSignal if needed
        try {
            // Without an SDK application context, the OneSignal bootstrap is skipped silently.
            Context appCtx = VLPlaySDKManager.getSdkApplicationContext();
            if (appCtx != null) {
                VLPlaySDKManager.bootstrapOneSignalIfNeeded(appCtx);
            }
        } catch (Throwable e) {
            SdkUtils.logDebug("OneSignal bootstrap skipped: " + e.getMessage());
        }
    }

    /** Save config JSON to SharedPreferences cache. */
    private static void saveConfigCache(Context context, String json) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("vlgame_sdk_config", Context.MODE_PRIVATE);
            // apply() writes to disk asynchronously, but later reads in this process see the new
            // value at once.
            prefs.edit().putString("config_cache_v2", json).apply();
        } catch (Exception e) {
            SdkUtils.logDebug("SdkConfigManager: cache write error: " + e.getMessage());
        }
    }

    /** Read full HTTP response body. */
    public static String readResponse(HttpURLConnection connection) throws IOException {
        // Lines are concatenated without newlines and decoded with the platform default charset.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        }
    }

    private static String getApiKey() {
        return ApiConnection.getApiKey();
    }

    private static void notifyError(ConfigCallback callback, String error) {
        if (callback != null) {
            // A null callback drops the error silently.
            mainHandler.post(() -> callback.onConfigError(error));
        }
    }
}
