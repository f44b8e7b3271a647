/*
 * Converts dp to pixels using the display density, and wraps an activity in a light theme for
 * pages built in code. getTouchRadius derives its pixel radius from the same conversion.
 */
package account.ui;

import android.app.Activity;
import android.content.Context;
import android.view.ContextThemeWrapper;

/**
 * Size and context helpers for the views built in code by the floating button and its pages.
 */
public final class UiUtils {

    private UiUtils() {
    }

    /**
     * dp to pixels, rounded to the nearest pixel. For example 56dp at density 3 gives 168.
     */
    public static int dp(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The same conversion as dp(Context, float).
     */
    public static int dpToPx(Context context, float dp) {
        return dp(context, dp);
    }

    /**
     * Context for the help-center pages: the activity under a light theme, so the stock widgets
     * (inputs, spinners) draw dark on the white pages whatever the host game's theme is.
     */
    public static Context contextFor(Activity activity) {
        // A new wrapper is created on each call, and the activity's own theme is left unchanged.
        return new ContextThemeWrapper(activity, android.R.style.Theme_DeviceDefault_Light_NoActionBar);
    }

    /**
     * Hit radius in pixels of the 64dp close zone: a drop whose point lies within half the zone's
     * size of its centre counts as a drop on the zone.
     */
    public static int getTouchRadius(Activity activity) {
        // Halving after rounding: at density 2.75, 64dp is 176 pixels and the radius is 88. An odd
        // pixel count loses its half pixel.
        return dpToPx(activity, 64f) / 2;
    }
}
