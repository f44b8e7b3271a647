package app.ads;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import action.ActionType;
import api.ApiCallback;
import app.network.VLPlayConnection;
import app.sdk.SdkConfig;
import app.sdk.SdkUtils;

/**
 * Best-effort delivery of buffered ad events to the backend. Events are
 * POSTed to {@code /api/v1/ads/events} in batches by {@link #flushEvents()}.
 *
 * <p>Delivery is NOT guaranteed: a taken batch is dropped when there is no
 * context, no player session, or the request fails.
 */
public abstract class AdEventReporter {

    /**
     * Elements must be JSONObject, because buildBatch casts each one. Every read and write is done
     * while synchronized on this list.
     */
    private static final List pendingEvents = new ArrayList();
    private static volatile Context appContext;

    // Most events sent in one request.
    static final int MAX_BATCH_SIZE = 200;

    public static void setContext(Context ctx) {
        if (ctx != null) {
            // Keeps the application context so a passed Activity is not held. A null argument
            // leaves the earlier context in place.
            appContext = ctx.getApplicationContext();
        }
    }

    public static void flushEvents() {
        List batch;
        synchronized (pendingEvents) {
            if (pendingEvents.isEmpty()) return;
            // Takes the oldest events, at most 200. For example, 450 pending sends 200 now and
            // leaves 250 for later flushes.
            int take = Math.min(pendingEvents.size(), MAX_BATCH_SIZE);
            batch = new ArrayList(pendingEvents.subList(0, take));
            // The batch leaves the buffer inside the lock, so two concurrent flushes never send
            // the same events. Every exit after this point loses the batch.
            pendingEvents.subList(0, take).clear();
        }

        // Reads the volatile field once, so the null check and later use see the same context.
        Context ctx = appContext;
        if (ctx == null) return; // SDK not initialized — batch dropped

        String accessToken = SdkUtils.getSdkClient(ctx).getString(SdkConfig.ACCESS_TOKEN_KEY);
        if (accessToken == null || accessToken.isEmpty()) {
            // No player session — batch dropped.
            return;
        }

        JSONObject data = buildBatch(SdkConfig.clientId, batch);
        if (data == null) return;

        new VLPlayConnection(ctx, new ApiCallback() {
            @Override
            public void onSuccess(ActionType type, String message) {
                // fire-and-forget
            }

            @Override
            public void onError(ActionType type, int statusCode, String errorCode, String errorMessage) {
                SdkUtils.logDebug("AdEventReporter: /ads/events batch dropped (" + statusCode + " " + errorCode + ")");
            }
        }).sendRequestWithOptions(ActionType.TYPE_ACTION_ADS_EVENTS, "/api/v1/ads/events", data, "POST", false, "Bearer " + accessToken);
    }

    static JSONObject buildBatch(String clientId, List events) {
        if (events == null || events.isEmpty()) {
            return null;
        }
        try {
            JSONObject data = new JSONObject();
            // A null clientId is sent as an empty string.
            data.put("clientId", clientId == null ? "" : clientId);
            JSONArray arr = new JSONArray();
            for (Object o : events) {
                // A non-JSONObject element throws ClassCastException, which the JSONException
                // catch does not handle.
                arr.put((JSONObject) o);
            }
            data.put("events", arr);
            return data;
        } catch (JSONException e) {
            return null;
        }
    }
}
