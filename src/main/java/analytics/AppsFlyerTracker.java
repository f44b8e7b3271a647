package analytics;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.deeplink.DeepLink;
import com.appsflyer.deeplink.DeepLinkListener;
import com.appsflyer.deeplink.DeepLinkResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;

import app.sdk.SdkUtils;
import sdk.vlplay.vn.notification.VLPlayDeepLinkRouter;
import sdk.vlplay.vn.tracking.VLPlaySDKManager;

/**
 * AppsFlyer event tracker.
 *
 * <p>Every event carries a common header (funnel fields, customer user id,
 * per-install device id, session id and a UTC timestamp). Funnel events set
 * {@code is_funnel=true} plus their group / result / fail reason.
 *
 * <h3>Offline buffering</h3>
 * <p>Events fired before {@link #init(Application, String, String)} or while
 * the remote-config kill-switch is OFF are queued in memory (at most 100) and
 * replayed by init and when the kill-switch turns ON after init.
 *
 * <h3>Deep linking</h3>
 * <p>The Unified Deep Link callback, app-open attribution and first-launch
 * conversion data are normalised by {@link VLPlayDeepLinkRouter} and handed to
 * {@link VLPlaySDKManager#handleDeepLink} or
 * {@link VLPlayDeepLinkRouter#routeFromConversion}.
 */
public abstract class AppsFlyerTracker {
    /** Payment funnel events subject to the first-purchase suppression gate. */
    private static final Set PAYMENT_EVENTS = new HashSet<>(Arrays.asList(
            "payment_sdk_init",
            "payment_sdk_callback",
            "sdk_payment_callback_success",
            "sdk_payment_callback_fail",
            "sdk_payment_callback_cancel",
            "sdk_payment_validated",
            "sdk_payment_validated_success",
            "sdk_payment_validated_fail",
            "sdk_payment_completed",
            "payment_result_confirmed"
    ));

    /** UTC ISO-8601 with millis ({@code yyyy-MM-dd'T'HH:mm:ss.SSS'Z'}). ThreadLocal
     *  because SimpleDateFormat is not thread-safe. */
    private static final ThreadLocal DATE_FORMAT = new ThreadLocal() {
        @Override
        protected SimpleDateFormat initialValue() {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            // The 'Z' in the pattern is a literal, so it is only correct because the formatter's
            // zone is UTC.
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            return df;
        }
    };

    private static final String PREF_NAME = "vlgame_appsflyer";
    private static final String PREF_KEY_DEVICE_ID = "af_device_id";

    /** Set once af_first_launch has been sent so it fires at most once per install. */
    private static final String FIRST_LAUNCH_FIRED_KEY = "af_first_launch_fired";

    /** Set once sdk_first_initialized has been sent so it fires at most once per install. */
    private static final String FIRST_INITIALIZED_FIRED_KEY = "af_first_initialized";

    /** Timestamp of the first SDK launch, the anchor for the day-N retention events. */
    private static final String FIRST_LAUNCH_DATE_KEY = "af_first_launch_date";

    /** One-shot retention flags so each day-N event fires at most once on its target calendar day. */
    private static final String RETENTION_D1_FIRED_KEY = "af_retention_d1_fired";
    private static final String RETENTION_D3_FIRED_KEY = "af_retention_d3_fired";
    private static final String RETENTION_D7_FIRED_KEY = "af_retention_d7_fired";
    private static final String RETENTION_D30_FIRED_KEY = "af_retention_d30_fired";

    private static final int[] MILESTONE_LEVELS = {20, 70, 100, 150, 165, 240, 300};

    // ── State ────────────────────────────────────────────────────────────────
    private static volatile boolean initialized = false;
    private static volatile String devKey = "";
    private static volatile Application appContext = null;

    /** Events queued before AppsFlyer was initialised or while the kill-switch
     *  is OFF. FIFO, bounded to 100 entries. Guarded by the list itself. */
    private static final List pendingEvents = new ArrayList<>();

    /** Order ids whose sdk_payment_completed event is currently being sent, so
     *  a repeated call for the same order is skipped until the send finishes. */
    private static final Set inFlightOrderIds = new HashSet();

    /** Current user ID — set via {@link #setCustomerUserId(String)}. Included
     *  in every event as "customer_user_id" and pushed to AppsFlyer when non-empty. */
    private static volatile String customerUserId = "";

    /** Stable per-install UUID persisted in the vlgame_appsflyer preferences. */
    private static volatile String deviceId = "";

    /** Session UUID — regenerated on every init. */
    private static volatile String sessionId = "";

    /** When true, every resolved event name that starts with {@code af_} is
     *  sent with a {@code dev_} prefix. */
    private static volatile boolean devMode = false;

    /** Tracking kill-switch — true by default; set via
     *  {@link #setTrackingEnabled(boolean, Context)}. */
    private static volatile boolean trackingEnabled = true;

