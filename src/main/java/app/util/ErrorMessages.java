package app.util;

import android.content.Context;
import android.content.res.Resources;

/** Centralized error-code to localized-message mapping. */
public abstract class ErrorMessages {
    /**
     * Order of choice: with no context, serverMsg or "". Next, a string resource for the code.
     * Then serverMsg unless it is blank or only digits and hyphens. Otherwise "".
     */
    public static String getErrorMessage(Context context, int statusCode, String serverMsg) {
        if (context == null) {
            return (serverMsg == null) ? "" : serverMsg;
        }

        String localized = lookupErrorString(context, statusCode);
        if (localized != null && !localized.isEmpty()) {
            return localized;
        }

        if (serverMsg != null) {
            if (isBlankOrNumeric(serverMsg)) {
                return "";
            }

            return serverMsg;
        }

        return "";
    }

    /**
     * Accepts digits and '-' at any position. For example "-12" and "1-2" return true, "12a"
     * returns false, and "  " returns true after trim.
     */
    private static boolean isBlankOrNumeric(String message) {
        String trimmed;
        int count;

        trimmed = message.trim();
        if (trimmed.isEmpty()) {
            return true;
        }

        count = 0;
        while (count < trimmed.length()) {
            char c = trimmed.charAt(count);

            if (c == '-') {
                count += 1;
                continue;
            }

            if (c < '0' || c > '9') {
                return false;
            }

            count += 1;
        }

        return true;
    }

    private static String lookupErrorString(Context context, int statusCode) {
        String resourceName;
        Resources resources;
        int resourceId;

        // Negative codes use a separate prefix, e.g. -5 gives "vlplay_error_neg_5" and 404 gives
        // "vlplay_error_404".
        resourceName = (statusCode < 0) ? ("vlplay_error_neg_" + (-statusCode)) : ("vlplay_error_" + statusCode);
        resources = context.getResources();
        resourceId = resources.getIdentifier(resourceName, "string", context.getPackageName());
        // getIdentifier returns 0 when no such string resource exists.
        if (resourceId == 0) {
            return null;
        }

        try {
            return resources.getString(resourceId);
        }
        catch (Resources.NotFoundException ignored) {
            return null;
        }
    }
}
