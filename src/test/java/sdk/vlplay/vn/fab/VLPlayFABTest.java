/*
 * Robolectric tests for the floating button and the help centre it opens, driven by synthetic
 * touch events and the SDK's public calls. Each test starts from freshFab with a backend on a free
 * port. shownBall configures the button and shows it over a resumed activity, and tap, drag and
 * centre turn screen points into event sequences sent to the button. The checks cover when the
 * button appears, how it snaps to an edge and saves its position, the close-zone window shown
 * during a press, reopening the help centre while it is open, and which configuration wins when
 * one is set before attaching.
 */
package sdk.vlplay.vn.fab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import account.ui.PanelType;
import com.cocos.game.AppActivity;
import com.cocos.game.JsJavaBridge;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import sdk.vlplay.vn.tracking.VLPlaySDKManager;
import testsupport.Await;
import testsupport.Backend;
import testsupport.Player;

@RunWith(RobolectricTestRunner.class)
public class VLPlayFABTest {

    @Rule
    public final Backend backend = Backend.onFreePort();

    @Before
    public void setUp() throws Exception {
        FabTests.freshFab();
    }

    @Test
    public void buttonShowsAfterSignInOpensTheHelpCentreSnapsToAnEdgeAndHidesOnTheCloseZone() throws Exception {
        AppActivity game = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Starting AppActivity points ApiConnection at the sdkconfig's URL, so it is pointed back
        // at this test's server before signing up.
        backend.pointSdkHere();
        Player.signUp(game, "fabplayer1", "secret123");
        // Signing up alone shows no button; the game's login call through the bridge is what
        // brings it up.
        assertNull(FabTests.ball(game));

        JsJavaBridge.callPlatformFunc("{\"func\":\"login\"}");
        Await.until(() -> FabTests.ball(game) != null);
        FloatingButton ball = FabTests.ball(game);

        tap(ball);
        Dialog hud = ShadowDialog.getLatestDialog();
        assertTrue(VLPlayFAB.isHudVisible());
        assertTrue(hud.isShowing());
        // The help centre is closed through its own close label rather than through the dialog
        // API.
        FabTests.text(hud.getWindow().getDecorView(), "✕").performClick();
        FabTests.idle(100);
        assertFalse(hud.isShowing());

        int width = game.getResources().getDisplayMetrics().widthPixels;
        float[] c = centre(ball);
        // The release point is 20 px left of the screen middle, so it falls on the left half and
        // the button snaps to the left edge. There lp.x is 16, and the stored x is the button's
        // centre: with a size of 100 that is 50 + 16 = 66.
        drag(ball, c[0], c[1], width / 2f - 20, c[1]);
        // The wait gives the snap time to settle before the layout params and preferences are
        // read.
        FabTests.idle(600);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) ball.getLayoutParams();
        assertEquals(Gravity.TOP | Gravity.START, lp.gravity);
        assertEquals(16, lp.x);
        assertEquals(ball.getSize() / 2 + 16,
                game.getSharedPreferences("vlsdk_fab", Context.MODE_PRIVATE).getInt("vlsdk_fab_pos_x", -1));

