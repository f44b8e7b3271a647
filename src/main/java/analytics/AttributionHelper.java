/*
 * Keeps one set of UTM-style attribution values in the SDK client's string store, decides which
 * incoming source may overwrite it, and adds it to outgoing JSON. Incoming maps are normalised by
 * extractUtmParams and stored by recordAttribution under "attribution_"-prefixed keys, together
 * with a source rank and a capture time. getAttributionParams reads the values back, first wiping
 * any set older than 30 days. runWhenAttributed gates work such as an account creation: the work
 * runs at once when a verdict flag or an "appsflyer" rank is stored, and otherwise waits on a
 * LOCK-guarded list until markVerdictAndFlush or a 1500ms main-thread timer drains it. A stored
 * bound account id keeps the values off JSON sent for a different account.
 */
package analytics;

import app.sdk.SdkConfig;
import app.sdk.SdkUtils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AttributionHelper {
    /**
     * Fixes both the stored key names ("attribution_" plus each entry) and the order in which
     * values are read, written and put into JSON.
     */
    static final List ATTRIBUTION_KEYS = Collections.unmodifiableList(Arrays.asList(new String[]{"utm_source", "utm_campaign", "utm_medium", "utm_content", "utm_term"}));
    // First entry is the stored key, the rest are source keys tried in order
    private static final String[][] KEY_MAPPINGS = {new String[]{"utm_source", "media_source"}, new String[]{"utm_campaign", "campaign"}, new String[]{"utm_medium", "af_channel"}, new String[]{"utm_content", "af_ad", "af_adset"}, new String[]{"utm_term", "af_sub1"}};
    /**
     * Guards pendingRunnables, holding and mainHandler. The synchronized static methods lock the
     * class object instead, so the two locks are independent.
     */
    private static final Object LOCK = new Object();
    private static final List pendingRunnables = new ArrayList();
    /**
     * True while a 1500ms timer is posted, so that only one timer is pending however many
     * runnables queue up.
     */
    private static boolean holding = false;
    private static Handler mainHandler;
    /**
     * Lazily cached by isVerdictReady and passed to canSendWithVerdict as verdictExpected.
     */
    private static Boolean verdictReady;

    // Stores the attribution unless an existing one outranks the new source
    private static synchronized void recordAttribution(Context context, Map map, String source) {
        // A null or empty map changes nothing, so a source can never wipe stored values by sending
        // an empty result.
        if (context != null && map != null && !map.isEmpty()) {
            try {
                // This read also clears an expired set, so expired values count as empty here and
                // any source may then store.
                Map params = getAttributionParams(context);
                // For example, with "appsflyer" stored, a new "other" source compares rank 0 > 1
                // and is dropped, while a new "click" always replaces it.
                if (params.isEmpty() || isBetterSource(source, SdkUtils.getSdkClient(context).getString("attribution_rank"))) {
                    // Blanks every old key and the bound account before writing, so a key the new
                    // map lacks cannot keep an old source's value.
                    if (!params.isEmpty()) {
                        for (String key : (List<String>) ATTRIBUTION_KEYS) {
                            SdkUtils.getSdkClient(context).putString("attribution_" + key, "");
                        }
                        SdkUtils.getSdkClient(context).putString("attribution_bound_account", "");
                    }
                    for (String key : (List<String>) ATTRIBUTION_KEYS) {
                        String value = (String) map.get(key);
                        if (value != null && !value.isEmpty()) {
                            SdkUtils.getSdkClient(context).putString("attribution_" + key, value);
                        }
                    }
                    // The rank is saved for the next isBetterSource comparison, and the capture
                    // time is saved for clearExpiredAttribution's 30-day check.
                    SdkUtils.getSdkClient(context).putString("attribution_rank", source);
                    SdkUtils.getSdkClient(context).putString("attribution_captured_at", String.valueOf(System.currentTimeMillis()));
                    SdkUtils.logDebug("Attribution recorded: " + map);
                }
            } catch (Throwable e) {
                SdkUtils.logDebug("Attribution record failed: " + e.getMessage());
            }
        }
    }

    /**
     * "click" wins even over a stored "click", so the latest click always replaces the last. Any
     * other source must strictly outrank the stored one, so a repeat "appsflyer" does not
     * overwrite.
     */
    static boolean isBetterSource(String source, String currentSource) {
        if ("click".equals(source)) {
            return true;
        }
        return attributionRank(source) > attributionRank(currentSource);
    }

    /**
     * Fails open: a null context or any error from the store allows sending, so a broken store
     * never holds work back.
     */
    private static boolean canSendNow(Context context) {
        if (context == null) {
            return true;
        }
        try {
            return canSendWithVerdict("1".equals(SdkUtils.getSdkClient(context).getString("attribution_af_verdict")), "appsflyer".equals(SdkUtils.getSdkClient(context).getString("attribution_rank")), isVerdictReady());
        } catch (Throwable e) {
            return true;
        }
    }

    /**
     * Sending is allowed when no verdict is expected, or when a verdict flag or an
     * "appsflyer"-ranked attribution is already stored.
     */
    static boolean canSendWithVerdict(boolean hasVerdict, boolean rankedByAppsFlyer, boolean verdictExpected) {
        if (!verdictExpected) {
            return true;
        }
        return hasVerdict || rankedByAppsFlyer;
    }

    // Runs now if sending is allowed, else queues it until the verdict arrives or 1500ms pass
    public static void runWhenAttributed(Context context, Runnable runnable) {
        if (runnable != null) {
            // The allowed path runs the runnable on the caller's thread, while queued runnables
            // are later posted to the main thread by drainPendingRunnables.
            if (canSendNow(context)) {
                runnable.run();
                return;
            }
            boolean wasHolding;
            synchronized (LOCK) {
                pendingRunnables.add(runnable);
                wasHolding = holding;
                if (!wasHolding) {
                    holding = true;
                }
                if (mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
            }
            // Checks again after queueing. A verdict stored between the first check and the add
            // would have drained an empty list, leaving this runnable to wait for the timer. The
            // holding this call set is cleared, since it posts no timer.
            if (canSendNow(context)) {
                synchronized (LOCK) {
                    if (!wasHolding) holding = false;
                }
                drainPendingRunnables();
                return;
            }
            SdkUtils.logDebug("Attribution: holding an account creation for the AppsFlyer verdict (max 1500ms)");
            // Only the call that switched holding from false to true posts the timer. Later calls
            // just add to the list that the timer drains.
            if (!wasHolding) {
                Context applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Clears holding under the lock first, so a call made after this point
                        // posts a new timer. An empty list means markVerdictAndFlush already
                        // drained it.
                        synchronized (AttributionHelper.getLock()) {
                            AttributionHelper.setHolding(false);
                            if (AttributionHelper.getPendingRunnables().isEmpty()) {
                                return;
                            }
                        }
                        SdkUtils.logDebug("Attribution: no AppsFlyer verdict within 1500ms — sending without it");
                        // Storing the verdict flag is persistent, so after one timeout every later
                        // call passes canSendNow without waiting.
                        AttributionHelper.markVerdictReceived(applicationContext);
                        AttributionHelper.flushPending();
                    }
                }, 1500L);
            }
        }
    }

    /**
     * Package-level accessors that let the anonymous timer runnable reach the private lock, list
     * and flag.
     */
    static Object getLock() {
        return LOCK;
    }

    static List getPendingRunnables() {
        return pendingRunnables;
    }

    static void setHolding(boolean isHolding) {
        holding = isHolding;
    }

    static void flushPending() {
        drainPendingRunnables();
    }

    static void markVerdictReceived(Context context) {
        setVerdictAppsFlyer(context);
    }

    /**
     * On the first call the try stores TRUE in the cached field, and every later call returns that
     * cached value.
     */
    private static boolean isVerdictReady() {
        if (verdictReady == null) {
            try {
                verdictReady = Boolean.TRUE;
            } catch (Throwable e) {
                verdictReady = Boolean.FALSE;
            }
        }
        return verdictReady.booleanValue();
    }

    /**
     * Turns any non-null value into its trimmed string form, and null into an empty string.
     */
    private static String trimmedString(Object obj) {
        return obj == null ? "" : String.valueOf(obj).trim();
    }

    /**
     * Copies only ATTRIBUTION_KEYS entries with non-empty values, each cut to 255 characters. It
     * returns false when json is null, the map is empty or no value was added.
     */
    public static boolean putAttributionParams(JSONObject json, Map map) throws JSONException {
        boolean added = false;
        if (json != null) {
            if (!(map == null || map.isEmpty())) {
                for (String key : (List<String>) ATTRIBUTION_KEYS) {
                    String value = (String) map.get(key);
                    if (value != null && !value.isEmpty()) {
                        json.put(key, truncate(value));
                        added = true;
                    }
                }
            }
        }
        return added;
    }

    public static boolean attachAttribution(Context context, JSONObject json) {
        try {
            boolean hasAppsFlyerId = false;
            // When the stored bound account differs from the current account, the stored values
            // are left out, but the id below is still attached.
            boolean hasParams = hasAccountMismatch(context) ? false : putAttributionParams(json, getAttributionParams(context));
            // truncate maps a null id to "", so a missing id adds no "appsflyer_id" key.
            String appsFlyerId = truncate(AppsFlyerTracker.getAppsFlyerUid(context));
            if (!appsFlyerId.isEmpty()) {
                json.put("appsflyer_id", appsFlyerId);
                hasAppsFlyerId = true;
            }
            // Returns true if either the params or the id went into the JSON. Any exception is
            // logged and gives false, even if some keys were already put.
            return hasParams | hasAppsFlyerId;
        } catch (Throwable e) {
            SdkUtils.logDebug("Attribution attach failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Caps values at their first 255 characters and maps null to "".
     */
    private static String truncate(String value) {
        return value == null ? "" : value.length() > 255 ? value.substring(0, 255) : value;
    }

    /**
     * Returns the trimmed, non-blank stored values in ATTRIBUTION_KEYS order. A read failure is
     * swallowed, so the result may be partial or empty, but it is never null.
     */
    public static Map getAttributionParams(Context context) {
        LinkedHashMap params = new LinkedHashMap();
        if (context != null) {
            clearExpiredAttribution(context);
            try {
                for (String key : (List<String>) ATTRIBUTION_KEYS) {
                    String value = SdkUtils.getSdkClient(context).getString("attribution_" + key);
                    if (value != null && !value.trim().isEmpty()) {
                        params.put(key, value.trim());
                    }
                }
            } catch (Throwable e) {
            }
        }
        return params;
    }

    /**
     * Copies and clears the list under LOCK, so each runnable is taken exactly once even when the
     * timer and markVerdictAndFlush drain at the same time.
     */
    private static void drainPendingRunnables() {
        List<Runnable> held;
        synchronized (LOCK) {
            List pending = pendingRunnables;
            if (pending.isEmpty()) {
                return;
            }
            held = new ArrayList(pending);
            pending.clear();
        }
        Handler handler;
        synchronized (LOCK) {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
            handler = mainHandler;
        }
        // Each held runnable is posted to the main thread on its own and wrapped, so one throwing
        // runnable is logged without stopping the rest.
        for (final Runnable runnable : held) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        runnable.run();
                    } catch (Throwable e) {
                        SdkUtils.logDebug("Attribution: held send failed: " + e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Returns an empty map unless "af_status" is a String equal to "Non-organic" ignoring case. A
     * non-string status counts as organic.
     */
    public static Map getNonOrganicParams(Map map) {
        LinkedHashMap result = new LinkedHashMap();
        if (map != null) {
            Object status = map.get("af_status");
            if ((status instanceof String) && "Non-organic".equalsIgnoreCase((String) status)) {
                return extractUtmParams(map);
            }
        }
        return result;
    }

    /**
     * Treats a missing, empty or "none" utm_source as no attribution at all and returns an empty
     * map, dropping the other keys too.
     */
    public static Map getUtmParams(Map map) {
        Map utmParams = extractUtmParams(map);
        String source = (String) utmParams.get("utm_source");
        return (source == null || source.isEmpty() || "none".equalsIgnoreCase(source)) ? new LinkedHashMap() : utmParams;
    }

    /**
     * Returns 0 when the package info cannot be read, which isExpired treats as an unknown time.
     */
    private static long getFirstInstallTime(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (Throwable e) {
            return 0;
        }
    }

    // Expired when older than 30 days; falls back to the install time if no capture time is known
    static boolean isExpired(long capturedAt, long installedAt, long now) {
        // For example, with captured 0, installed T and now T + 2592000001, the install time is
        // used and the gap exceeds 2592000000 ms, so the set is expired. A capture time later than
        // now never expires.
        if (capturedAt <= 0) {
            capturedAt = installedAt;
        }
        if (capturedAt <= 0) {
            return true;
        }
        return capturedAt <= now && now - capturedAt > 2592000000L;
    }

    /**
     * For each mapping, the first source key with a non-blank value fills the stored key. For
     * example, utm_content takes "af_ad", or "af_adset" when "af_ad" is blank. Values are trimmed
     * and cut to 255 characters.
     */
    private static Map extractUtmParams(Map map) {
        LinkedHashMap result = new LinkedHashMap();
        if (map != null) {
            for (String[] mapping : KEY_MAPPINGS) {
                for (int i = 1; i < mapping.length; i++) {
                    String value = truncate(trimmedString(map.get(mapping[i])));
                    if (!value.isEmpty()) {
                        result.put(mapping[0], value);
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Keeps only the first non-blank account id. Later ids are ignored until recordAttribution
     * replaces the set or expiry blanks the bound account. Null or blank ids do nothing.
     */
    public static synchronized void recordBoundAccount(Context context, String accountId) {
        if (context == null) {
            return;
        }
        try {
            if (accountId != null) {
                if (!accountId.trim().isEmpty()) {
                    String boundAccount = SdkUtils.getSdkClient(context).getString("attribution_bound_account");
                    if (boundAccount == null || boundAccount.trim().isEmpty()) {
                        SdkUtils.getSdkClient(context).putString("attribution_bound_account", accountId.trim());
                    }
                    return;
                }
            }
        } catch (Throwable e) {
            SdkUtils.logDebug("Attribution account note failed: " + e.getMessage());
        }
    }

    /**
     * The verdict is stored before draining, so a runnable added during the drain passes its
     * re-check in runWhenAttributed and runs instead of waiting.
     */
    public static void markVerdictAndFlush(Context context) {
        setVerdictAppsFlyer(context);
        drainPendingRunnables();
    }

    static boolean hasAccountMismatch(Context context) {
        if (context == null) {
            return false;
        }
        try {
            return isAccountMismatch(SdkUtils.getSdkClient(context).getString("attribution_bound_account"), SdkUtils.getSdkClient(context).getString(SdkConfig.ACCOUNT_ID_KEY));
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * A blank bound account never mismatches. Otherwise the trimmed values must be equal, with a
     * null current account read as "". For example, bound "a1" against a null current account is a
     * mismatch.
     */
    static boolean isAccountMismatch(String boundAccount, String currentAccount) {
        return (boundAccount == null || boundAccount.trim().isEmpty()) ? false : !boundAccount.trim().equals(currentAccount == null ? "" : currentAccount.trim());
    }

    /**
     * Failures are ignored, so an unwritable store simply leaves the verdict unset.
     */
    private static void setVerdictAppsFlyer(Context context) {
        if (context != null) {
            try {
                SdkUtils.getSdkClient(context).putString("attribution_af_verdict", "1");
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Returns true only when it wiped an expired set. A missing or unparsable capture time leaves
     * 0, so isExpired falls back to the install time.
     */
    static synchronized boolean clearExpiredAttribution(Context context) {
        if (context == null) {
            return false;
        }
        try {
            long capturedAt = 0;
            String capturedValue = SdkUtils.getSdkClient(context).getString("attribution_captured_at");
            if (capturedValue != null && !capturedValue.trim().isEmpty()) {
                try {
                    capturedAt = Long.parseLong(capturedValue.trim());
                } catch (NumberFormatException e) {
                }
            }
            // Only the first stored non-blank key decides the outcome: not expired ends the check
            // with false, and expired blanks all values, the rank, the time and the bound account.
            // With no stored values nothing changes.
            for (String key : (List<String>) ATTRIBUTION_KEYS) {
                String value = SdkUtils.getSdkClient(context).getString("attribution_" + key);
                if (value != null && !value.trim().isEmpty()) {
                    if (!isExpired(capturedAt, getFirstInstallTime(context), System.currentTimeMillis())) {
                        break;
                    }
                    for (String clearKey : (List<String>) ATTRIBUTION_KEYS) {
                        SdkUtils.getSdkClient(context).putString("attribution_" + clearKey, "");
                    }
                    SdkUtils.getSdkClient(context).putString("attribution_rank", "");
                    SdkUtils.getSdkClient(context).putString("attribution_captured_at", "");
                    SdkUtils.getSdkClient(context).putString("attribution_bound_account", "");
                    SdkUtils.logDebug("Attribution expired (older than 30 days) — cleared, signup goes organic");
                    return true;
                }
            }
        } catch (Throwable e) {
            SdkUtils.logDebug("Attribution expiry check failed: " + e.getMessage());
        }
        return false;
    }

    /**
     * Blank, null and unknown sources all rank 0, so an "other" source can store only when nothing
     * is stored, because 0 never exceeds any rank.
     */
    private static int attributionRank(String source) {
        if ("click".equals(source)) {
            return 2;
        }
        return "appsflyer".equals(source) ? 1 : 0;
    }

    /**
     * A false flag records under "other", rank 0.
     */
    public static synchronized void recordAppsFlyerAttribution(Context context, Map map, boolean fromAppsFlyer) {
        recordAttribution(context, map, fromAppsFlyer ? "appsflyer" : "other");
    }

    public static synchronized void recordClickAttribution(Context context, Map map) {
        recordAttribution(context, map, "click");
    }
}
