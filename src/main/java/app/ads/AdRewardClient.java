package app.ads;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import action.ActionType;
import api.ApiCallback;
import app.network.VLPlayConnection;
import app.sdk.SdkConfig;
import app.sdk.SdkUtils;

/**
 * Server-signed reward ticket client.
 *
 * <p>A ticket is fetched from the backend ({@code POST /api/v1/ads/rewards/ticket}),
 * cached per placement and turned into a verifier token {@code nonce + ":" + signature}.
 *
 * <p>Tickets can be pre-fetched so one is already cached when it is needed.
 */
public abstract class AdRewardClient {

    /** Parsed ticket: a nonce, its signature, and the expiry in epoch millis. */
    public static final class Ticket {

        public final String nonce;
        public final String signature;
        public final long expiresAtMs;

        Ticket(String nonce, String signature, long expiresAtMs) {
            this.nonce = nonce;
            this.signature = signature;
            this.expiresAtMs = expiresAtMs;
        }

        /**
         * The verifier token: {@code nonce:signature}, or the nonce alone when the
         * signature is empty.
         */
        public String toToken() {
            // The signature must be non-null. parseTicket passes "" when the field is absent.
            if (signature.isEmpty()) {
                return nonce;
            }
            return nonce + ":" + signature;
        }

        /** True when the ticket is still valid at {@code nowMs} (with a 30s margin before expiry). */
        boolean isValidAt(long nowMs) {
            // Stops handing out a ticket 30 s before expiry. For example, expiresAtMs 1_000_000 is
            // valid only while nowMs < 970_000.
            return nowMs < expiresAtMs - 30_000L;
        }
    }

    public interface TicketCallback {
        void onTicket(Ticket ticket);
        void onError(String error);
    }

    /**
     * Written from network callbacks and read from callers, hence a concurrent map. It rejects
     * null keys, so a null placementId throws NullPointerException.
     */
    private static final Map ticketCache = new ConcurrentHashMap();

    /** Returns a valid cached token for a placement, or null. */
    public static String getToken(String placementId, long nowMs) {
        Ticket ticket = (Ticket) ticketCache.get(placementId);
        return ticket != null && ticket.isValidAt(nowMs) ? ticket.toToken() : null;
    }

    /** Raw nonce of the cached ticket for a placement (even if expired). */
    public static String getNonce(String placementId) {
        // Unlike getToken, this ignores expiry.
        Ticket ticket = (Ticket) ticketCache.get(placementId);
        return ticket != null ? ticket.nonce : null;
    }

    /** Drops cached tickets. */
    public static void clearTickets() {
        ticketCache.clear();
    }

    /**
     * Fetches a fresh ticket from the backend for a placement. Fails fast (calls
     * {@code cb.onError}) if no player session is present.
     */
    public static void requestTicket(Context ctx, String placementId, TicketCallback cb) {
        // cb must be non-null. These early failures call it synchronously, before any request is
        // made.
        if (ctx == null) {
            cb.onError("SDK not initialized");
            return;
        }
        String accessToken = SdkUtils.getSdkClient(ctx).getString(SdkConfig.ACCESS_TOKEN_KEY);
        if (accessToken == null || accessToken.isEmpty()) {
            cb.onError("no player session");
            return;
        }

        JSONObject requestData = new JSONObject();
        try {
            requestData.put("clientId", SdkConfig.clientId);
            requestData.put("placementId", placementId);
            requestData.put("platform", "android");
        } catch (Throwable e) {
            cb.onError("request build error");
            return;
        }

        new VLPlayConnection(ctx, new ApiCallback() {
            @Override
            public void onSuccess(ActionType type, String jsonResponse) {
                Ticket ticket = parseTicket(jsonResponse, System.currentTimeMillis());
                if (ticket == null) {
                    cb.onError("malformed ticket response");
                    return;
                }
                // Caches the ticket before calling back, so onTicket code calling getToken sees
                // it. A newer ticket replaces the older one for the same placement.
                getTicketCache().put(placementId, ticket);
                cb.onTicket(ticket);
            }

            @Override
            public void onError(ActionType type, int statusCode, String errorCode, String errorMessage) {
                cb.onError(statusCode + " " + errorCode);
            }
        }).sendRequestWithOptions(ActionType.TYPE_ACTION_ADS_REWARD_TICKET, "/api/v1/ads/rewards/ticket", requestData, "POST", false, "Bearer " + accessToken);
    }

    /**
     * Best-effort pre-fetch of a ticket for a placement. Errors are only logged.
     */
    public static void prefetchTicket(Context ctx, String placementId) {
        // Fetches only when no ticket is valid under the 30 s margin. An expiring ticket is
        // therefore refreshed.
        if (getToken(placementId, System.currentTimeMillis()) != null) {
            return; // already cached and valid
        }
        requestTicket(ctx, placementId, new TicketCallback() {
            @Override
            public void onTicket(Ticket ticket) {
                // cached inside requestTicket
            }

            @Override
            public void onError(String error) {
                SdkUtils.logDebug("AdRewardClient: prefetch ticket [" + placementId + "] failed: " + error);
            }
        });
    }

    /** Extracts the ticket's {@code data} object from the response envelope, or null. */
    static JSONObject parseTicketData(String jsonResponse) {
        if (jsonResponse == null || jsonResponse.isEmpty()) {
            return null;
        }
        try {
            JSONObject root = new JSONObject(jsonResponse);
            // Null when "data" is missing or is not an object.
            return root.optJSONObject("data");
        } catch (Throwable e) {
            return null;
        }
    }

    /** Parses a UTC {@code yyyy-MM-dd'T'HH:mm:ss.SSS'Z'} timestamp to epoch millis, or {@code fallbackMs}. */
    static long parseExpiry(String expiresAt, long fallbackMs) {
        if (expiresAt == null || expiresAt.isEmpty()) {
            return fallbackMs;
        }
        try {
            // A new formatter on each call, since SimpleDateFormat is not thread-safe. Input must
            // include milliseconds and a literal Z. Anything else falls back.
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd\'T\'HH:mm:ss.SSS\'Z\'", Locale.US);
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            return iso.parse(expiresAt).getTime();
        } catch (ParseException e) {
            return fallbackMs;
        }
    }

    /** Parses the ticket response envelope into a {@link Ticket}, or null if malformed. */
    static Ticket parseTicket(String jsonResponse, long nowMs) {
        JSONObject data = parseTicketData(jsonResponse);
        if (data == null) {
            return null;
        }
        // A missing or empty nonce makes the whole response malformed. Signature and expiry are
        // optional.
        String nonce = data.optString("nonce", "");
        if (nonce.isEmpty()) {
            return null;
        }
        String signature = data.optString("signature", "");
        String expiresAt = data.optString("expiresAt", "");
        // Fallback expiry: 45 minutes from now.
        long expiresAtMs = parseExpiry(expiresAt, nowMs + 2_700_000L);
        return new Ticket(nonce, signature, expiresAtMs);
    }

    /** The ticket cache, keyed by placement id. */
    static Map getTicketCache() {
        return ticketCache;
    }
}
