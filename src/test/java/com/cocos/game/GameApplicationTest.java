/*
 * Checks the push integration across a whole session. Push starts from the fetched config, the
 * OneSignal external id follows sign-in and sign-out, and a notification click's deeplink reaches
 * the SDK's deep-link listener exactly once. The test signs in as a guest through the real
 * LoginActivity, started from the game's login bridge call.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import push.OneSignalBridge;
import res.IdRes;
import sdk.vlplay.vn.activity.LoginActivity;
import sdk.vlplay.vn.tracking.VLPlaySDKManager;
import testsupport.Await;
import testsupport.Backend;

@RunWith(RobolectricTestRunner.class)
public class GameApplicationTest {

    @Rule
    public final Backend backend = Backend.atConfiguredUrl();

    /** J49: push starts from the config, follows sign-in and sign-out, and routes a click's deeplink once. */
    @Test
    public void pushStartsFromTheConfigFollowsTheSessionAndRoutesAClick() throws Exception {
        AppActivity game = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Push is only set up after the config fetch, so the test waits before acting on the
        // session.
        Await.until(() -> OneSignalBridge.isInitialized(game));
        List<String> links = new ArrayList<>();
        // Each delivered link is recorded as action/path, so the list shows both the parse and how
        // many times it was delivered.
        VLPlaySDKManager.setDeepLinkListener((action, path, params, raw) -> links.add(action + "/" + path));

        JsJavaBridge.callPlatformFunc("{\"func\":\"login\"}");
        // Idling the main looper lets the login call post its start of LoginActivity, so the
        // intent is there to read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent login = shadowOf(game).getNextStartedActivity();
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        screen.findViewById(IdRes.btn_guest).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500)); // no AppsFlyer verdict: the guest sign-up goes after 1.5 s
        Await.until(() -> OneSignalBridge.getExternalId() != null);
        // After sign-in, the external id must equal the signed-in account id.
        assertEquals(VLPlaySDKManager.userModel.getAccountId(), OneSignalBridge.getExternalId());
        // The login screen also requests a permission, with this request code.
        assertEquals(9712, shadowOf(screen).getLastRequestedPermission().requestCode);

        JsJavaBridge.callPlatformFunc("{\"func\":\"logout\"}");
        // Logout must clear the external id again.
        Await.until(() -> OneSignalBridge.getExternalId() == null);

        OneSignalBridge.deliverClick(new JSONObject().put("deeplink", "vlplay://shop/gems"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("shop/gems"), links);
    }
}
