/*
 * Covers the platform functions that the game's script calls through JsJavaBridge: clipboard,
 * toasts, logout, restart, exit, rotation, host notices, popups, and the language and orientation
 * settings. Every test starts AppActivity with the recorded game messages cleared, then sends JSON
 * calls through game, which idles the main looper so that posted work has run before the
 * assertions. received checks for a message in the exact form the game's script receives it.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.Process;
import android.view.Surface;
import android.widget.TextView;
import android.widget.Toast;

import app.dialog.ImageButtonDialog;
import app.dialog.TextButtonDialog;
import app.sdk.SdkConfig;
import app.sdk.SdkUtils;
import app.util.PreferenceUtil;

import com.cocos.lib.CocosJavascriptJavaBridge;

import java.security.Permission;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import resources.IdRes;
import sdk.vlplay.vn.activity.AccountInfoActivity;
import sdk.vlplay.vn.activity.LoginActivity;
import sdk.vlplay.vn.tracking.VLPlaySDKManager;

@RunWith(RobolectricTestRunner.class)
public class PlatformSDKTest {

    /**
     * Clears the recorded messages first, so received sees only what this test caused.
     */
    private static AppActivity startGame() {
        CocosJavascriptJavaBridge.clear();
        return Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /**
     * Idles the main looper after each call, because many functions post their work instead of
     * running it inline.
     */
    private static void game(String json) {
        JsJavaBridge.callPlatformFunc(json);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Matches the whole evaluated script line, so the message text has to match exactly.
     */
    private static boolean received(String message) {
        return CocosJavascriptJavaBridge.getEvaluated().contains("window.JavaBridge.registerNativeCall('" + message + "')");
    }

    @Test
    public void copyClipboardPutsTheTextOnTheClipboard() {
        AppActivity activity = startGame();
        game("{\"func\":\"copyClipboard\",\"content\":\"GIFT-2026\"}");

        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("GIFT-2026", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void alertShowsAToastLongOnlyAboveThreeSeconds() {
        startGame();
        // A time of 3 gives LENGTH_SHORT and 4 gives LENGTH_LONG, so a long toast needs more than
        // three seconds.
        game("{\"func\":\"alert\",\"msg\":\"Saved\",\"time\":3}");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());

        game("{\"func\":\"alert\",\"msg\":\"Server busy\",\"time\":4}");
        assertEquals("Server busy", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void logoutAndSwitchAccountEndTheSessionAndTellTheGame() {
        // The session is stored before the game starts, so clinetInit loads it into userModel.
        PreferenceUtil stored = SdkUtils.getSdkClient(RuntimeEnvironment.getApplication());
        stored.putStringSync(SdkConfig.ACCESS_TOKEN_KEY, "access-1");
        stored.putStringSync(SdkConfig.ACCOUNT_ID_KEY, "acc-1");
        startGame();
        game("{\"func\":\"clinetInit\"}");
        assertEquals("access-1", VLPlaySDKManager.userModel.getAccessToken());

        game("{\"func\":\"logout\"}");
        assertTrue(received("onLogout|"));
        // Logout leaves an empty string in storage and in memory, not a missing value.
        assertEquals("", stored.getString(SdkConfig.ACCESS_TOKEN_KEY));
        assertEquals("", VLPlaySDKManager.userModel.getAccessToken());

        // The messages are cleared again, so the next onLogout check can only pass if
        // switchAuccount sends its own.
        CocosJavascriptJavaBridge.clear();
        // The function name is spelled the way the game's script sends it.
        game("{\"func\":\"switchAuccount\"}");
        assertTrue(received("onLogout|"));
    }

    @Test
    public void onRestartRelaunchesTheGameInAFreshProcess() {
        AppActivity activity = startGame();
        game("{\"func\":\"onRestart\"}");

        Intent relaunch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), relaunch.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK makes the relaunch start a fresh task instead of stacking on
        // the old one.
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(activity.isFinishing());
        // The process kill is recorded by ShadowProcess, so the test JVM keeps running.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void doExitClosesTheGameAndEndsTheProcess() {
        AppActivity activity = startGame();
        // -1 stays in place if exit is never attempted, so the check of 0 fails in that case.
        int[] exitStatus = {-1};
        SecurityManager previous = System.getSecurityManager();
        // The security manager turns System.exit into a recorded status and an exception.
        // checkPermission is left empty so that all other operations still go through.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                // Throwing stops the JVM from exiting, so the test can go on.
                throw new SecurityException("exit blocked by the test");
            }
        });
        try {
            game("{\"func\":\"doExit\"}");
        } finally {
            // Restored in finally, so that later tests run under the previous manager even if the
            // call throws.
            System.setSecurityManager(previous);
        }
        assertTrue(activity.isFinishing());
        assertEquals(0, exitStatus[0]);
    }

    /** Every login builds the orientation helper again; one turn still reaches the game once. */
    @Test
    public void rotationAfterLoginReachesTheGameOnce() {
        startGame();
        game("{\"func\":\"clinetInit\"}");
        // Three logins build the orientation helper three times over.
        game("{\"func\":\"login\"}");
        game("{\"func\":\"login\"}");
        game("{\"func\":\"login\"}");

        ShadowDisplay display = shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.view.WindowManager.class).getDefaultDisplay());
        display.setRotation(Surface.ROTATION_90);
        shadowOf(Looper.getMainLooper()).idle();

        String rotation = "window.JavaBridge.registerNativeCall('rotation|90')";
        // A count of 1 shows that earlier helpers do not also send the rotation. The full message
        // list is the failure text.
        assertEquals(CocosJavascriptJavaBridge.getEvaluated().toString(), 1,
                Collections.frequency(CocosJavascriptJavaBridge.getEvaluated(), rotation));
    }

    @Test
    public void hostNoticeGoesToTheHostListenerElseToAToast() {
        startGame();
        // No notice listener is set yet, so a sticky notice falls back to a long toast.
        VLPlaySDKManager.emitHostNotice("Maintenance at 10:00", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Maintenance at 10:00", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

        String[] heard = new String[1];
        VLPlaySDKManager.setNoticeListener(new VLPlaySDKManager.NoticeListener() {
            @Override
            public void onNotice(String message, boolean isSticky) {
                heard[0] = message;
            }

            @Override
            public void onNoticeCleared() {
            }
        });
        // Resetting the toasts means a null latest toast below proves that no toast was shown.
        ShadowToast.reset();
        VLPlaySDKManager.emitHostNotice("Gift sent", false);
        shadowOf(Looper.getMainLooper()).idle();
        // The listener is static, so it is cleared before the assertions in case later tests would
        // otherwise inherit it.
        VLPlaySDKManager.setNoticeListener(null);
        assertEquals("Gift sent", heard[0]);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void gamePopupShowsTheMessageAndOnlyItsButtonClosesIt() {
        startGame();
        VLPlaySDKManager.showPopupGame("Event starts at 20:00");
        shadowOf(Looper.getMainLooper()).idle();

        TextButtonDialog popup = (TextButtonDialog) ShadowDialog.getLatestDialog();
        assertEquals("Event starts at 20:00", ((TextView) popup.findViewById(IdRes.messageText)).getText().toString());
        // The popup can be closed neither by back nor by a touch outside it.
        assertFalse(shadowOf(popup).isCancelable());
        assertFalse(shadowOf(popup).isCancelableOnTouchOutside());
        popup.findViewById(IdRes.okButton).performClick();
        assertFalse(popup.isShowing());
    }

    @Test
    public void identityRequiredPopupOpensTheAccountCentre() {
        AppActivity activity = startGame();
        VLPlaySDKManager.showPopupIdentityVerificationRequired();
        shadowOf(Looper.getMainLooper()).idle();

        ImageButtonDialog popup = (ImageButtonDialog) ShadowDialog.getLatestDialog();
        popup.findViewById(IdRes.okButton).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AccountInfoActivity.class.getName(), opened.intent.getComponent().getClassName());
        // The account centre is opened for a result with request code 300.
        assertEquals(300, opened.requestCode);
    }

    @Test
    public void languageAndOrientationSettingsApplyToTheLoginScreen() {
        AppActivity activity = startGame();
        // Both settings are made before login, so the login screen is created with them.
        VLPlaySDKManager.setLanguage(activity, "en");
        VLPlaySDKManager.setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        game("{\"func\":\"login\"}");

        Intent next = shadowOf(activity).getNextStartedActivity();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, login.getRequestedOrientation());
        assertEquals("en", login.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