        c = centre(ball);
        // Dropping at the horizontal middle, 72 px from the top, lands in the close zone, which
        // removes the button and turns off isVisible.
        drag(ball, c[0], c[1], width / 2f, 40 + 32);
        FabTests.idle(400);
        assertNull(FabTests.ball(game));
        assertFalse(VLPlayFAB.isVisible());
    }

    @Test
    public void closeZoneGoesAwayWhenAPressEndsWithoutADrop() throws Exception {
        Activity activity = shownBall();
        FloatingButton ball = FabTests.ball(activity);
        float[] c = centre(ball);
        // Both presses share one down time; only the event times advance.
        long down = SystemClock.uptimeMillis();

        // a still long press
        ball.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, c[0], c[1], 0));
        // Holding still for 500 ms is enough to bring up the close-zone window.
        FabTests.idle(500);
        assertNotNull(closeZone(activity));
        ball.dispatchTouchEvent(MotionEvent.obtain(down, down + 500, MotionEvent.ACTION_UP, c[0], c[1], 0));
        FabTests.idle(400);
        assertNull(closeZone(activity));

        // a cancelled press
        ball.dispatchTouchEvent(MotionEvent.obtain(down, down + 600, MotionEvent.ACTION_DOWN, c[0], c[1], 0));
        FabTests.idle(50);
        assertNotNull(closeZone(activity));
        // A cancel must remove the zone just as an up does, but it must not hide the button.
        ball.dispatchTouchEvent(MotionEvent.obtain(down, down + 650, MotionEvent.ACTION_CANCEL, c[0], c[1], 0));
        FabTests.idle(400);
        assertNull(closeZone(activity));
        assertNotNull(FabTests.ball(activity));
    }

    @Test
    public void helpCentreOpenedOverAnOpenOneStaysOpenAndTheBackKeyStillClosesIt() throws Exception {
        Activity activity = shownBall();
        tap(FabTests.ball(activity));
        assertTrue(VLPlayFAB.isHudVisible());

        // Asking for the help centre again while it is open must leave it showing.
        VLPlaySDKManager.showHudWithTab(PanelType.ACCOUNT);
        FabTests.idle(300);
        assertTrue(VLPlayFAB.isHudVisible());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // A guest-upgrade broadcast while the help centre is open must also keep it showing.
        HudBroadcaster.broadcast("fab.guest_upgrade_success", "account");
        FabTests.idle(300);
        Dialog hud = ShadowDialog.getLatestDialog();
        assertTrue(VLPlayFAB.isHudVisible());
        assertTrue(hud.isShowing());

        // cancel is what a dialog's back key does by default, so this stands for pressing back.
        hud.cancel();
        FabTests.idle(300);
        assertFalse(VLPlayFAB.isHudVisible());
    }

    @Test
    public void aConfigSetBeforeAttachingWinsOverTheStoredOne() throws Exception {
        Application app = (Application) RuntimeEnvironment.getApplication();
        // The stored configuration turns the button off and is committed synchronously, so it is
        // on disk before configure runs.
        app.getSharedPreferences("vlsdk_fab", Context.MODE_PRIVATE).edit()
                .putString("vlsdk_fab_local_config", "{\"enabled\":false}").commit();
        Map<String, Object> config = new HashMap<>();
        config.put("enabled", true);
        config.put("tabs", Arrays.asList("account"));

        // configure runs before attachToApplication, and the config it sets wins: the button
        // shows, and the stored config is rewritten with enabled true.
        VLPlayFAB.configure(config);
        VLPlayFAB.shared().attachToApplication(app);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VLPlaySDKManager.showFloatingBall();
        FabTests.idle(100);

        assertNotNull(FabTests.ball(activity));
        assertTrue(app.getSharedPreferences("vlsdk_fab", Context.MODE_PRIVATE)
                .getString("vlsdk_fab_local_config", "").contains("\"enabled\":true"));
    }

    /** The button, configured on and shown over a resumed activity by the SDK's own calls. */
    private static Activity shownBall() {
        // Configures the button on with an account tab only, through the SDK's entry point rather
        // than VLPlayFAB directly.
        Map<String, Object> config = new HashMap<>();
        config.put("enabled", true);
        config.put("tabs", Arrays.asList("account"));
        VLPlaySDKManager.configureFAB((Application) RuntimeEnvironment.getApplication(), config);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VLPlaySDKManager.showFloatingBall();
        FabTests.idle(100);
        assertNotNull(FabTests.ball(activity));
        return activity;
    }

    /**
     * Returns the first attached window view that is neither the button nor the activity's own
     * decor view, or null when there is none. It relies on the close zone being the only other
     * window in the test.
     */
    private static View closeZone(Activity activity) {
        for (View view : FabTests.windows(activity)) {
            if (view.isAttachedToWindow() && !(view instanceof FloatingButton)
                    && view != activity.getWindow().getDecorView()) {
                return view;
            }
        }
        return null;
    }

    private static float[] centre(FloatingButton ball) {
        int[] loc = new int[2];
        ball.getLocationOnScreen(loc);
        // getSize is used for both width and height of the button when finding its centre.
        return new float[] {loc[0] + ball.getSize() / 2f, loc[1] + ball.getSize() / 2f};
    }

    /**
     * Sends a down and an up at the same point 50 ms apart with no move, then idles so the dialog
     * a tap opens can show.
     */
    private static void tap(FloatingButton ball) {
        float[] c = centre(ball);
        long t = SystemClock.uptimeMillis();
        ball.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c[0], c[1], 0));
        ball.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, c[0], c[1], 0));
        FabTests.idle(100);
    }

    /**
     * Sends a down, a move to the midpoint and a move to the target, each 40 ms apart with 20 ms
     * idles so posted work runs between them. The final up is not followed by an idle, so callers
     * wait for the snap or removal themselves.
     */
    private static void drag(FloatingButton ball, float fromX, float fromY, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        ball.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        FabTests.idle(20);
        ball.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, 0));
        FabTests.idle(20);
        ball.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_MOVE, toX, toY, 0));
        FabTests.idle(20);
        ball.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, toX, toY, 0));
    }
}
