/*
 * Tracks a play session for the anti-addiction service. It loads a config, cached copy first and
 * then the server, and while a session is active it schedules a heartbeat reporting seconds played
 * plus a status poll whose result goes to a StatusCallback on the main thread. All state is static
 * and shared; startSession only works after init, and startTimers/stopTimers replace or cancel the
 * pair of scheduled tasks under timerLock. Activity lifecycle callbacks pause the timers when the
 * last activity pauses and restart them on the next resume. In demo mode, responses come from
 * DemoResponses instead of HTTP and heartbeats are only logged.
 */
package sdk.vlplay.vn.zenvario;

import app.zenvario.ZenvaRioConfig;
import app.zenvario.SessionPayloads;

import app.sdk.SdkConfig;

import app.demo.DemoResponses;

import app.demo.SdkConfigManager;

import app.network.ApiConnection;

import app.sdk.SdkUtils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.vlplay.vn.tracking.VLPlaySDKManager;

/**
 * Core anti-addiction manager.
 *
 * Network and timer work runs on a background executor.
 * Exposes callback for UI presenter to show popups.
 *
 * Session tracking:
 *   - startSession() / stopSession() start and stop the session
 *   - pauseTimers()/resumeTimers() called by lifecycle callbacks
 *
 * API calls (non-blocking):
 *   - GET /api/v1/anti-addiction/config — cached in SharedPreferences
 *   - GET /api/v1/anti-addiction/status — polled every N minutes
 *   - POST /api/v1/anti-addiction/heartbeat — every 5 minutes
 */
public class ZenvaRioManager {

    /**
     * Used as both the initial delay and the period, in seconds, so the first heartbeat fires 300
     * s after the timers start.
     */
    private static final long HEARTBEAT_INTERVAL_SEC   = 300;  // 5 minutes
    /**
     * Poll period in minutes, used only when no config has been loaded when the timers start.
     */
    private static final long STATUS_POLL_INTERVAL_DEF = 30;   // 30 minutes (default)

    // ── State ──────────────────────────────────────────────────────

    private static final AtomicBoolean sessionActive       = new AtomicBoolean(false);
    /**
     * Set by init; startSession and checkStatusNow do nothing until it is true.
     */
    private static final AtomicBoolean initialized        = new AtomicBoolean(false);

    /**
     * Filled first from the SharedPreferences cache, then replaced by each successful fetch; its
     * warning interval sets the status poll period.
     */
    private static volatile ZenvaRioConfig config;
    /**
     * Reset to null by startSession so the next poll counts as a change; the debug helpers also
     * overwrite it.
     */
    private static volatile ZenvaRioStatus lastStatus;
    /**
     * Read when each posted runnable runs on the main thread, not when it is posted, so a callback
     * set in between receives the event; while null, events are dropped.
     */
    private static volatile StatusCallback callback;

    /**
     * Application context set by init, used for SharedPreferences and for lifecycle registration.
     */
    private static volatile Context appContext;
    /**
     * Zero until the first session starts; elapsedMinutes reports 0 while it is zero.
     */
    private static volatile long sessionStartMillis;
    /**
     * Start of the span the next heartbeat reports; written by sendHeartbeat on the executor and
     * by startSession and the resume callback on other threads.
     */
    private static volatile long lastHeartbeatMillis;

    private static volatile boolean warningShown;

    // ── Timers ──────────────────────────────────────────────────────

    private static final Object timerLock = new Object();
    /**
     * Guarded by the class monitor through getExecutor.
     */
    private static ScheduledExecutorService executor;
    /**
     * Both futures are replaced or cleared only while timerLock is held.
     */
    private static volatile ScheduledFuture heartbeatTask;
    private static volatile ScheduledFuture statusPollTask;

    // ── Lifecycle tracking ──────────────────────────────────────────

