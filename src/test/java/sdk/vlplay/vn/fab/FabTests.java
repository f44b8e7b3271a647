/*
 * Static helpers shared by the floating-button, help-centre and support tests. They reset the FAB
 * singleton and send authorised API calls with the stored token. They also list the activity's
 * window-manager views to find the floating ball, advance the main looper, and search view trees
 * for shown text.
 */
package sdk.vlplay.vn.fab;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import action.ActionType;
import app.sdk.SdkConfig;
import app.sdk.SdkUtils;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import testsupport.Player;
import testsupport.Reply;

/** Shared steps of the floating-button, help-centre and support tests. */
public final class FabTests {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private FabTests() {
    }

    /** Each test's Application is new: the FAB singleton, attached to an earlier one, is dropped. */
    public static void freshFab() throws Exception {
        // Clears the static sharedInstance field through reflection so the next use creates a new
        // FAB for the current Application.
        Field shared = VLPlayFAB.class.getDeclaredField("sharedInstance");
        shared.setAccessible(true);
        shared.set(null, null);
    }

    public static Reply send(Activity activity, ActionType type, String path, JSONObject body, String method) {
        // The access token is read from the SDK client's stored values. A null or empty token
        // sends an empty authorisation string; otherwise it is sent as "Bearer <token>".
        String token = SdkUtils.getSdkClient(activity).getString(SdkConfig.ACCESS_TOKEN_KEY);
        return Player.call(activity, type, path, body, method, token == null || token.isEmpty() ? "" : "Bearer " + token);
    }

    /** Views the activity's window manager holds (its own window, the ball, the close zone). */
    public static List<View> windows(Activity activity) {
        // Views added through this activity's window manager, in the order Robolectric's shadow
        // keeps them.
        return ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
    }

    public static FloatingButton ball(Activity activity) {
        for (View view : windows(activity)) {
            // Only an attached FloatingButton counts, so one still listed after being detached is
            // skipped; null means no ball is showing.
            if (view instanceof FloatingButton && view.isAttachedToWindow()) return (FloatingButton) view;
        }
        return null;
    }

    public static void idle(long millis) {
        // Moves the main looper's clock forward and runs every task that falls due within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** All views of the tree of the given type, in drawing order. */
    public static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        // Pre-order walk: a parent is added before its children, and children in index order.
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), type, found);
        }
    }

    /** The first shown TextView (or Button) whose text equals the given one. */
    public static TextView text(View root, String text) {
        for (TextView view : all(root, TextView.class)) {
            // isShown also requires every ancestor to be visible, and the text must match whole.
            if (view.isShown() && text.contentEquals(view.getText())) return view;
        }
        return null;
    }

    /** Whether some shown TextView's text contains the given one. */
    public static boolean shows(View root, String part) {
        for (TextView view : all(root, TextView.class)) {
            // Substring match on shown TextViews, for messages whose full text varies.
            if (view.isShown() && view.getText().toString().contains(part)) return true;
        }
        return false;
    }
}
