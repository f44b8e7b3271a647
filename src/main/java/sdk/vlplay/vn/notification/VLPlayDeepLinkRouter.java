package sdk.vlplay.vn.notification;

import app.sdk.SdkUtils;

import android.os.Handler;
import android.os.Looper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Router for {@code vlplay://} deep links.
 *
 * <p>URL grammar:
 * <pre>
 *   vlplay://{action}?{key}={value}&{key}={value}...
 *   vlplay://{action}/{path}?{key}={value}&...
 * </pre>
 *
 * <p>A deep link that arrives before a listener is registered is held and
 * replayed by {@link #setListener}. Links coming from a conversion callback
 * are gated by the UDL state reported through {@link #noteUdlFound} /
 * {@link #noteUdlNotFound}.
 */
public final class VLPlayDeepLinkRouter {

    /** URL scheme handled by this router. */
    public static final String SCHEME = "vlplay";

    /**
     * A known action token; the router passes any action through to the listener without checking
     * it against these.
     */
    public static final String ACTION_ANTI_ADDICTION = "anti-addiction";

    public static final String ACTION_WEB = "web";

    public static final String ACTION_SHOP = "shop";

    /**
     * Query parameter that {@link #urlFromAppsFlyerValue} stamps with the
     * deferred hint ({@code "true"} or {@code "false"}) when it is not
     * already present in the link.
     */
    public static final String PARAM_DEFERRED = "af_deferred";

    /** Callback contract — {@code onDeepLink(action, path, params, rawUrl)}. */
    public interface DeepLinkListener {
        /**
         * Usually runs on the main thread, but runs inline on the caller's thread when posting
         * fails. The params map is unmodifiable. The path is empty when the link has no slash.
         * rawUrl is the link exactly as it was received.
         */
        void onDeepLink(String action, String path, Map<String, String> params, String rawUrl);
    }

    /**
     * Always read and written under the class lock, together with pendingDeepLinkArgs.
     */
    private static volatile DeepLinkListener listener;
    /**
     * Holds only the most recent link that had no listener; a newer one overwrites it.
     */
    private static Object[] pendingDeepLinkArgs; // [action, path, params, rawUrl]

    /*
     * UDL state gating conversion-callback links:
     *   - FOUND     → conversion links are dropped.
     *   - NOT_FOUND → conversion links are routed at once.
     *   - UNKNOWN   → the latest conversion link is held until NOT_FOUND.
     */
    private static final int UDL_UNKNOWN   = 0;
    private static final int UDL_FOUND     = 1;
    private static final int UDL_NOT_FOUND = 2;

    /**
     * Guarded by the class lock. Nothing here sets it back to UNKNOWN, and a later noteUdlFound
     * still moves NOT_FOUND to FOUND.
     */
    private static int udlState = UDL_UNKNOWN;

    /**
     * Conversion link held while the UDL state is unknown. Cleared on FOUND
     * or released to {@link #handle} on NOT_FOUND.
     */
    private static String pendingConversionLink = null;

    /** Keys checked, in order, for the deep-link value inside a conversion payload. */
    private static final String[] deepLinkValueKeys = { "deep_link_value", "af_dp", "link" };

    /** Keys we forward as UTM-style tracking context into the vlplay:// URL. */
    private static final String[] trackingParamKeys = {
            "media_source", "campaign", "campaign_id",
            "af_sub1", "af_sub2",
            "deep_link_sub1", "deep_link_sub2", "deep_link_sub3",
            "deep_link_sub4", "deep_link_sub5", "deep_link_sub6",
            "deep_link_sub7", "deep_link_sub8", "deep_link_sub9",
            "deep_link_sub10",
    };

    /**
     * Register the single active deep-link listener.
     *
     * <p>If a deep link arrived before the listener registered, it is
     * replayed here.
     */
    public static void setListener(final DeepLinkListener newListener) {
        Object[] replay;
        // Swapping the listener and taking the pending link in one locked step pairs with
        // dispatchDeepLink. A link arriving at the same moment is either replayed here or
        // delivered directly, never both and never lost.
        synchronized (VLPlayDeepLinkRouter.class) {
            listener = newListener;
            replay = pendingDeepLinkArgs;
            pendingDeepLinkArgs = null;
        }
        // A null listener still clears the pending link, so that link is dropped.
        if (newListener != null && replay != null) {
            SdkUtils.logDebug("[VLPlaySDK] deep-link replayed to newly registered listener: " + replay[3]);
            // Deliver on the main thread; run inline when already there.
            final Runnable r = () -> newListener.onDeepLink(
                    (String) replay[0],
                    (String) replay[1],
                    (Map<String, String>) replay[2],
                    (String) replay[3]
            );
            if (!postToMainThread(r)) r.run();
        }
    }

    /**
     * Posts {@code r} to the main looper when called from another thread.
     * Returns {@code false} when already on the main thread, when there is
     * no main looper, or when posting fails, so the caller runs it inline.
     */
    private static boolean postToMainThread(final Runnable r) {
        try {
            final Looper main = Looper.getMainLooper();
            if (main == null) return false;
            if (Looper.myLooper() == main) return false;
            // Handler.post returns false when the main looper is quitting; the caller then runs
            // the task inline.
            return new Handler(main).post(r);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Parse {@code url}, normalise the components, and dispatch to the
     * registered listener. When called from a background thread the parse
     * and dispatch are posted to the main thread.
     *
     * @return {@code true} when the URL was a {@code vlplay://} link and
     *         a dispatch was scheduled (or buffered); {@code false}
     *         otherwise.
     */
    public static boolean handle(final String url) {
        if (url == null || url.isEmpty()) return false;

        // Cheap scheme probe before parsing — non-vlplay:// links are
        // discarded immediately.
        final int firstSep = url.indexOf("://");
        // Without "://", the text before the first ':' counts as the scheme, so "vlplay:shop"
        // passes here. Dispatch then gets firstSep -1 and parses an empty action and path.
        String scheme = firstSep >= 0 ? url.substring(0, firstSep)
                : (url.indexOf(':') >= 0 ? url.substring(0, url.indexOf(':')) : null);
        if (scheme == null || !SCHEME.equalsIgnoreCase(scheme)) {
            SdkUtils.logDebug("[VLPlaySDK] deep-link ignored — scheme mismatch: " + url);
            return false;
        }

        final Runnable dispatch = () -> dispatchDeepLink(url, firstSep);
        if (!postToMainThread(dispatch)) {
            // Already on the main thread (or posting failed) — run inline.
            dispatch.run();
        }
        // Returns true even when no listener exists yet, because the link is then buffered.
        return true;
    }

    /**
     * Actual parse + dispatch. Buffers the link when no listener is
     * registered yet.
     */
    private static void dispatchDeepLink(final String url, final int firstSep) {
        // Split manually: drop the fragment, then separate head and query.
        final String afterScheme = firstSep >= 0 ? url.substring(firstSep + 3) : "";
        // The fragment is cut first, so a '?' after '#' never starts a query: "shop#a?b=1" gives
        // head "shop" and an empty query.
        final int fragStart = afterScheme.indexOf('#');
        final String noFrag = fragStart >= 0 ? afterScheme.substring(0, fragStart) : afterScheme;
        final int qStart = noFrag.indexOf('?');
        final String head = qStart >= 0 ? noFrag.substring(0, qStart) : noFrag;
        final String query = qStart >= 0 ? noFrag.substring(qStart + 1) : "";

        // No slash → the whole head is the action and the path is empty;
        // otherwise split into a leading action token and the remainder.
        String rawAction;
        String rawPath;
        // Only the first slash splits: "web/a/b" gives action "web" and path "a/b".
        final int slash = head.indexOf('/');
        if (slash < 0) {
            rawAction = head;
            rawPath = "";
        } else {
            rawAction = head.substring(0, slash);
            rawPath = head.substring(slash + 1);
        }

        // Decoding happens after splitting, so an encoded "%2F" stays inside the action instead of
        // splitting it.
        final String action = decodeComponent(rawAction);
        final String path = decodeComponent(rawPath);

        final Map<String, String> values = new HashMap<>();
        if (!query.isEmpty()) {
            // split drops trailing empty pieces, and empty pairs such as those from "&&" are
            // skipped.
            for (String pair : query.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                // A key with no '=' gets the value "".
                String rawKey = eq >= 0 ? pair.substring(0, eq) : pair;
                String key = decodeComponent(rawKey);
                String value = eq >= 0 ? decodeComponent(pair.substring(eq + 1)) : "";
                // The first occurrence wins: "a=1&a=2" yields a="1".
                if (!values.containsKey(key)) values.put(key, value);
            }
        }

        SdkUtils.logDebug("[VLPlaySDK] deep-link parsed: action=" + action
                + " path=" + path + " params=" + values);

        // The same read-only view is delivered or buffered, so the listener cannot change it.
        final Map<String, String> unmodifiable = Collections.unmodifiableMap(values);
        final DeepLinkListener snapshot;
        // Reading the listener and buffering happen under the lock shared with setListener, so
        // each link ends up in exactly one place.
        synchronized (VLPlayDeepLinkRouter.class) {
            snapshot = listener;
            if (snapshot == null) {
                pendingDeepLinkArgs = new Object[]{ action, path, unmodifiable, url };
            }
        }
        if (snapshot != null) {
            // Called outside the lock, so a slow listener does not block other threads using the
            // router.
            snapshot.onDeepLink(action, path, unmodifiable, url);
        } else {
            // Held — setListener replays it.
            SdkUtils.logDebug("[VLPlaySDK] deep-link held — no listener yet: " + url);
        }
    }

    private static String decodeComponent(final String s) {
        // Null becomes ""; an empty string is returned unchanged.
        if (s == null || s.isEmpty()) return s == null ? "" : s;
        // Escape '+' first so URLDecoder keeps it as a literal '+' instead of a space.
        try {
            // For example, "a+b%20c" decodes to "a+b c".
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return s;
        } catch (Exception ex) {
            return s;
        }
    }

    /**
     * Notify the router that UDL found a deep link on this launch.
     * Suppresses any conversion-callback route so the link never fires twice.
     */
    public static void noteUdlFound() {
        synchronized (VLPlayDeepLinkRouter.class) {
            // FOUND drops the held conversion link and makes every later routeFromConversion call
            // a no-op.
            udlState = UDL_FOUND;
            pendingConversionLink = null;
        }
    }

    /**
     * Notify the router that UDL reported NOT_FOUND. Releases any held
     * conversion-callback link through {@link #handle(String)}.
     */
    public static void noteUdlNotFound() {
        String held;
        synchronized (VLPlayDeepLinkRouter.class) {
            // After this, later conversion links are routed at once.
            udlState = UDL_NOT_FOUND;
            held = pendingConversionLink;
            pendingConversionLink = null;
        }
        if (held != null) {
            SdkUtils.logDebug("[VLPlaySDK] conversion route released after UDL NOT_FOUND: " + held);
            // The released link goes straight to handle, outside the lock, so the UDL state is not
            // checked again.
            handle(held);
        }
    }

    /**
     * Attempt to route a conversion-callback URL through the router.
     * Dispatches now if UDL is already NOT_FOUND, suppresses if already
     * FOUND, or holds until {@link #noteUdlNotFound} lands otherwise.
     */
    public static void routeFromConversion(final String conversionLink) {
        if (conversionLink == null || conversionLink.isEmpty()) return;
        boolean shouldDispatch;
        synchronized (VLPlayDeepLinkRouter.class) {
            // Once UDL has found a link, conversion links are dropped silently.
            if (udlState == UDL_FOUND) {
                return;
            }
            shouldDispatch = (udlState == UDL_NOT_FOUND);
            if (!shouldDispatch) {
                // Only the latest link is held; a second call in UNKNOWN state replaces the first.
                pendingConversionLink = conversionLink;
            }
        }
        if (shouldDispatch) {
            handle(conversionLink);
        }
    }

    /**
     * Build a {@code vlplay://} URL from an AppsFlyer value.
     *
     * <p>Uses {@code rawLinkValue} when it is non-blank; otherwise the first
     * non-blank value of {@link #deepLinkValueKeys} in {@code params}.
     * Returns {@code null} when no value is found or the value has a
     * non-vlplay scheme. Values without a scheme are prefixed with
     * {@code vlplay://}.
     *
     * <p>Fields listed in {@link #trackingParamKeys} are copied from
     * {@code params} onto the query string when not already present, and
     * {@code isDeferredHint} is stamped as {@code af_deferred=true} (or
     * {@code =false}) when that key is missing.
     */
    public static String urlFromAppsFlyerValue(
            final String rawLinkValue,
            final Map<String, String> params,
            final boolean isDeferredHint
    ) {
        // A non-blank rawLinkValue wins over any value in params.
        String link = trimToNull(rawLinkValue);
        if (link == null && params != null) {
            // Key order is priority: deep_link_value first, then af_dp, then link.
            for (String key : deepLinkValueKeys) {
                link = trimToNull(params.get(key));
                if (link != null) break;
            }
        }
        if (link == null) return null;

        int schemeIdx = link.indexOf("://");
        if (schemeIdx >= 0) {
            if (!SCHEME.equalsIgnoreCase(link.substring(0, schemeIdx))) return null;
        } else {
            // Strip all leading slashes to avoid double-slash joins.
            while (link.startsWith("/")) link = link.substring(1);
            if (link.isEmpty()) return null;
            link = SCHEME + "://" + link;
        }

        // A #fragment is set aside and put back after the query, so the added params stay in the query.
        int hash = link.indexOf('#');
        String fragment = hash >= 0 ? link.substring(hash) : "";
        if (hash >= 0) link = link.substring(0, hash);
        int existingQ = link.indexOf('?');
        String base = existingQ >= 0 ? link.substring(0, existingQ) : link;
        String query = existingQ >= 0 ? link.substring(existingQ + 1) : "";

        Set<String> seenKeys = new LinkedHashSet<>();
        // Splitting an empty query yields one empty piece, which is skipped.
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String rawKey = eq >= 0 ? pair.substring(0, eq) : pair;
            // Keys are compared decoded, so an existing "af%5Fdeferred" counts as af_deferred.
            // This decoder turns '+' into a space, unlike decodeComponent.
            seenKeys.add(urlDecode(rawKey));
        }

        // The existing query is kept verbatim, and new parameters are appended after it.
        StringBuilder extra = new StringBuilder(query);

        // An af_deferred already in the link keeps its own value, even when it differs from
        // isDeferredHint.
        if (!seenKeys.contains(PARAM_DEFERRED)) {
            appendParam(extra, PARAM_DEFERRED, isDeferredHint ? "true" : "false");
            seenKeys.add(PARAM_DEFERRED);
        }

        if (params != null) {
            for (String key : trackingParamKeys) {
                if (seenKeys.contains(key)) continue;
                String raw = trimToNull(params.get(key));
                // Tracking values are trimmed, and blank ones are skipped.
                if (raw == null) continue;
                appendParam(extra, key, raw);
                seenKeys.add(key);
            }
        }

        if (extra.length() > 0) {
            return base + "?" + extra + fragment;
        }
        return base + fragment;
    }

    private static String trimToNull(final String s) {
        if (s == null) return null;
        final String t = s.trim();
        return t.isEmpty() ? null : t;
    }

    private static void appendParam(final StringBuilder sb, final String key, final String value) {
        if (sb.length() > 0) sb.append('&');
        sb.append(urlEncode(key)).append('=').append(urlEncode(value));
    }

    private static String urlEncode(final String s) {
        try {
            // Spaces become "%20" rather than '+'. A literal '+' is already encoded as "%2B", so
            // it is not affected.
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException ex) {
            return s;
        }
    }

    private static String urlDecode(final String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception ex) {
            return s;
        }
    }
}