    private static final Object activityLock = new Object();
    /**
     * Set to true when the last activity pauses during a session, and back to false on the next
     * resume.
     */
    private static volatile boolean inBackground = false;
    /**
     * Number of activities currently resumed, as counted by the lifecycle callbacks; guarded by
     * activityLock.
     */
    private static volatile int activityCount = 0;

    /**
     * Callback interface for notifying consumers of state changes.
     */
    public interface StatusCallback {
        /**
         * Both methods are invoked through a Handler on the main looper, not on the executor
         * thread.
         */
        void onStatusChanged(ZenvaRioStatus status);
        void onConfigLoaded(ZenvaRioConfig config);
    }

    /**
     * Whole minutes since the session started, truncated: 119,999 ms gives 1. Returns 0 before any
     * session has started.
     */
    private static int elapsedMinutes() {
        if (sessionStartMillis <= 0) return 0;
        return (int) ((System.currentTimeMillis() - sessionStartMillis) / 60000L);
    }

    /**
     * Any exception from the demo check counts as not demo, so the network path runs.
     */
    private static boolean isDemoMode() {
        try {
            return DemoResponses.isDemoMode();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Runs synchronously in init before fetchConfig queues the server request, so a fetched config
     * lands later and overwrites the cached one. A missing, empty or unparsable cache leaves
     * config unchanged.
     */
    private static void loadCachedConfig() {
        if (appContext == null) return;
        SharedPreferences prefs = appContext.getSharedPreferences("vlgame_anti_addiction", Context.MODE_PRIVATE);
        String cached = prefs.getString("aa_config_cache", "");
        if (!cached.isEmpty()) {
            ZenvaRioConfig parsed = ZenvaRioConfig.fromJsonString(cached);
            if (parsed != null) {
                config = parsed;
                SdkUtils.logDebug("ZenvaRioManager: loaded config from cache");
            }
        }
    }

    private static void pollStatus() {
        try {
            // Demo path: parses the canned envelope's data object and notifies on every poll,
            // skipping the change detection used for server responses.
            if (isDemoMode()) {
                String raw = DemoResponses.getAccountStatus();
                JSONObject json = new JSONObject(raw);
                JSONObject data = json.optJSONObject("data");
                if (data != null) {
                    ZenvaRioStatus parsed = ZenvaRioStatus.fromJson(data);
                    if (parsed != null) {
                        lastStatus = parsed;
                        new Handler(Looper.getMainLooper()).post(() -> {
                            if (callback != null) {
                                callback.onStatusChanged(parsed);
                            }
                        });
                    }
                }
                SdkUtils.logDebug("ZenvaRioManager: demo status poll — shouldWarn=false, shouldKick=false");
                return;
            }

            String baseUrl = getBaseUrl();
            String openId = VLPlaySDKManager.userModel.getAccountId();
            // Without an account id or a clientId the poll does nothing; the next scheduled run
            // tries again.
            if (openId == null || openId.isEmpty()) return;
            String clientId = SdkConfig.clientId;
            if (clientId == null || clientId.isEmpty()) return;

            String url = baseUrl + "/api/v1/anti-addiction/status"
                    + "?clientId=" + URLEncoder.encode(clientId, "UTF-8");
            // Null here covers 401, any other non-200 status, a non-zero envelope statusCode and a
            // missing data object; in each case lastStatus stays as it was.
            JSONObject data = fetchJson(url, /* withAuth */ true);
            if (data != null) {
                ZenvaRioStatus parsed = ZenvaRioStatus.fromJson(data);
                if (parsed != null) {
                    ZenvaRioStatus prev = lastStatus;
                    // Only these five fields count as a change. Example: remaining minutes going
                    // from 45 to 40 notifies, while two identical polls in a row notify only once.
                    boolean changed = (prev == null)
                            || prev.isRestricted() != parsed.isRestricted()
                            || prev.isCurfew() != parsed.isCurfew()
                            || prev.shouldWarn() != parsed.shouldWarn()
                            || prev.shouldKick() != parsed.shouldKick()
                            || prev.getRemainingMinutesToday() != parsed.getRemainingMinutesToday();
                    // Stored even when unchanged, so getLastStatus returns the newest poll.
                    lastStatus = parsed;
                    if (changed) {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            if (callback != null) {
                                callback.onStatusChanged(parsed);
                            }
                        });
                    }
                    SdkUtils.logDebug("ZenvaRioManager: status — restricted=" + parsed.isRestricted()
                            + ", curfew=" + parsed.isCurfew()
                            + ", remaining=" + parsed.getRemainingMinutesToday() + "min"
                            + (changed ? " (changed)" : ""));
                }
            }
        } catch (Exception e) {
            // Every failure is only logged; an exception escaping a scheduleAtFixedRate task would
            // cancel all its later runs.
            SdkUtils.logDebug("ZenvaRioManager: status poll error: " + e.getMessage());
        }
    }

