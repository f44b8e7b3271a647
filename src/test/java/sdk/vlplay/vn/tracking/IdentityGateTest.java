/*
 * Robolectric test that, when the remote config turns identity verification on, the game's login
 * call opens the mandatory identity screen. That screen hides its close button, ignores back and
 * offers sign-out instead.
 */
package sdk.vlplay.vn.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import app.demo.SdkConfigManager;
import com.cocos.game.AppActivity;
import com.cocos.game.JsJavaBridge;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import res.R;
import sdk.vlplay.vn.activity.VLPlayIdentityActivity;
import testsupport.Await;
import testsupport.Backend;
import testsupport.Player;
import testsupport.Screens;

/** The identity gate after sign-in (J33). */
@RunWith(RobolectricTestRunner.class)
public class IdentityGateTest {

    @Rule
    public final Backend backend = Backend.atConfiguredUrl();

    @Test
    public void withIdentityRequiredTheMandatoryIdentityScreenOpensAfterSignIn() throws Exception {
        // The feature is switched on before the game starts, so the config fetched at start
        // already includes it.
        backend.server().remoteConfig().getJSONObject("features").put("identityVerification", true);
        AppActivity game = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Waits for the config to load, so that the gate is active by the time of sign-in.
        Await.until(() -> SdkConfigManager.getConfig() != null && SdkConfigManager.getConfig().isIdentityVerification());
        Player.signUp(game, "player3301", "secret123");

        JsJavaBridge.callPlatformFunc("{\"func\":\"login\"}");
        Intent opened = Screens.awaitNextScreen(game);

        assertEquals(VLPlayIdentityActivity.class.getName(), opened.getComponent().getClassName());
        VLPlayIdentityActivity screen = Robolectric.buildActivity(VLPlayIdentityActivity.class, opened).setup().get();
        assertEquals(View.GONE, screen.findViewById(R.id.close_btn).getVisibility());
        // Back must not finish the screen, leaving the logout button as the only way out.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        assertTrue(screen.findViewById(R.id.logout_btn).isShown());
    }
}