    // ── AfEvents gating (CMS-driven event-rename / disable layer) ────────────
    /** Master flag for the layer; when false event names pass through unchanged. */
    private static volatile boolean afEventsEnabled = false;
    /** Internal event name → AppsFlyer-side event name. */
    private static volatile Map eventNameMap = new HashMap();
    /** Internal event names that are dropped outright. */
    private static volatile List disabledEvents = new ArrayList();

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Install the AfEvents layer (master flag + name map + disabled list).
     *
     * <p>When {@code enabled} is false event names pass through unchanged. When
     * true, the resolution in {@link #mapEventName} applies at send time, so a
     * buffered event is governed by the layer in force when it is sent.
     */
    public static void configureAfEvents(boolean enabled, Map map, List disabled) {
        afEventsEnabled = enabled;
        // The map and list are copied, so later changes to the caller's collections do not affect
        // resolution.
        eventNameMap = (map != null) ? new HashMap(map) : new HashMap();
        disabledEvents = (disabled != null) ? new ArrayList(disabled) : new ArrayList();
        SdkUtils.logDebug("AppsFlyer afEvents layer " + (enabled ? "ENABLED" : "disabled")
                + " — map=" + eventNameMap.size() + " disabled=" + disabledEvents.size());
    }

    /**
     * Resolve an internal event name to the name that will be sent to
     * AppsFlyer, or {@code null} when the event must be dropped.
     *
     * <ol>
     *   <li>(afEvents layer only) Disabled → null.</li>
     *   <li>(afEvents layer only) Mapped → mapped name.</li>
     *   <li>(afEvents layer only) Not mapped while the map is non-empty → null;
     *       with an empty map the event keeps its own name.</li>
     *   <li>(always) Dev mode prefixes {@code dev_} to a resolved name that
     *       starts with "af_".</li>
     * </ol>
     */
    private static String mapEventName(String eventName) {
        // A null name resolves to the empty string rather than null, so it is not treated as
        // dropped.
        if (eventName == null) return "";
        String resolved = eventName;
        if (afEventsEnabled) {
            // The disabled list is checked before the map, so an event that is both mapped and
            // disabled is dropped.
            if (disabledEvents.contains(eventName)) return null;   // drop
            String mapped = (String) eventNameMap.get(eventName);
            if (mapped != null && !mapped.isEmpty()) {
                resolved = mapped;
            } else if (!eventNameMap.isEmpty()) {
                // The map is loaded but does not declare this event → drop.
                return null;
            }
        }
        // The dev_ prefix is applied after mapping and tests the resolved name. Example: "x"
        // mapped to "af_x" is sent as "dev_af_x" in dev mode.
        if (devMode && resolved.startsWith("af_")) return "dev_" + resolved;
        return resolved;
    }

    /** Replay buffered events into AppsFlyer. The buffer is snapshotted and
     *  cleared under its lock; sending happens outside the lock.
     *
     * <p>Each event's delivery result is forwarded to its {@link PendingEvent}
     * callback. */
    private static void replayPendingEvents() {
        List snapshot;
        // The buffer is copied and cleared under the lock, and sending happens outside it. Events
        // enqueued during replay stay in the buffer for the next replay.
        synchronized (pendingEvents) {
            snapshot = new ArrayList(pendingEvents);
            pendingEvents.clear();
        }

        Iterator it = snapshot.iterator();
        while (it.hasNext()) {
            PendingEvent pending = (PendingEvent) it.next();

            // Same first-purchase suppression as the direct-dispatch path.
            if (isFirstPurchaseSuppressed(pending.eventName, pending.params)) {
                SdkUtils.logDebug("AppsFlyer event (replay) suppressed — first purchase already reported: "
                        + pending.eventName);
                if (pending.callback != null) pending.callback.onResult(false);
                continue;
            }

            // AfEvents gate: resolved at replay time, so the current CMS layer applies.
            String mapped = mapEventName(pending.eventName);
            if (mapped == null) {
                SdkUtils.logDebug("AppsFlyer event (replay) dropped by afEvents (disabled or not declared on CMS): "
                        + pending.eventName);
                if (pending.callback != null) pending.callback.onResult(false);
                continue;
            }
            AppsFlyerLib.getInstance().logEvent(appContext, mapped, pending.params);
            SdkUtils.logDebug("AppsFlyer event (replayed): " + mapped);
            if (pending.callback != null) pending.callback.onResult(true);
        }
    }

    // ── Retention tracking ───────────────────────────────────────────────────

    /**
     * Stores the launch timestamp on the first call; on later calls fires
     * af_retention_d1 / d3 / d7 / d30 on the exact target calendar day, once
     * each (tracked via per-day one-shot flags set after a successful send).
     */
    public static void trackRetention(Context ctx) {
        if (ctx == null) return;
        final SharedPreferences p = prefs(ctx);
        final long now = System.currentTimeMillis();

        long launchMs = p.getLong(FIRST_LAUNCH_DATE_KEY, 0);
        // 0 marks that no anchor exists yet. The first call only stores the time, so no day-N
        // event can fire on that launch.
        if (launchMs == 0) {
            // First launch — anchor the clock and return; no event.
            p.edit().putLong(FIRST_LAUNCH_DATE_KEY, now).apply();
            return;
        }

        // Events fire only when the calendar-day difference is exactly 1, 3, 7 or 30. If the app
        // is not opened on that day, the corresponding event is never sent.
        long days = daysBetween(launchMs, now);

        if (days == 1 && !p.getBoolean(RETENTION_D1_FIRED_KEY, false)) {
            // The one-shot flag is set whenever trackWithDefaults returns true, which includes
            // being buffered. If the layer drops the event, the flag stays unset and it is retried
            // on a later launch that same day.
            if (trackRetentionD1()) p.edit().putBoolean(RETENTION_D1_FIRED_KEY, true).apply();
        }
        if (days == 3 && !p.getBoolean(RETENTION_D3_FIRED_KEY, false)) {
            if (trackRetentionD3()) p.edit().putBoolean(RETENTION_D3_FIRED_KEY, true).apply();
        }
        if (days == 7 && !p.getBoolean(RETENTION_D7_FIRED_KEY, false)) {
            if (trackRetentionD7()) p.edit().putBoolean(RETENTION_D7_FIRED_KEY, true).apply();
        }
        if (days == 30 && !p.getBoolean(RETENTION_D30_FIRED_KEY, false)) {
            if (trackRetentionD30()) p.edit().putBoolean(RETENTION_D30_FIRED_KEY, true).apply();
        }
    }

    /** Whole-calendar-day difference between two epoch-ms timestamps (rounded, 0 when negative). */
    static long daysBetween(long startMs, long endMs) {
        // Both ends are truncated to local midnight first. A launch at 23:50 and a call at 00:10
        // the next day count as 1 day, even though 20 minutes passed.
        long diff = startOfDay(endMs) - startOfDay(startMs);
        if (diff < 0) return 0;
        // Rounding absorbs local days of 23 or 25 hours around daylight-saving shifts; e.g. 169 h
        // / 24 = 7.04 → 7. A clock moved backwards gives 0.
        return Math.round((double) diff / 86_400_000d);
    }

    /** Truncate an epoch-ms to local-time midnight. */
    private static long startOfDay(long ms) {
        // Calendar.getInstance uses the device's default time zone, so day boundaries follow local
        // time, not UTC.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    public static void trackFirstInitialized(Context ctx) {
        if (ctx == null) {
            SdkUtils.logDebug("AppsFlyer trackSdkFirstInitialized: context is null");
            return;
        }
        SharedPreferences p = prefs(ctx);
        if (!p.getBoolean(FIRST_INITIALIZED_FIRED_KEY, false)) {
            // Same one-shot rule as af_first_launch: the flag is persisted only after a true
            // dispatch result, so a dropped event is retried next time.
            if (trackWithDefaults("sdk_first_initialized", null)) {
                p.edit().putBoolean(FIRST_INITIALIZED_FIRED_KEY, true).apply();
                SdkUtils.logDebug("AppsFlyer: first initialization event fired");
            }
        }
    }

    /**
     * Update the customer user ID sent as "customer_user_id" on every event.
     *
     * <p>If non-empty it is also pushed to AppsFlyer via
     * {@link AppsFlyerLib#setCustomerUserId(String)}. If empty, only the local
     * field is updated.
     */
    public static void setCustomerUserId(String customerUserId) {
        AppsFlyerTracker.customerUserId = (customerUserId != null) ? customerUserId : "";
        // An empty id clears only the local field. The id last pushed to AppsFlyer is left as it
        // was.
        if (!AppsFlyerTracker.customerUserId.isEmpty()) {
            AppsFlyerLib.getInstance().setCustomerUserId(AppsFlyerTracker.customerUserId);
        }
        SdkUtils.logDebug("AppsFlyer customerUserId set: " + AppsFlyerTracker.customerUserId
                + (AppsFlyerTracker.customerUserId.isEmpty() ? " (local only — not pushed to AppsFlyer)" : ""));
    }

    public static void trackRegisterStart() {
        trackRaw("sdk_register_start", "register", "", "", null);
    }

    public static void trackRegisterSubmit() {
        trackRaw("sdk_register_submit", "register", "", "", null);
    }

    public static void trackRegisterSuccess() {
        trackRaw("sdk_register_success", "register", "success", "", new HashMap());
    }

    public static void trackRegisterFail(String failReason) {
        trackRaw("sdk_register_fail", "register", "fail", failReason != null ? failReason : "", null);
    }

    public static void trackLoginStart() {
        trackRaw("sdk_login_start", "login", "", "", null);
    }

    public static void trackLoginInputAccount() {
        trackRaw("sdk_login_input_account", "login", "", "", null);
    }

    public static void trackLoginSubmit() {
        trackRaw("sdk_login_submit", "login", "", "", null);
    }

    public static void trackLoginSuccess(String loginType) {
        Map params = new HashMap();
        params.put("login_type", loginType != null ? loginType : "");
        trackRaw("sdk_login_success", "login", "success", "", params);
    }

    public static void trackLoginCompleted(String loginType) {
        Map params = new HashMap();
        params.put("login_type", loginType != null ? loginType : "");
        trackRaw("sdk_login_completed", "login", "success", "", params);
    }

    public static void trackLoginSuccessFinal(String loginType, boolean isNewAccount) {
        Map params = new HashMap();
        params.put("login_type", loginType != null ? loginType : "");
        params.put("is_new_user", isNewAccount);
        trackRaw("sdk_login_success_final", "login", "success", "", params);
    }

    public static void trackLoginFail(String failReason) {
        trackRaw("sdk_login_fail", "login", "fail", failReason != null ? failReason : "", null);
    }

    public static void trackLogoutClick() {
        trackRaw("sdk_logout_click", "logout", "", "", null);
    }

    public static void trackLogoutSuccess() {
        trackRaw("sdk_logout_success", "logout", "success", "", null);
    }

    // ── bind_phone ───────────────────────────────────────────────────────────

    public static void trackInputPhone() {
        trackRaw("sdk_input_phone", "bind_phone", "", "", null);
    }

    public static void trackRequestSmsCodeSuccess() {
        trackRaw("sdk_request_sms_code_success", "bind_phone", "success", "", null);
    }

    public static void trackRequestSmsCodeFail(String failReason) {
        trackRaw("sdk_request_sms_code_fail", "bind_phone", "fail", failReason != null ? failReason : "", null);
    }

    public static void trackBindCheckRequired() {
        trackRaw("sdk_bind_check_required", "bind_phone", "", "", null);
    }

    public static void trackBindCheckSubmit() {
        trackRaw("sdk_bind_check_submit", "bind_phone", "", "", null);
    }

    public static void trackBindSuccess() {
        trackRaw("sdk_bind_success", "bind_phone", "success", "", null);
    }

    public static void trackBindFail(String failReason) {
        trackRaw("sdk_bind_fail", "bind_phone", "fail", failReason != null ? failReason : "", null);
    }

    public static void trackSkipBind() {
        trackRaw("sdk_skip_bind", "bind_phone", "", "", null);
    }

    // ── auto_login ───────────────────────────────────────────────────────────

    public static void trackAutoLoginStart(String loginType) {
        Map params = new HashMap();
        params.put("auth_type", loginType != null ? loginType : "");
        trackRaw("sdk_auto_login_start", "auto_login", "", "", params);
    }

    public static void trackAutoLoginSuccess(String loginType) {
        Map params = new HashMap();
        params.put("auth_type", loginType != null ? loginType : "");
        trackRaw("sdk_auto_login_success", "auto_login", "success", "", params);
    }

    public static void trackAutoLoginFail(String loginType, String failReason) {
        Map params = new HashMap();
        params.put("auth_type", loginType != null ? loginType : "");
        trackRaw("sdk_auto_login_fail", "auto_login", "fail", failReason != null ? failReason : "", params);
    }

    // ── delete_account ───────────────────────────────────────────────────────

    public static void trackDeleteAccountEntryClick() {
        trackRaw("sdk_delete_account_entry_click", "delete_account", "", "", null);
    }

    public static void trackDeleteAccountConfirm() {
        trackRaw("sdk_delete_account_confirm", "delete_account", "", "", null);
    }

    public static void trackDeleteAccountSuccess() {
        trackRaw("sdk_delete_account_success", "delete_account", "success", "", null);
    }

    public static void trackDeleteAccountCancel() {
        // A user cancel is reported as result "fail" with reason "user_canceled".
        trackRaw("sdk_delete_account_cancel", "delete_account", "fail", "user_canceled", null);
    }

    public static void trackDeleteAccountFail(String failReason) {
        trackRaw("sdk_delete_account_fail", "delete_account", "fail", failReason != null ? failReason : "", null);
    }

    public static void trackEnterGameplay() {
        trackPlain("af_enter_gameplay", null);
    }

    /** {@code af_choose_server} with the chosen server id. */
    public static void trackChooseServer(String serverId) {
        Map params = new HashMap();
        params.put("server_id", serverId != null ? serverId : "");
        trackPlain("af_choose_server", params);
    }

    public static void trackShowStartGame() {
        trackPlain("af_show_start_game", null);
    }

    public static void trackRequestSmsCode(String phoneMasked) {
        Map params = new HashMap();
        // The value passes through maskPhone before sending, so only its last 4 characters and,
        // for "+" numbers, the first 3 survive.
        params.put("phone_masked", maskPhone(phoneMasked));
        trackRaw("sdk_request_sms_code", "bind_phone", "", "", params);
    }

    public static void trackAfFirstLaunch(Context ctx) {
        if (ctx == null) {
            SdkUtils.logDebug("AppsFlyer trackAfFirstLaunch: context is null");
            return;
        }
        SharedPreferences p = prefs(ctx);
        if (!p.getBoolean(FIRST_LAUNCH_FIRED_KEY, false)) {
            // The fired flag is set when the event is sent or buffered. A drop by the afEvents
            // layer leaves it unset, so the event is attempted again on the next init.
            if (trackWithDefaults("af_first_launch", null)) {
                p.edit().putBoolean(FIRST_LAUNCH_FIRED_KEY, true).apply();
                SdkUtils.logDebug("AppsFlyer: af_first_launch event fired");
            }
        }
    }

    public static void trackProductSelected(String productId, double price) {
        Map params = new HashMap();
        params.put("product_id", productId != null ? productId : "");
        params.put("price", price);
        trackRaw("product_selected", "pay", "", "", params);
    }

    public static void trackPurchaseInitiated(String productId) {
        Map params = new HashMap();
        params.put("product_id", productId != null ? productId : "");
        trackRaw("purchase_initiated", "pay", "", "", params);
    }

    public static void trackRegisterInputAccount() {
        trackRaw("sdk_register_input_account", "register", "", "", null);
    }

    /**
     * {@code sdk_payment_completed}, at most once per order id: skipped when the
     * order was already reported or is currently being sent. On a successful
     * send the order is remembered and marked as the first purchase.
     */
    public static void trackPurchaseCompleted(
            String productId, String transactionId, double amount, String currency) {
        if (transactionId == null) transactionId = "";
        // Check order: persisted ids first, then the in-memory in-flight set. An empty id passes
        // both checks, so orders without an id are never deduplicated.
        if (isOrderReported(transactionId)) {
            SdkUtils.logDebug("AppsFlyer sdk_payment_completed skipped — order already reported: " + transactionId);
            return;
        }
        if (!markInFlight(transactionId)) {
            SdkUtils.logDebug("AppsFlyer sdk_payment_completed skipped — order already in flight: " + transactionId);
            return;
        }
        Map params = new HashMap();
        params.put("product_id", productId != null ? productId : "");
        params.put("af_order_id", transactionId);
        params.put("af_revenue", amount);
        params.put("af_currency", currency != null ? currency : "");
        final String reportedOrderId = transactionId;
        // sdk_payment_completed is itself in PAYMENT_EVENTS. Once a first purchase is recorded,
        // the gate in trackFunnelEvent rejects every later call, and this callback only clears the
        // in-flight mark.
        trackFunnelEvent("sdk_payment_completed", "pay", "success", "", params, new ResultCallback() {
            @Override
            public void onResult(boolean sent) {
                // The order is recorded as reported, and as the first purchase, only when the send
                // succeeds or the event is replayed successfully. A buffered event keeps its order
                // id in flight until replay, so repeat calls are skipped until then.
                if (sent) {
                    saveReportedOrderId(reportedOrderId);
                    markFirstPurchaseReported(reportedOrderId);
                }
                removeInFlightOrder(reportedOrderId);
            }
        });
    }

    public static void trackPaymentInit(String productId, double amount) {
        Map params = new HashMap();
        params.put("product_id", productId != null ? productId : "");
        params.put("amount", amount);
        trackRaw("payment_sdk_init", "pay", "", "", params);
    }

    public static void trackRegisterCompleted() {
        trackRaw("sdk_register_completed", "register", "success", "", new HashMap());
    }

    public static void trackExtractStarted() {
        trackPlain("af_extract_started", null);
    }

    public static void trackExtractFinished() {
        trackPlain("af_extract_finished", null);
    }

    public static void trackBindCompleted() {
        trackRaw("sdk_bind_completed", "bind_phone", "success", "", null);
    }

    public static void trackPaymentConfirmed(String transactionId) {
        Map params = new HashMap();
        params.put("af_order_id", transactionId != null ? transactionId : "");
        trackRaw("payment_result_confirmed", "pay", "success", "", params);
    }

    public static void trackPaymentValidated(String productId, String transactionId) {
        Map params = new HashMap();
        params.put("product_id", productId != null ? productId : "");
        params.put("af_order_id", transactionId != null ? transactionId : "");
        trackRaw("sdk_payment_validated", "pay", "", "", params);
    }

    public static void trackPaymentValidatedSuccess(
            String productId, String orderId, double amount, String currency, boolean deliveryPending) {
        Map params = new HashMap();
        params.put("product_id", productId != null ? productId : "");
        params.put("delivery_pending", deliveryPending);
        params.put("af_order_id", orderId != null ? orderId : "");
        params.put("amount", amount);
        params.put("currency", currency != null ? currency : "");
        trackRaw("sdk_payment_validated_success", "pay", "success", "", params);
    }

    public static void trackPaymentValidatedFail(String productId, String orderId, String failReason) {
        Map params = new HashMap();
        params.put("product_id", productId != null ? productId : "");
        params.put("af_order_id", orderId != null ? orderId : "");
        trackRaw("sdk_payment_validated_fail", "pay", "fail", failReason != null ? failReason : "", params);
    }

    public static void trackPaymentCallbackSuccess(
            String productId, double amount, String currency, String orderId) {
        Map params = new HashMap();
        params.put("product_id", productId != null ? productId : "");
        params.put("af_order_id", orderId != null ? orderId : "");
        params.put("amount", amount);
        params.put("currency", currency != null ? currency : "");
        trackRaw("sdk_payment_callback_success", "pay", "success", "", params);
    }

    public static void trackPaymentCallbackFail(String productId, String failReason) {
        Map params = new HashMap();
        params.put("product_id", productId != null ? productId : "");
        trackRaw("sdk_payment_callback_fail", "pay", "fail", failReason != null ? failReason : "", params);
    }

    public static void trackPaymentCallbackCancel(String productId) {
        Map params = new HashMap();
        params.put("product_id", productId != null ? productId : "");
        // As with account deletion, a cancelled payment is reported as "fail" with reason
        // "user_canceled".
        trackRaw("sdk_payment_callback_cancel", "pay", "fail", "user_canceled", params);
    }

    /**
     * Fire a plain (non-funnel) event by name. The default header is built by
     * {@link #trackWithDefaults}; {@code params} override header values on key
     * collision.
     */
    public static void trackEvent(String eventName, Map params) {
        trackPlain(eventName, params);
    }

    /** Internal: build the 8-field header and merge {@code extraParams} into it.
     *  Caller-supplied params override base values when keys collide. */
    private static boolean trackWithDefaults(String eventName, Map extraParams) {
        // Returns true when the event was sent or buffered, and false when it was dropped by the
        // afEvents layer or because the queue was full.
        Map params = buildBaseParams();
        // Caller params are merged last and override header keys, including customer_user_id,
        // session_id and timestamp.
        if (extraParams != null) params.putAll(extraParams);
        return dispatch(eventName, params);
    }

    private static Map buildBaseParams() {
        Map params = new HashMap();
        params.put("is_funnel", Boolean.FALSE);
        params.put("funnel_group", "");
        params.put("event_result", "success");
        params.put("fail_reason", "");
        params.put("customer_user_id", customerUserId);
        params.put("sdk_device_id", deviceId);
        params.put("session_id", sessionId);
        // The timestamp is taken when the event is built, not when it is sent, so replayed events
        // keep their original time.
        params.put("timestamp", formatTimestamp());
        return params;
    }

    private static String formatTimestamp() {
        return ((SimpleDateFormat) DATE_FORMAT.get()).format(new Date());
    }

    // ── Lifecycle ────────────────────────────────────────────────────────────

    public static void init(
            Application app,
            String afDevKey,
            String appId) {

        if (app == null || afDevKey == null || afDevKey.isEmpty()) {
            SdkUtils.logDebug("AppsFlyer init skipped: missing app or dev key");
            return;
        }

        if (appId != null && !appId.isEmpty()) {
            String actualApplicationId = app.getPackageName();
            // A mismatch is only logged; init carries on with the package name the app really has.
            if (!appId.equals(actualApplicationId)) {
                SdkUtils.logDebug("AppsFlyer appId mismatch: configured=" + appId
                        + " vs applicationId=" + actualApplicationId
                        + " — verify CMS Android App ID matches Play Console");
            }
        }

        devKey = afDevKey;

        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map data) {
                SdkUtils.logDebug("AppsFlyer conversion data: " + data);
                AttributionHelper.recordAppsFlyerAttribution(
                        app,
                        AttributionHelper.getNonOrganicParams(data),
                        true);
                // The verdict is flushed on both success and failure, so it never waits on
                // conversion data that did not arrive.
                AttributionHelper.markVerdictAndFlush(app);

                // Route the conversion deep link only on the first launch.
                if (data != null && isTruthy(data.get("is_first_launch"))) {
                    handleDeepLinkUrl(null, stringifyValues(data), true, "conversion data", true);
                }
            }

            @Override
            public void onConversionDataFail(String error) {
                SdkUtils.logDebug("AppsFlyer conversion failed: " + error);
                AttributionHelper.markVerdictAndFlush(app);
            }

            @Override
            public void onAppOpenAttribution(Map data) {
                SdkUtils.logDebug("AppsFlyer attribution: " + data);
                handleDeepLinkUrl(null, data, false, "app-open attribution", false);
            }

            @Override
            public void onAttributionFailure(String error) {
                SdkUtils.logDebug("AppsFlyer attribution failed: " + error);
            }
        };