    private static String readResponseBody(HttpURLConnection conn) throws IOException {
        return SdkConfigManager.readResponse(conn);
    }

    /**
     * Register ActivityLifecycleCallbacks to pause/resume session timers.
     */
    private static void registerLifecycleCallbacks() {
        // Only an Application can register activity lifecycle callbacks; with any other context
        // the timers are never paused or resumed by the lifecycle.
        if (!(appContext instanceof Application)) return;

        ((Application) appContext).registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {

                    @Override
                    public void onActivityResumed(Activity activity) {
                        synchronized (activityLock) {
                            // Only the step from zero to one resumed activity after a background
                            // pause restarts anything.
                            activityCount++;
                            if (activityCount == 1 && inBackground) {
                                // App returned to foreground — resume timers
                                inBackground = false;
                                if (sessionActive.get()) {
                                    // Resetting the mark drops the background time from the next
                                    // heartbeat. Example: heartbeat sent on pause at 10:00,
                                    // resumed at 10:20; the next heartbeat at 10:25 reports 300 s
                                    // rather than 1500 s.
                                    lastHeartbeatMillis = System.currentTimeMillis();
                                    // Restarting also polls status at once, since the poll has
                                    // zero initial delay.
                                    resumeTimers();
                                    SdkUtils.logDebug("ZenvaRioManager: session resumed — app foregrounded");
                                }
                            }
                        }
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                        synchronized (activityLock) {
                            activityCount--;
                            // Clamping keeps an unmatched pause, such as one for an activity
                            // resumed before these callbacks were registered, from driving the
                            // count negative.
                            if (activityCount < 0) activityCount = 0;
                            // inBackground is set only when a session is active, so a resume with
                            // no prior session pause restarts nothing.
                            if (activityCount == 0 && sessionActive.get()) {
                                // App went to background — pause timers
                                inBackground = true;
                                pauseTimers();
                                // Reports foreground time since the last heartbeat before the app
                                // goes idle; the send is queued on the executor and does not block
                                // the main thread.
                                sendHeartbeatNow();
                                SdkUtils.logDebug("ZenvaRioManager: session paused — app backgrounded");
                            }
                        }
                    }

                    @Override public void onActivityCreated(Activity a, Bundle b) {}
                    @Override public void onActivityStarted(Activity a) {}
                    @Override public void onActivityStopped(Activity a) {}
                    @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
                    @Override public void onActivityDestroyed(Activity a) {}
                }
        );
    }

    /**
     * Queues the work on the executor and returns at once.
     */
    private static void sendHeartbeat() {
        getExecutor().execute(() -> {
            try {
                if (isDemoMode()) {
                    // In demo mode, log only — no actual heartbeat needed
                    SdkUtils.logDebug("ZenvaRioManager: demo heartbeat — session " + elapsedMinutes() + " min");
                    return;
                }

                String baseUrl = getBaseUrl();
                String clientId = SdkConfig.clientId;

                // Calculate session duration since last heartbeat
                long now = System.currentTimeMillis();
                // Seconds since the last heartbeat, or since session start if none is recorded,
                // floored at 0. Example: mark 1,000,000 ms, now 1,300,500 ms gives 300 s, with the
                // fraction truncated.
                int durationSec = (int) Math.max(0, (now - (lastHeartbeatMillis > 0 ? lastHeartbeatMillis : sessionStartMillis)) / 1000);
                // The mark moves before the POST, so a failed request does not make the next
                // heartbeat report the same span again.
                lastHeartbeatMillis = now;

                JSONObject payload = SessionPayloads.buildSessionPayload(clientId, durationSec);
                String url = baseUrl + "/api/v1/anti-addiction/heartbeat";
                // A non-200 reply is only logged, and the reported seconds are not sent again.
                postJson(url, payload.toString());
                SdkUtils.logDebug("ZenvaRioManager: heartbeat sent — " + durationSec + " sec");
            } catch (Exception e) {
                SdkUtils.logDebug("ZenvaRioManager: heartbeat error: " + e.getMessage());
            }
        });
    }

    /**
     * Cancels any running tasks first, so only one set of heartbeat and poll tasks runs.
     */
    private static void startTimers() {
        // timerLock is reentrant for the same thread, so the nested stopTimers call takes it again
        // without blocking.
        synchronized (timerLock) {
            stopTimers();
            ScheduledExecutorService exec = getExecutor();
            // scheduleAtFixedRate rejects a period of zero or less, so the config interval must be
            // positive here.
            long pollInterval = (config != null)
                    ? config.getWarningIntervalMinutes()
                    : STATUS_POLL_INTERVAL_DEF;

            // Heartbeat every 5 minutes
            heartbeatTask = exec.scheduleAtFixedRate(
                    ZenvaRioManager::sendHeartbeat,
                    HEARTBEAT_INTERVAL_SEC, HEARTBEAT_INTERVAL_SEC, TimeUnit.SECONDS);

            // Status poll every N minutes
            statusPollTask = exec.scheduleAtFixedRate(
                    ZenvaRioManager::pollStatus,
                    0, pollInterval, TimeUnit.MINUTES);

            SdkUtils.logDebug("ZenvaRioManager: timers started — heartbeat every "
                    + (HEARTBEAT_INTERVAL_SEC / 60) + " min, status poll immediate then every "
                    + pollInterval + " min");
        }
    }

    private static void stopTimers() {
        synchronized (timerLock) {
            if (heartbeatTask != null) {
                // cancel(false) lets a heartbeat or poll that is already running finish instead of
                // interrupting its HTTP call.
                heartbeatTask.cancel(false);
                heartbeatTask = null;
            }
            if (statusPollTask != null) {
                statusPollTask.cancel(false);
                statusPollTask = null;
            }
        }
    }

    /** Manually trigger a status check from outside. */
    public static void checkStatusNow() {
        // The poll is queued on the same single-thread executor, so it never runs alongside a
        // scheduled one.
        if (!initialized.get() || !sessionActive.get()) return;
        getExecutor().execute(ZenvaRioManager::pollStatus);
    }

    // ── Debug helpers ──────────────────────────────────────────────
    // Cho phép test UI popup ngay mà không cần wait backend trả shouldKick.
    // Chỉ hoạt động khi SDK debug enabled.
    // Khi debug OFF → no-op.

    /** Test embedded kick popup — force emit ZenvaRioStatus.shouldKick=true. */
    public static void debugForceKickPopup() {
        // Both debug helpers publish through publishStatus, which skips change detection and the
        // session check; they do nothing unless SdkUtils.debugEnabled is set.
        if (!SdkUtils.debugEnabled) return;
        String openId = VLPlaySDKManager.userModel.getAccountId();
        ZenvaRioStatus fake = ZenvaRioStatus.create(
                openId == null ? "" : openId,
                "underage",
                180,
                60,
                0,
                0,
                true,
                false,
                false,
                true
        );
        // Also replaces lastStatus, so getLastStatus returns this status until the next poll.
        publishStatus(fake);
        SdkUtils.logDebug("ZenvaRioManager: debugForceKickPopup invoked");
    }

    /** Test embedded warning popup — force emit ZenvaRioStatus.shouldWarn=true. */
    public static void debugForceWarnPopup() {
        // Same flow as debugForceKickPopup with a different set of values.
        if (!SdkUtils.debugEnabled) return;
        String openId = VLPlaySDKManager.userModel.getAccountId();
        ZenvaRioStatus fake = ZenvaRioStatus.create(
                openId == null ? "" : openId,
                "adult",
                90,
                60,
                10,
                -1,
                false,
                false,
                true,
                false
        );
        publishStatus(fake);
        SdkUtils.logDebug("ZenvaRioManager: debugForceWarnPopup invoked");
    }

    /** Get the last fetched status (may be null before first poll). */
    public static ZenvaRioStatus getLastStatus() {
        return lastStatus;
    }

    /**
     * Get the last fetched config (may be null before first fetch).
     */
    public static ZenvaRioConfig getConfig() {
        return config;
    }

    // ── Init ──────────────────────────────────────────────────────

    /**
     * Initialize the anti-addiction module.
     */
    public static void init(Context context) {
        // A null context leaves the module uninitialized, so startSession stays a no-op.
        if (context == null) return;
        // Keeps the application context, which outlives any single activity.
        appContext = context.getApplicationContext();

        // Load cached config first for instant availability
        loadCachedConfig();

        // Fetch fresh config in background
        fetchConfig();

        // Set once fetchConfig has only been queued, so a session can start before the server
        // config arrives; its timers then use the cached config or the 30-minute default.
        initialized.set(true);

        // Register lifecycle callbacks for pause/resume
        registerLifecycleCallbacks();

        SdkUtils.logDebug("ZenvaRioManager: initialized");
    }

    public static boolean isSessionActive() {
        return sessionActive.get();
    }

    public static boolean isWarningShownThisSession() {
        return warningShown;
    }

    /**
     * Package-level hooks into the lifecycle state. Changes to activityCount or inBackground
     * should be made under activityLock to stay consistent with the callbacks.
     */
    static Object getActivityLock() {
        return activityLock;
    }

    static int getActivityCount() {
        return activityCount;
    }

    static AtomicBoolean getSessionActiveFlag() {
        return sessionActive;
    }

    static boolean isInBackground() {
        return inBackground;
    }

    static void setLastHeartbeatMillis(long millis) {
        lastHeartbeatMillis = millis;
    }

    static void setActivityCount(int count) {
        activityCount = count;
    }

    static void setInBackground(boolean background) {
        inBackground = background;
    }

    /**
     * Asynchronous: the heartbeat is queued, not sent, by the time this returns.
     */
    static void sendHeartbeatNow() {
        sendHeartbeat();
    }

    /**
     * Starts new tasks in place of any current ones.
     */
    static void resumeTimers() {
        // Gives an immediate status poll and the full 5-minute delay before the next heartbeat.
        startTimers();
    }

    static void pauseTimers() {
        stopTimers();
    }

    // ── Callback ───────────────────────────────────────────────────

    /**
     * Set the callback for status/config change notifications.
     * Called on main thread.
     */
    public static void setCallback(StatusCallback cb) {
        // Null is accepted; events posted while it is null are dropped.
        callback = cb;
    }

    /**
     * Mark that warning was shown this session to prevent duplicate popups.
     */
    public static void setWarningShownThisSession(boolean shown) {
        warningShown = shown;
    }

    // ── Session lifecycle ───────────────────────────────────────────

    /**
     * Start an anti-addiction session.
     */
    public static void startSession() {
        // Requires init and SdkConfig.zenvaRioEnabled. The compare-and-set ensures repeated or
        // concurrent calls start the timers only once.
        if (!initialized.get() || !SdkConfig.zenvaRioEnabled) return;

        if (!sessionActive.compareAndSet(false, true)) {
            SdkUtils.logDebug("ZenvaRioManager: session already active");
            return;
        }

        // Both marks start equal so the first heartbeat measures from session start.
        sessionStartMillis = System.currentTimeMillis();
        lastHeartbeatMillis = sessionStartMillis;
        // Cleared so a new session can show its warning again.
        warningShown = false;
        // A new session's first poll always counts as changed, so a kick still in force shows again.
        lastStatus = null;

        startTimers();

        SdkUtils.logDebug("ZenvaRioManager: session started");
    }

    /**
     * Stop the anti-addiction session.
     */
    public static void stopSession() {
        // Only the caller that flips the flag from true to false stops the timers and sends the
        // final heartbeat; a second stop returns here.
        if (!sessionActive.compareAndSet(true, false)) return;

        // Timers stop before the final heartbeat is queued; a task already running still completes
        // first on the single executor thread.
        stopTimers();

        // Send final heartbeat with the time since the last heartbeat
        sendHeartbeat();

        SdkUtils.logDebug("ZenvaRioManager: session stopped");
    }

    // ── Config cache ────────────────────────────────────────────────

    private static void cacheConfig(String json) {
        // Writes the same file and key that loadCachedConfig reads; apply() commits in the
        // background.
        if (appContext == null) return;
        try {
            appContext.getSharedPreferences("vlgame_anti_addiction", Context.MODE_PRIVATE)
                    .edit().putString("aa_config_cache", json).apply();
        } catch (Exception e) {
            SdkUtils.logDebug("ZenvaRioManager: cache write error: " + e.getMessage());
        }
    }

    // ── HTTP: Status polling ──────────────────────────────────────

    private static void publishStatus(ZenvaRioStatus status) {
        // Set before posting, so getLastStatus already returns it when the callback runs.
        lastStatus = status;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) {
                callback.onStatusChanged(status);
            }
        });
    }

    /**
     * GET url with optional Bearer token; parse envelope {statusCode, msg, data}
     * and return the {@code data} object. Returns null on HTTP !=200 or statusCode!=0.
     */
    private static JSONObject fetchJson(String url, boolean withAuth)
            throws IOException, JSONException {
        // Each call opens its own connection and disconnects it in the finally block.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Content-Type",
                "application/json; charset=UTF-8");
        conn.setRequestProperty("Accept",
                "application/json");
        conn.setRequestProperty(
                "x-api-key",
                ApiConnection.getApiKey());
        // The API key goes on every request, the bearer token only when withAuth is true and a
        // non-empty token exists; otherwise the request is sent without Authorization.
        if (withAuth) {
            String token = null;
            if (VLPlaySDKManager.userModel != null) {
                token = VLPlaySDKManager.userModel.getAccessToken();
            }
            if (token != null && !token.isEmpty()) {
                conn.setRequestProperty("Authorization",
                        "Bearer " + token);
            }
        }
        // Each timeout is 15 s, so one slow request can hold the executor thread for about 30 s,
        // delaying queued polls and heartbeats.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        try {
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                SdkUtils.logDebug("ZenvaRioManager: 401 — token expired");
                return null;
            }
            if (code != HttpURLConnection.HTTP_OK) {
                SdkUtils.logDebug("ZenvaRioManager: HTTP " + code + " from " + url);
                return null;
            }
            String body = readResponseBody(conn);
            JSONObject response = new JSONObject(body);
            // A missing statusCode reads as -1, so only an explicit 0 counts as success. Example:
            // {"statusCode":0,"msg":"","data":{...}} returns data, {"statusCode":1001} returns
            // null.
            int statusCode = response.optInt("statusCode", -1);
            if (statusCode != 0) {
                SdkUtils.logDebug("ZenvaRioManager: statusCode " + statusCode
                        + ": " + response.optString("msg", ""));
                return null;
            }
            // Can still be null when the envelope has no data object.
            return response.optJSONObject("data");
        } finally {
            conn.disconnect();
        }
    }

    // ── HTTP: Heartbeat ────────────────────────────────────────────

    /**
     * POST JSON với Bearer token; chỉ log khi HTTP != 200.
     */
    private static void postJson(String url, String json) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type",
                "application/json; charset=UTF-8");
        conn.setRequestProperty("Accept",
                "application/json");
        conn.setRequestProperty(
                "x-api-key",
                ApiConnection.getApiKey());
        String token = null;
        if (VLPlaySDKManager.userModel != null) {
            token = VLPlaySDKManager.userModel.getAccessToken();
        }
        if (token != null && !token.isEmpty()) {
            conn.setRequestProperty("Authorization",
                    "Bearer " + token);
        }
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        conn.setDoOutput(true);

        try {
            // The stream is closed before getResponseCode, which then completes the exchange and
            // waits for the reply.
            try (OutputStream os = conn.getOutputStream()) {
                os.write(json.getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            // The response body is never read; only the status code is checked.
            if (code != HttpURLConnection.HTTP_OK) {
                SdkUtils.logDebug("ZenvaRioManager: POST " + url + " returned HTTP " + code);
            }
        } finally {
            conn.disconnect();
        }
    }

    // ── HTTP: Config fetch ──────────────────────────────────────────

    private static void fetchConfig() {
        getExecutor().execute(() -> {
            try {
                // The demo config is applied and announced but never written to the cache.
                if (isDemoMode()) {
                    String raw = DemoResponses.getAgeControlConfig();
                    JSONObject json = new JSONObject(raw);
                    JSONObject data = json.optJSONObject("data");
                    if (data != null) {
                        ZenvaRioConfig parsed = ZenvaRioConfig.fromJson(data);
                        if (parsed != null) {
                            config = parsed;
                            new Handler(Looper.getMainLooper()).post(() -> {
                                if (callback != null) {
                                    callback.onConfigLoaded(parsed);
                                }
                            });
                        }
                    }
                    SdkUtils.logDebug("ZenvaRioManager: demo mode — mock config loaded");
                    return;
                }

                String baseUrl = getBaseUrl();
                String clientId = SdkConfig.clientId;
                // Without a clientId nothing is fetched, and the cached config, if any, stays in
                // use.
                if (clientId == null || clientId.isEmpty()) {
                    SdkUtils.logDebug("ZenvaRioManager: clientId empty, skipping config fetch");
                    return;
                }

                String url = baseUrl + "/api/v1/anti-addiction/config"
                        + "?clientId=" + URLEncoder.encode(clientId, "UTF-8");
                // withAuth is false: the config request carries only the API key, no bearer token.
                JSONObject data = fetchJson(url, /* withAuth */ false);
                // A null data object or an unparsable config falls through without a log line,
                // leaving the cached or previous config in place.
                if (data != null) {
                    ZenvaRioConfig parsed = ZenvaRioConfig.fromJson(data);
                    if (parsed != null) {
                        config = parsed;

                        // Cache the config for the next start
                        cacheConfig(parsed.toJson());

                        // Notify callback on main thread
                        new Handler(Looper.getMainLooper()).post(() -> {
                            if (callback != null) {
                                callback.onConfigLoaded(parsed);
                            }
                        });

                        SdkUtils.logDebug("ZenvaRioManager: config loaded from server");
                        return;
                    }
                }
            } catch (Exception e) {
                SdkUtils.logDebug("ZenvaRioManager: config fetch error: " + e.getMessage());
            }
        });
    }

    private static String getBaseUrl() {
        // Same host as every other API request.
        return ApiConnection.getBaseUrl();
    }

    // ── Thread pool ──────────────────────────────────────────────

    private static synchronized ScheduledExecutorService getExecutor() {
        // Created lazily on first use and recreated if it has been shut down; synchronized so
        // concurrent first calls share one executor.
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newSingleThreadScheduledExecutor();
        }
        return executor;
    }
}
