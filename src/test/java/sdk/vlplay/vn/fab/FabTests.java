package sdk.vlplay.vn.fab;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import action.ActionType;
import app.network.VLPlayConnection;
import app.sdk.SdkConfig;
import app.sdk.SdkUtils;
import app.util2.PreferenceUtil;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import sdk.vlplay.vn.tracking.VLPlaySDKManager;
import testsupport.Await;
import testsupport.Reply;

/** Shared steps of the floating-button, help-centre and support tests. */
public final class FabTests {

    private FabTests() {
    }

    /** Each test's Application is new: the FAB singleton, attached to an earlier one, is dropped. */
    public static void freshFab() throws Exception {
        Field shared = VLPlayFAB.class.getDeclaredField("sharedInstance");
        shared.setAccessible(true);
        shared.set(null, null);
    }

    public static Reply send(Activity activity, ActionType type, String path, JSONObject body, String method) {
        Reply reply = new Reply();
        String token = SdkUtils.getSdkClient(activity).getString(SdkConfig.ACCESS_TOKEN_KEY);
        new VLPlayConnection(activity, reply).sendRequestWithOptions(type, path, body, method, false,
                token == null || token.isEmpty() ? "" : "Bearer " + token);
        Await.until(() -> reply.done);
        return reply;
    }

    /**
     * Signs up through the backend and stores the session where the SDK reads it (prefs and, unless
     * only the stored session is wanted, the user model); returns the account id.
     */
    public static String signUp(Activity activity, String username, boolean inMemory) throws Exception {
        Reply reply = send(activity, ActionType.TYPE_ACTION_REGISTER, "/api/v1/signup",
                new JSONObject().put("username", username).put("password", "secret123"), "POST");
        JSONObject data = new JSONObject(reply.body).getJSONObject("data");
        JSONObject tokens = data.getJSONObject("tokens");
        String accountId = data.getJSONObject("player").getString("_id");
        PreferenceUtil prefs = SdkUtils.getSdkClient(activity);
        prefs.putStringSync(SdkConfig.ACCESS_TOKEN_KEY, tokens.getString("accessToken"));
        prefs.putStringSync(SdkConfig.REFRESH_TOKEN_KEY, tokens.getString("refreshToken"));
        prefs.putStringSync(SdkConfig.ACCOUNT_ID_KEY, accountId);
        prefs.putStringSync(SdkConfig.USERNAME_KEY, username);
        if (inMemory) {
            VLPlaySDKManager.userModel.setAccessToken(tokens.getString("accessToken"));
            VLPlaySDKManager.userModel.setRefreshToken(tokens.getString("refreshToken"));
            VLPlaySDKManager.userModel.setAccountId(accountId);
            VLPlaySDKManager.userModel.setAccountName(username);
            VLPlaySDKManager.userModel.setGuest(false);
        }
        return accountId;
    }

    /** Views the activity's window manager holds (its own window, the ball, the close zone). */
    public static List<View> windows(Activity activity) {
        return ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
    }

    public static FloatingButton ball(Activity activity) {
        for (View view : windows(activity)) {
            if (view instanceof FloatingButton && view.isAttachedToWindow()) return (FloatingButton) view;
        }
        return null;
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** All views of the tree of the given type, in drawing order. */
    public static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), type, found);
        }
    }

    /** The first shown TextView (or Button) whose text equals the given one. */
    public static TextView text(View root, String text) {
        for (TextView view : all(root, TextView.class)) {
            if (view.isShown() && text.contentEquals(view.getText())) return view;
        }
        return null;
    }

    /** Whether some shown TextView's text contains the given one. */
    public static boolean shows(View root, String part) {
        for (TextView view : all(root, TextView.class)) {
            if (view.isShown() && view.getText().toString().contains(part)) return true;
        }
        return false;
    }
}
