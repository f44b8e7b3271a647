package app.sdk;

import org.json.JSONObject;

public abstract class JsonUnwrap {

    /**
     * Self-unwrapping helper for player objects.
     * Returns the nested "player" object, or the given object when there is none.
     */
    public static JSONObject getPlayerObject(JSONObject data) {
        // A null input returns null rather than an empty object.
        if (data == null) return null;
        // optJSONObject gives null when the key is absent or not an object. In that case a flat
        // object is returned as is.
        JSONObject player = data.optJSONObject("player");
        return player != null ? player : data;
    }

    /**
     * Self-unwrapping helper for token objects.
     * Returns the nested "tokens" object, or the given object when there is none.
     */
    public static JSONObject getTokensObject(JSONObject data) {
        if (data == null) return null;
        JSONObject tokens = data.optJSONObject("tokens");
        return tokens != null ? tokens : data;
    }

    /**
     * A field's text, with a missing key or a JSON null read as "" rather than the text "null".
     */
    public static String getText(JSONObject data, String key) {
        return data.isNull(key) ? "" : data.optString(key);
    }
}
