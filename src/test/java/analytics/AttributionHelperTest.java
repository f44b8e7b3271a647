/*
 * Checks that AppsFlyer's conversion data is turned into utm_* attribution params, and that a
 * guest sign-up started through the game's JS bridge sends them. The backend then keeps them on
 * the new account, and the stored copy is read out of BackendServer by reflection.
 */
package analytics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import backend.BackendServer;

import com.appsflyer.AppsFlyerLib;
import com.cocos.game.AppActivity;
import com.cocos.game.JsJavaBridge;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import res.IdRes;
import sdk.vlplay.vn.activity.LoginActivity;
import sdk.vlplay.vn.tracking.VLPlaySDKManager;
import testsupport.Await;
import testsupport.Backend;

@RunWith(RobolectricTestRunner.class)
public class AttributionHelperTest {

    @Rule
    public final Backend backend = Backend.atConfiguredUrl();

    /** J47: AppsFlyer's install attribution is stored and sent with the sign-up, which the server keeps. */
    @Test
    public void installAttributionIsStoredAndSentWithTheSignUp() throws Exception {
        AppActivity game = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Waiting for app_launch means the tracker has started before the conversion data is
        // delivered.
        Await.until(() -> AppsFlyerLib.getInstance().getLoggedEvents().stream().anyMatch(e -> e.name.equals("app_launch")));
        Map<String, Object> conversion = new HashMap<>();
        conversion.put("af_status", "Non-organic");
        conversion.put("media_source", "facebook_ads");
        conversion.put("campaign", "tet_2027");
        conversion.put("is_first_launch", false);
        AppsFlyerLib.getInstance().deliverConversionData(conversion);
        // media_source is stored as utm_source.
        assertEquals("facebook_ads", AttributionHelper.getAttributionParams(game).get("utm_source"));

        JsJavaBridge.callPlatformFunc("{\"func\":\"login\"}");
        // Runs the main-looper work that the bridge call posted, so the login activity has been
        // started before its intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent login = shadowOf(game).getNextStartedActivity();
        Robolectric.buildActivity(LoginActivity.class, login).setup().get().findViewById(IdRes.btn_guest).performClick();
        // The guest sign-up has finished once the account name is set.
        Await.until(() -> VLPlaySDKManager.userModel.getAccountName() != null);

        JSONObject kept = attributionKeptFor(backend.server(), VLPlaySDKManager.userModel.getAccountName());
        assertEquals("facebook_ads", kept.getString("utm_source"));
        assertEquals("tet_2027", kept.getString("utm_campaign"));
        // The device's AppsFlyer UID is sent as appsflyer_id.
        assertEquals(AppsFlyerLib.getInstance().getAppsFlyerUID(game), kept.getString("appsflyer_id"));
    }

    /** The stand-in keeps the utm_* and appsflyer_id of a sign-up body in the account; it has no accessor for them. */
    private static JSONObject attributionKeptFor(BackendServer server, String username) throws Exception {
        // Reads the private byUsername map, then the account's attribution field; both names are
        // fixed strings, so renaming either field in BackendServer breaks this helper at run time.
        Field byUsername = BackendServer.class.getDeclaredField("byUsername");
        byUsername.setAccessible(true);
        Object account = ((Map<?, ?>) byUsername.get(server)).get(username);
        Field attribution = account.getClass().getDeclaredField("attribution");
        attribution.setAccessible(true);
        return (JSONObject) attribution.get(account);
    }
}
