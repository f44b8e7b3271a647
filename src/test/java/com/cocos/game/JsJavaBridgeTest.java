/*
 * Checks two bridge calls from the game's script. clinetInit sends a pfInit message holding the
 * package name and pid. login with no stored session opens LoginActivity.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.cocos.lib.CocosJavascriptJavaBridge;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sdk.vlplay.vn.activity.LoginActivity;

@RunWith(RobolectricTestRunner.class)
public class JsJavaBridgeTest {

    @Test
    public void clinetInitSendsDeviceAndPackageToTheGame() throws Exception {
        // Clearing the recorded messages makes pfInit the first one received.
        CocosJavascriptJavaBridge.clear();
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        JsJavaBridge.callPlatformFunc("{\"func\":\"clinetInit\"}");
        shadowOf(Looper.getMainLooper()).idle();

        List<String> received = CocosJavascriptJavaBridge.getEvaluated();
        String first = received.get(0);
        String prefix = "window.JavaBridge.registerNativeCall('pfInit|";
        assertTrue(first, first.startsWith(prefix));
        // The JSON is taken out by cutting off the prefix and the trailing two characters "')".
        // For example, "...pfInit|{\"pid\":..}')" leaves "{\"pid\":..}".
        JSONObject init = new JSONObject(first.substring(prefix.length(), first.length() - 2));
        assertEquals(activity.getPackageName(), init.getString("packageName"));
        // The pid has to be the one the game is configured with.
        assertEquals("vlgshop_1", init.getString("pid"));
    }

    @Test
    public void loginWithoutStoredSessionOpensTheLoginScreen() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Nothing was stored before the start, so login cannot resume a session and has to open
        // the login screen.
        JsJavaBridge.callPlatformFunc("{\"func\":\"login\"}");
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
    }
}
