/*
 * An end-to-end check that events logged before the game activity starts are held, then sent to
 * AppsFlyer once it starts. Each is renamed or dropped according to the afEvents section of the
 * server's remote config and carries the common header fields. The test also checks that the
 * Firebase path keeps the original event name.
 */
package analytics;

import static analytics.AppsFlyerEvents.logged;
import static analytics.AppsFlyerEvents.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.cocos.game.AppActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdk.vlplay.vn.tracking.VLPlaySDKManager;
import testsupport.Await;
import testsupport.Backend;

@RunWith(RobolectricTestRunner.class)
public class AppsFlyerTrackerTest {

    /**
     * The backend listens at the SDK's configured URL, where the activity started below gets its
     * remote config.
     */
    @Rule
    public final Backend backend = Backend.atConfiguredUrl();

    /** J46: events logged before the start wait for AppsFlyer, then go renamed or dropped by the config, with the common header. */
    @Test
    public void eventsBeforeTheStartAreSentRenamedByTheConfigWithTheCommonHeader() throws Exception {
        // Edited on the server before the activity starts, so the config the SDK loads already
        // holds the mapping and the disabled list.
        JSONObject afEvents = backend.server().remoteConfig().getJSONObject("afEvents");
        afEvents.put("map", new JSONObject().put("level_up", "af_level_up").put("skip_intro", "af_skip_intro"));
        afEvents.put("disabled", new JSONArray().put("skip_intro"));
        VLPlaySDKManager.logEvent("level_up", Collections.singletonMap("level", 7));
        VLPlaySDKManager.logEvent("skip_intro");
        // Nothing is recorded yet: both events are held until AppsFlyer is started.
        assertTrue(AppsFlyerLib.getInstance().getLoggedEvents().isEmpty());

        Robolectric.buildActivity(AppActivity.class).setup();
        Await.until(() -> logged("af_level_up") != null);

        assertEquals(7, logged("af_level_up").values.get("level"));
        VLPlaySDKManager.logEvent("level_up", Collections.singletonMap("level", 8));
        // The event logged after the start is picked by its level of 8, so the header is read from
        // an event sent directly rather than from the queue.
        AppsFlyerLib.LoggedEvent e = AppsFlyerLib.getInstance().getLoggedEvents().stream()
                .filter(x -> x.name.equals("af_level_up") && Integer.valueOf(8).equals(x.values.get("level"))).findFirst().get();
        assertEquals(Boolean.FALSE, e.values.get("is_funnel"));
        assertFalse(((String) e.values.get("session_id")).isEmpty());
        assertFalse(((String) e.values.get("sdk_device_id")).isEmpty());
        assertTrue(((String) e.values.get("timestamp")).matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
        assertTrue(e.values.containsKey("customer_user_id"));
        // The disabled event is sent under neither its mapped name nor its original name.
        assertFalse(names().contains("af_skip_intro") || names().contains("skip_intro"));

        Bundle params = new Bundle();
        params.putInt("level", 7);
        VLPlaySDKManager.hitActivityFirebase("level_up", params);
        FirebaseAnalytics.LoggedEvent fb = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).getLoggedEvents().get(0);
        // Firebase gets the original name, not the afEvents mapping.
        assertEquals("level_up", fb.name);
        assertEquals(7, fb.params.getInt("level"));
    }
}
