/*
 * Robolectric tests of the anti-addiction session. startAndSignIn turns the feature on in the
 * backend's remote config, starts the game and waits for the config. It then signs any previous
 * player out, signs a new one up and makes the game's init and login calls that start the session.
 * The manager's heartbeats and status checks lead to warning and kick popups, found with
 * awaitPopup and read with text, or to the daily notice screen. Instead of waiting real time,
 * tests set the last heartbeat back and force a heartbeat and a status check.
 */
package sdk.vlplay.vn.zenvario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import action.ActionType;
import app.dialog.ImageButtonDialog;
import app.sdk.SdkConfig;
import app.sdk.SdkUtils;
import com.cocos.game.AppActivity;
import com.cocos.game.JsJavaBridge;
import com.cocos.lib.CocosJavascriptJavaBridge;

import java.time.Duration;
import java.time.LocalTime;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import res.StringRes;
import resources.IdRes;
import sdk.vlplay.vn.activity.VLPlayZenvaRioNoticeActivity;
import sdk.vlplay.vn.tracking.VLPlaySDKManager;
import testsupport.Await;
import testsupport.Backend;
import testsupport.Player;
import testsupport.Screens;

/** The anti-addiction session (J34): status polls, heartbeats, the warning and kick popups, the daily notice. */
@RunWith(RobolectricTestRunner.class)
public class ZenvaRioManagerTest {

    @Rule
    public final Backend backend = Backend.atConfiguredUrl();

    /** Starts the game with anti-addiction on and signs a new player in through the game's login call. */
    private AppActivity startAndSignIn(String username) throws Exception {
        // The feature is set before the game starts, since the config is read at start.
        backend.server().remoteConfig().getJSONObject("features").getJSONObject("zenvaRio").put("enabled", true);
        AppActivity game = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Both the SDK flag and the manager's own config must be loaded before the session can
        // start.
        Await.until(() -> SdkConfig.zenvaRioEnabled && ZenvaRioManager.getConfig() != null);
        // Signs out whoever an earlier step left signed in, so each call starts a fresh player.
        VLPlaySDKManager.signOut(game, null);
        Player.signUp(game, username, "secret123");
        // The game's init call comes before login, as the game itself sends them; the function
        // name is used exactly as the bridge expects it.
        JsJavaBridge.callPlatformFunc("{\"func\":\"clinetInit\"}");
        JsJavaBridge.callPlatformFunc("{\"func\":\"login\"}");
        return game;
    }

    /**
     * Waits for the latest dialog to be a showing ImageButtonDialog; any other dialog on top keeps
     * the wait going.
     */
    private static ImageButtonDialog awaitPopup() {
        Await.until(() -> ShadowDialog.getLatestDialog() instanceof ImageButtonDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (ImageButtonDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog popup) {
        return ((TextView) popup.findViewById(IdRes.dialogMessage)).getText().toString();
    }

    @Test
    public void theSessionWarnsThenKicksAndTheKickSignsOut() throws Exception {
        // A new adult player has played 0 minutes, so a 20-minute daily limit leaves 20 minutes,
        // which is what the warning states.
        backend.server().antiAddictionConfig().getJSONObject("ageLimits").put("adultMaxMinutesPerDay", 20);
        AppActivity game = startAndSignIn("player3401");

        ImageButtonDialog warning = awaitPopup();
        assertEquals("Bạn còn 20 phút chơi game.", text(warning));
        warning.findViewById(IdRes.okButton).performClick();
        // Clears the recorded JavaScript calls, so the later check sees only what followed the
        // warning.
        CocosJavascriptJavaBridge.clear();

        // 25 minutes of play since the last heartbeat: the next one tells the server.
        ZenvaRioManager.setLastHeartbeatMillis(System.currentTimeMillis() - 25 * 60000L);
        ZenvaRioManager.sendHeartbeatNow();
        ZenvaRioManager.checkStatusNow();

        ImageButtonDialog kick = awaitPopup();
        String cooldown = game.getString(StringRes.aa_kick_cooldown);
        // Only the cooldown text before its %s placeholder is compared, since the filled-in part
        // varies.
        assertTrue(text(kick), text(kick).startsWith(cooldown.substring(0, cooldown.indexOf("%s"))));
        assertEquals(25, ZenvaRioManager.getLastStatus().getTotalPlayedMinutesToday());
        // The game hears of the kick as of any sign-out.
        assertTrue(CocosJavascriptJavaBridge.getEvaluated().contains("window.JavaBridge.registerNativeCall('onLogout|')"));
        kick.findViewById(IdRes.okButton).performClick();
        // Confirming the kick signs the player out: the stored access token becomes empty and the
        // session ends.
        assertEquals("", SdkUtils.getSdkClient(game).getString(SdkConfig.ACCESS_TOKEN_KEY));
        assertFalse(ZenvaRioManager.isSessionActive());
    }

    @Test
    public void theDailyNoticeShowsUntilAcknowledgedForTheDay() throws Exception {
        AppActivity game = startAndSignIn("player3402");
        // The first sign-in of the day opens the notice screen.
        Intent opened = Screens.awaitNextScreen(game);
        assertEquals(VLPlayZenvaRioNoticeActivity.class.getName(), opened.getComponent().getClassName());
        VLPlayZenvaRioNoticeActivity notice = Robolectric.buildActivity(VLPlayZenvaRioNoticeActivity.class, opened).setup().get();
        clickText(notice.getWindow().getDecorView(), "Tôi đã hiểu");
        assertTrue(notice.isFinishing());

        // A different player signs in after the acknowledgment, and no notice opens. So the
        // acknowledgment holds for the day, not only for the player who gave it.
        AppActivity again = startAndSignIn("player3403");
        Await.until(() -> ZenvaRioManager.isSessionActive());
        // Idling one more second gives a notice time to be started before asserting none was.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(Screens.nextScreen(again));
    }

    @Test
    public void aCurfewKickShowsTheCurfewMessageAgainAfterSigningBackIn() throws Exception {
        // The curfew runs from the current hour to the next, wrapping at midnight: at hour 23 it
        // is 23 to 0. It applies to adults, so the new player is kicked on sign-in.
        int hour = LocalTime.now().getHour();
        backend.server().antiAddictionConfig().getJSONObject("curfew")
                .put("startHour", hour).put("endHour", (hour + 1) % 24)
                .put("appliesTo", new JSONArray().put("adult"));
        AppActivity game = startAndSignIn("player3404");

        ImageButtonDialog kick = awaitPopup();
        assertEquals(game.getString(StringRes.aa_kick_curfew), text(kick));
        kick.findViewById(IdRes.okButton).performClick();
        assertFalse(ZenvaRioManager.isSessionActive());

        // Signing back in after the kick must show a fresh popup instance with the same curfew
        // message.
        Player.signIn(game, ActionType.TYPE_ACTION_LOGIN, "/api/v1/login",
                new JSONObject().put("username", "player3404").put("password", "secret123"));
        JsJavaBridge.callPlatformFunc("{\"func\":\"login\"}");

        ImageButtonDialog again = awaitPopup();
        assertNotSame(kick, again);
        assertEquals(game.getString(StringRes.aa_kick_curfew), text(again));
    }

    /**
     * Searches depth-first and clicks every TextView whose text matches; the return only stops
     * descending below a match, and sibling branches are still searched.
     */
    private static void clickText(android.view.View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            root.performClick();
            return;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                clickText(((android.view.ViewGroup) root).getChildAt(i), text);
            }
        }
    }
}
