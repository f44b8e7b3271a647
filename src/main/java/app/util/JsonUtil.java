/*
 * Reads the statusCode and msg fields from a JSON string.
 */
package app.util;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonUtil {
    public static int getStatusCode(String data) {
        try {
            // A missing or non-numeric statusCode yields 0 through optInt. Text that fails to
            // parse yields 100 instead.
            return (new JSONObject(data)).optInt("statusCode");
        }
        catch (JSONException error) {
            return 100;
        }
    }

    public static String getMessage(String data) {
        try {
            // A missing msg yields "" through optString.
            return (new JSONObject(data)).optString("msg");
        }
        catch (JSONException error) {
            return "";
        }
    }
}
