/*
 * Checks that a commitUserInfo call with subType 8 from the game's script stores the zone and role
 * in SdkConfig and logs an af_choose_server event to AppsFlyer. The game starts against the
 * backend at the configured URL, because the event is only sent after that start's config fetch.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;

import app.sdk.SdkConfig;

import com.appsflyer.AppsFlyerLib;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.Await;
import testsupport.Backend;

@RunWith(RobolectricTestRunner.class)
public class CommitUserInfoTest {

    /** The tracking event leaves only once the start's own config fetch has set up AppsFlyer. */
    @Rule
    public final Backend backend = Backend.atConfiguredUrl();

    @Test
    public void chooseServerKeepsZoneAndRoleForOrdersAndTracksTheServer() {
        Robolectric.buildActivity(AppActivity.class).setup();
        // subType 8 is the case that stores the zone and role and tracks the choice of server.
        JsJavaBridge.callPlatformFunc("{\"func\":\"commitUserInfo\",\"subType\":8,\"zoneId\":\"12\","
                + "\"zoneName\":\"S12 Phoenix\",\"roleId\":\"r-77\",\"roleName\":\"Hero\",\"roleLevel\":\"5\"}");

        // The event is only logged after the config fetch has set AppsFlyer up, so the test waits
        // for it.
        Await.until(() -> AppsFlyerLib.getInstance().getLoggedEvents().stream()
                .anyMatch(e -> "af_choose_server".equals(e.name)));
        AppsFlyerLib.LoggedEvent event = AppsFlyerLib.getInstance().getLoggedEvents().stream()
                .filter(e -> "af_choose_server".equals(e.name)).findFirst().get();
        // The tracked server id is "s12", which is not the stored zone id "12".
        assertEquals("s12", event.values.get("server_id"));
        // Where the order (GooglePlayBillingHelper) and the ticket (SupportTab) read them.
        assertEquals("12", SdkConfig.serverId);
        assertEquals("r-77", SdkConfig.roleId);
        assertEquals("Hero", SdkConfig.roleName);
    }
}