        // appContext is assigned before the id loads and before any event path runs.
        // isFirstPurchaseSuppressed, isOrderReported and the first-purchase markers all do nothing
        // while it is null.
        appContext = app;
        loadDeviceId(app);
        generateSessionId();

        // Subscribe to Unified Deep Link before start(); a failure here must not block init.
        try {
            AppsFlyerLib.getInstance().subscribeForDeepLink(new DeepLinkListener() {
                @Override
                public void onDeepLinking(DeepLinkResult result) {
                    onDeepLinkResult(result);
                }
            });
        } catch (Throwable t) {
            SdkUtils.logDebug("AppsFlyer subscribeForDeepLink failed: " + t.getMessage());
        }

        AppsFlyerLib.getInstance().init(devKey, conversionListener, app);
        // A user id set before init is held only in the field until now, and is pushed here once
        // the SDK exists.
        if (!customerUserId.isEmpty()) {
            AppsFlyerLib.getInstance().setCustomerUserId(customerUserId);
        }
        // The kill-switch state is applied before start(), so an install whose tracking is off
        // never starts in the sending state.
        AppsFlyerLib.getInstance().stop(!trackingEnabled, app);
        AppsFlyerLib.getInstance().start(app);
        // Only the first 4 characters of the dev key appear in the log.
        SdkUtils.logDebug("AppsFlyer initialized with devKey="
                + ( devKey.substring(0, Math.min(4, devKey.length()))
                + "… appId=" + (appId != null ? appId : app.getPackageName())));
        // Replay runs before initialized is set. Events fired during this window still see
        // initialized false and go into the buffer, so a second replay after the flag flips sends
        // them; the launch events below then dispatch directly unless the kill-switch is off.
        replayPendingEvents();
        synchronized (pendingEvents) {
            initialized = true;
        }
        replayPendingEvents();
        trackAppLaunch();
        trackAfFirstLaunch(app);
        trackRetention(app);
    }

    private static void loadDeviceId(Context ctx) {
        SharedPreferences p = prefs(ctx);
        String saved = p.getString(PREF_KEY_DEVICE_ID, "");
        // The id is created once and persisted, so it survives restarts but not clearing app data.
        if (saved.isEmpty()) {
            saved = UUID.randomUUID().toString();
            p.edit().putString(PREF_KEY_DEVICE_ID, saved).apply();
            SdkUtils.logDebug("AppsFlyer generated new device ID: " + saved);
        } else {
            SdkUtils.logDebug("AppsFlyer loaded device ID: " + saved);
        }
        deviceId = saved;
    }

    private static void generateSessionId() {
        // Each init produces a new session id, and every event sent after it carries that id.
        sessionId = UUID.randomUUID().toString();
        SdkUtils.logDebug("AppsFlyer session ID: " + sessionId);
    }

    /** AppsFlyer's own UID (trimmed), or "" when unavailable. */
    public static String getAppsFlyerUid(Context context) {
        try {
            // Any Throwable from the SDK, including one thrown before init, is turned into "".
            String uid = AppsFlyerLib.getInstance().getAppsFlyerUID(context);
            if (uid == null) {
                return "";
            }
            return uid.trim();
        } catch (Throwable t) {
            SdkUtils.logDebug("AppsFlyer id unavailable: " + t.getMessage());
            return "";
        }
    }

    /** Whether a boolean-ish payload value is "true". Accepts a real {@link Boolean}
     *  or the string {@code "true"} (case-insensitive, trimmed). Every other input
     *  returns false. */
    private static boolean isTruthy(Object value) {
        // The Boolean check comes first. Every other non-null value is compared as trimmed text,
        // so "TRUE " counts as true and 1 counts as false.
        if (value instanceof Boolean) return (Boolean) value;
        if (value == null) return false;
        return "true".equalsIgnoreCase(String.valueOf(value).trim());
    }

    private static void handleDeepLinkUrl(String url, Map deepLinkMap, boolean isDeferred, String source, boolean isInstallConversion) {
        try {
            url = VLPlayDeepLinkRouter.urlFromAppsFlyerValue(url, deepLinkMap, isDeferred);
        } catch (Throwable t) {
            SdkUtils.logDebug("AppsFlyer deep-link normalise failed: " + t.getMessage());
            return;
        }

        if (url == null) {
            SdkUtils.logDebug("AppsFlyer " + source + " carries no vlplay route");
            return;
        }

        // Click attribution is recorded only for non-deferred, non-conversion links.
        if (!isDeferred && !isInstallConversion) {
            AttributionHelper.recordClickAttribution(appContext, AttributionHelper.getUtmParams(deepLinkMap));
        }

        SdkUtils.logDebug("AppsFlyer " + source + " -> " + url);

        // Install conversions go through the router's conversion path; all other sources go
        // directly to the SDK manager.
        if (isInstallConversion) {
            VLPlayDeepLinkRouter.routeFromConversion(url);
        } else {
            VLPlaySDKManager.handleDeepLink(url);
        }
    }

    /** Handle a UDL result: report not-found / error to the router, otherwise
     *  collect the click payload and route the deep-link value. */
    private static void onDeepLinkResult(DeepLinkResult result) {
        if (result == null) return;
        DeepLinkResult.Status status = result.getStatus();
        if (status == DeepLinkResult.Status.NOT_FOUND) {
            SdkUtils.logDebug("AppsFlyer deep-link: none for this launch");
            VLPlayDeepLinkRouter.noteUdlNotFound();
            return;
        }
        if (status == DeepLinkResult.Status.ERROR) {
            SdkUtils.logDebug("AppsFlyer deep-link resolution failed: " + result.getError());
            // ERROR is reported to the router the same way as not-found.
            VLPlayDeepLinkRouter.noteUdlNotFound();
            return;
        }
        DeepLink deepLink = result.getDeepLink();
        if (deepLink == null) return;

        Map deepLinkMap = new HashMap();
        try {
            JSONObject json = deepLink.getClickEvent();
            if (json != null) {
                Iterator keys = json.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    Object value = json.opt(key);
                    // JSONObject.NULL entries are skipped alongside Java nulls, so a JSON null
                    // never becomes the string "null".
                    if (value != null && value != JSONObject.NULL) {
                        deepLinkMap.put(key, String.valueOf(value));
                    }
                }
            }
        } catch (Throwable t) {
            SdkUtils.logDebug("AppsFlyer deep-link click payload unreadable: " + t.getMessage());
        }

        Boolean deferred = null;
        try { deferred = deepLink.isDeferred(); } catch (Throwable ignored) {}
        // A missing or failing deferred flag counts as not deferred.
        boolean isDeferred = Boolean.TRUE.equals(deferred);

        String deepLinkValue = null;
        try { deepLinkValue = deepLink.getDeepLinkValue(); } catch (Throwable ignored) {}

        // Found is reported before routing, even when the deep-link value later yields no route.
        VLPlayDeepLinkRouter.noteUdlFound();

        handleDeepLinkUrl(deepLinkValue, deepLinkMap, isDeferred,
                "UDL (deferred=" + isDeferred + ")", false);
    }

    private static boolean trackRawNoCallback(String eventName, String funnelGroup,
                                              String eventResult, String failReason,
                                              Map extraParams) {
        return trackFunnelEvent(eventName, funnelGroup, eventResult, failReason, extraParams, null);
    }

    /** Internal: funnel event — the base header with the funnel fields set, then
     *  {@code extraParams} merged on top (per-event fields win on key collision).
     *  {@code callback}, when non-null, receives the delivery result. */
    private static boolean trackFunnelEvent(String eventName, String funnelGroup,
                                            String eventResult, String failReason,
                                            Map extraParams, ResultCallback callback) {
        // First-purchase gate for payment events.
        if (isFirstPurchaseSuppressed(eventName, extraParams)) {
            SdkUtils.logDebug("AppsFlyer " + eventName + " suppressed — first purchase already reported for this install");
            if (callback != null) callback.onResult(false);
            return false;
        }

        Map params = buildBaseParams();
        // The funnel fields overwrite the plain-event defaults; extraParams are merged after them
        // and win on any collision.
        params.put("is_funnel", Boolean.TRUE);
        params.put("funnel_group", funnelGroup != null ? funnelGroup : "");
        params.put("event_result", eventResult != null ? eventResult : "");
        params.put("fail_reason", failReason != null ? failReason : "");

        if (extraParams != null) params.putAll(extraParams);

        return dispatchEvent(eventName, params, callback);
    }

    /** Plain (non-funnel) event: the default header plus {@code extraParams}. */
    public static void trackPlain(String eventName, Map extraParams) {
        trackWithDefaults(eventName, extraParams);
    }

    public static void trackRaw(String eventName, String funnelGroup,
                                String eventResult, String failReason, Map extraParams) {
        trackRawNoCallback(eventName, funnelGroup, eventResult, failReason, extraParams);
    }

    private interface ResultCallback {
        void onResult(boolean success);
    }

    public static void trackThirdLoginClicked(String loginType) {
        Map params = new HashMap();
        params.put("login_type", loginType != null ? loginType : "");
        trackRaw("sdk_third_login_clicked", "third_login", "", "", params);
    }

    public static void trackThirdLoginInvoked(String loginType) {
        Map params = new HashMap();
        params.put("login_type", loginType != null ? loginType : "");
        trackRaw("sdk_third_login_invoked", "third_login", "", "", params);
    }

    private static void markFirstPurchaseReported(String orderId) {
        if (appContext == null) return;
        prefs(appContext).edit()
                .putBoolean("af_first_purchase_reported", true)
                .putString("af_first_purchase_order_id", orderId != null ? orderId : "")
                .apply();
    }

    public static void trackThirdLoginCallbackSuccess(String loginType) {
        Map params = new HashMap();
        params.put("login_type", loginType != null ? loginType : "");
        trackRaw("sdk_third_login_callback_success", "third_login", "success", "", params);
    }

    private static boolean isOrderReported(String orderId) {
        if (orderId == null || orderId.isEmpty() || appContext == null) return false;
        return prefs(appContext).getStringSet("af_reported_order_ids", new HashSet()).contains(orderId);
    }

    public static void trackThirdLoginCompleted(String loginType) {
        Map params = new HashMap();
        params.put("login_type", loginType != null ? loginType : "");
        trackRaw("sdk_third_login_completed", "third_login", "success", "", params);
    }

    private static void saveReportedOrderId(String orderId) {
        if (orderId == null || orderId.isEmpty() || appContext == null) return;
        SharedPreferences p = prefs(appContext);
        // The set returned by getStringSet must not be modified in place, so it is copied before
        // adding.
        Set ids = new HashSet(p.getStringSet("af_reported_order_ids", new HashSet()));
        // At 200 stored ids the set is emptied before the new id is added. Any order reported
        // before that reset passes isOrderReported again.
        if (ids.size() >= 200) ids.clear(); // prevent unbounded growth
        ids.add(orderId);
        p.edit().putStringSet("af_reported_order_ids", ids).apply();
    }

    private static boolean isFirstPurchaseSuppressed(String eventName, Map extraParams) {
        if (!PAYMENT_EVENTS.contains(eventName)) return false;
        // Before init nothing is suppressed here, because the event will be buffered. The gate
        // runs again at replay, when prefs can be read.
        if (appContext == null) return false; // init not complete yet — don't suppress, dispatchEvent will buffer
        final SharedPreferences p = prefs(appContext);
        final Object rawOrderId = extraParams != null ? extraParams.get("af_order_id") : null;
        return shouldSuppressPurchase(
                eventName,
                p.getBoolean("af_first_purchase_reported", false),
                p.getString("af_first_purchase_order_id", ""),
                rawOrderId != null ? rawOrderId.toString() : "");
    }

    public static void trackThirdLoginCallbackFail(String loginType, String failReason) {
        Map params = new HashMap();
        params.put("login_type", loginType != null ? loginType : "");
        trackRaw("sdk_third_login_callback_fail", "third_login", "fail", failReason != null ? failReason : "", params);
    }

    private static boolean dispatch(String eventName, Map params) {
        return dispatchEvent(eventName, params, null);
    }

    /** Single chokepoint before AppsFlyer: buffers the event while not
     *  initialised or while the kill-switch is OFF, otherwise resolves the name
     *  through the AfEvents layer and sends it. */
    private static boolean dispatchEvent(String eventName, Map params, ResultCallback callback) {
        // The buffer decision is made under the buffer's lock, which init also
        // takes when it marks the tracker initialised.
        boolean mustBuffer;
        boolean buffered = false;
        synchronized (pendingEvents) {
            // The buffer decision and the enqueue happen under the same lock that init takes to
            // set initialized, so an event either lands in the buffer or is decided after
            // initialized is true.
            mustBuffer = !initialized || !trackingEnabled;
            if (mustBuffer && pendingEvents.size() < 100) {
                pendingEvents.add(new PendingEvent(eventName, params, callback));
                buffered = true;
                SdkUtils.logDebug("AppsFlyer queuing event (init=" + initialized
                        + ", tracking=" + trackingEnabled + "): " + eventName);
            }
        }
        if (mustBuffer) {
            if (buffered) {
                // A buffered event reports true even though nothing has reached AppsFlyer yet. Its
                // callback runs later, from replayPendingEvents, with the real delivery result.
                return true;
            }
            SdkUtils.logDebug("AppsFlyer pending queue full, dropping event: " + eventName);
            // The queue holds at most 100 entries. The 101st event while uninitialised or switched
            // off is lost, and its callback gets false right away.
            if (callback != null) callback.onResult(false);
            return false;
        }

        // AfEvents gate: mapping, disabled-drop and dev-mode rename apply at send time.
        final String sendEventName = mapEventName(eventName);
        if (sendEventName == null) {
            SdkUtils.logDebug("AppsFlyer event dropped by afEvents (disabled or not declared on CMS): " + eventName);
            if (callback != null) callback.onResult(false);
            return false;
        }

        AppsFlyerLib.getInstance().logEvent(appContext, sendEventName, params);
        SdkUtils.logDebug("AppsFlyer event: " + sendEventName + " | params: "
                + (params != null ? params.toString() : "null"));
        if (callback != null) callback.onResult(true);
        return true;
    }

    private static boolean markInFlight(String orderId) {
        // An empty id skips the in-flight set entirely, so concurrent calls without an id are all
        // sent.
        if (orderId == null || orderId.isEmpty()) return true; // no orderId → can't deduplicate, proceed
        synchronized (inFlightOrderIds) {
            // add returns false when the id is already present. That false is the signal that
            // another send for this order is still running.
            return inFlightOrderIds.add(orderId);
        }
    }

    private static void removeInFlightOrder(String orderId) {
        if (orderId == null || orderId.isEmpty()) return;
        synchronized (inFlightOrderIds) {
            inFlightOrderIds.remove(orderId);
        }
    }

    private static Map stringifyValues(Map in) {
        Map out = new HashMap();
        Iterator it = in.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            Object v = e.getValue();
            // Null values are left out, and keys are cast to String.
            if (v != null) out.put((String) e.getKey(), String.valueOf(v));
        }
        return out;
    }

    /** Mask a phone number, keeping the last 4 characters and, for numbers
     *  starting with "+" of at least 7 characters, the first 3; everything in
     *  between becomes "x" ("0901234567" → "xxxxxx4567", "+84901234567" →
     *  "+84xxxxx4567"). Returns "" for null or inputs shorter than 4 chars. */
    static String maskPhone(String raw) {
        // An input of exactly 4 characters comes back unchanged, because all of it is the kept
        // tail.
        if (raw == null || raw.length() < 4) return "";
        int tail = 4;
        int prefix = 0;
        // The 3-character prefix is kept only for "+" numbers of at least 7 characters. Example:
        // "+123456" keeps 3 + 4 characters and masks nothing.
        if (raw.startsWith("+") && raw.length() >= 7) {
            prefix = 3;
        }
        // The argument here is only the initial capacity; the prefix characters are appended by
        // the loop below.
        StringBuilder sb = new StringBuilder(prefix);
        for (int i = 0; i < prefix; i++) sb.append(raw.charAt(i));
        int maskedLen = raw.length() - tail;
        for (int i = prefix; i < maskedLen; i++) sb.append('x');
        sb.append(raw.substring(raw.length() - tail));
        return sb.toString();
    }

    // ── Tracking enable / disable (kill-switch) ──────────────────────────────

    /**
     * Master enable/disable. On an OFF→ON transition after init, buffered
     * events are replayed. When {@code ctx} is non-null the AppsFlyer SDK is
     * stopped or resumed to match.
     */
    public static void setTrackingEnabled(boolean enabled, Context ctx) {
        boolean wasEnabled = trackingEnabled;
        trackingEnabled = enabled;
        if (wasEnabled != enabled) {
            SdkUtils.logDebug("AppsFlyer tracking " + (enabled ? "ENABLED" : "DISABLED (remote config)"));
        }
        // With a null ctx only the local flag changes and the AppsFlyer SDK keeps its current stop
        // state. The SDK is resumed before the replay below, so the replayed events reach it.
        if (ctx != null) {
            AppsFlyerLib.getInstance().stop(!enabled, ctx);
        }
        // Replay happens here only after init; before init, init performs the replay itself.
        // Turning tracking off does not flush anything, it only makes new events buffer.
        if (enabled && !wasEnabled && initialized) {
            replayPendingEvents();
            SdkUtils.logDebug("AppsFlyer kill-switch flipped OFF→ON — replayed pending events");
        }
    }

    /** Whether a payment event is suppressed because the first purchase was
     *  already reported. The confirmation event for the very order that was
     *  reported still goes through. */
    static boolean shouldSuppressPurchase(String eventName, boolean firstPurchaseReported,
                                          String reportedOrderId, String orderId) {
        if (!PAYMENT_EVENTS.contains(eventName)) {
            return false;
        }
        if (!firstPurchaseReported) {
            return false;
        }
        // Once a first purchase is recorded, every payment event is suppressed. The only exception
        // is payment_result_confirmed carrying the same non-empty order id. Example: reported id
        // "A1", confirm for "A1" → sent; confirm for "B2" or with no id → suppressed.
        return !"payment_result_confirmed".equals(eventName) || reportedOrderId == null
                || reportedOrderId.isEmpty() || !reportedOrderId.equals(orderId);
    }

    /** A single buffered event. {@code callback} is non-null only for events
     *  whose caller needs the delivery result. */
    private static class PendingEvent {
        final String eventName;
        final Map params;
        final ResultCallback callback;

        PendingEvent(String eventName, Map params, ResultCallback callback) {
            this.eventName = eventName;
            // The params are copied on enqueue, so changes the caller makes afterwards do not
            // reach the replayed event.
            this.params = params != null ? new HashMap(params) : new HashMap();
            this.callback = callback;
        }
    }

    private static boolean trackRetentionD1() {
        return trackWithDefaults("af_retention_d1", null);
    }

    private static boolean trackRetentionD3() {
        return trackWithDefaults("af_retention_d3", null);
    }

    private static boolean trackRetentionD7() {
        return trackWithDefaults("af_retention_d7", null);
    }

    public static void trackCharacterCreationStarted() {
        trackPlain("af_character_creation_started", null);
    }

    private static boolean trackRetentionD30() {
        return trackWithDefaults("af_retention_d30", null);
    }

    public static void trackCharacterCreationFinished() {
        trackPlain("af_character_creation_finished", null);
    }

    public static void trackLoginSceneSuccess() {
        Map params = new HashMap();
        params.put("auth_path", "native");
        trackPlain("show_login_scene_success", params);
    }

    public static void trackTutorialCompleted() {
        trackPlain("af_tutorial_completed", null);
    }

    /** af_level_achievement, plus af_level_achieved_at_N when the level is a milestone. */
    public static void trackLevelAchievement(int level) {
        Map params = new HashMap();
        params.put("af_level", level);
        trackPlain("af_level_achievement", params);
        for (int milestone : MILESTONE_LEVELS) {
            // Only an exact match fires the milestone event, so a jump from level 69 to 71 skips
            // af_level_achieved_at_70.
            if (level == milestone) {
                trackLevelAchievedAt(milestone);
                break;
            }
        }
    }

    private static void trackLevelAchievedAt(int level) {
        // The event name embeds the level, e.g. level 165 → "af_level_achieved_at_165".
        trackPlain("af_level_achieved_at_" + level, null);
    }

    public static void trackAppLaunch() {
        trackPlain("app_launch", null);
    }

    public static void trackResourceStarted() {
        trackPlain("af_resource_started", null);
    }

    public static void trackResourceFinished() {
        trackPlain("af_resource_finished", null);
    }

    public static void trackSdkInitialized() {
        trackPlain("sdk_initialized", null);
    }

    public static void trackSdkStartInitialization() {
        trackPlain("sdk_start_initialization", null);
    }

}
