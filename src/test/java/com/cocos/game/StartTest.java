/*
 * Checks that starting the game activity pulls the remote config from the test backend and applies
 * it, and that a second config fetch, started while the first is still running, still gets a
 * callback. Both tests rely on the Backend rule's server. The first edits the server's config
 * before start-up and polls the SDK's static state. The second calls SdkConfigManager directly and
 * records each callback's kind into its own array slot.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import app.demo.SdkConfigManager;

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
public class StartTest {

    @Rule
    public final Backend backend = Backend.atConfiguredUrl();

    @Test
    public void startFetchesAndAppliesTheRemoteConfig() throws Exception {
        // The hotline is changed before the activity starts, so the value the SDK later reports
        // can only come from this server.
        backend.server().remoteConfig().getJSONObject("support").put("hotline", "1900-4242");

        Robolectric.buildActivity(AppActivity.class).setup();

        Await.until(() -> "1900-4242".equals(VLPlaySDKManager.getSupportHotline()));
    }

    @Test
    public void aFetchAskedForWhileOneRunsIsAnsweredToo() {
        // The SDK is pointed at the backend here because this test never starts AppActivity, which
        // the first test relies on to find the configured URL.
        backend.pointSdkHere();
        Context app = RuntimeEnvironment.getApplication();
        String[] results = new String[2];

        // Both fetches are issued back to back on one thread, so the second one starts while the
        // first is still in flight.
        SdkConfigManager.fetchConfig(app, backend.server().getClientId(), recordInto(results, 0));
        SdkConfigManager.fetchConfig(app, backend.server().getClientId(), recordInto(results, 1));

        // Each slot stays null until its callback runs, so this waits for both answers in either
        // order. The second is expected to be an error, not silence.
        Await.until(() -> results[0] != null && results[1] != null);
        assertEquals("loaded", results[0]);
        assertEquals("error", results[1]);
    }

    /**
     * Writes only into its own index, so the two callbacks never overwrite each other's result.
     */
    private static SdkConfigManager.ConfigCallback recordInto(String[] results, int index) {
        return new SdkConfigManager.ConfigCallback() {
            @Override public void onConfigLoaded(app.demo.SdkConfig config) { results[index] = "loaded"; }
            @Override public void onConfigError(String message) { results[index] = "error"; }
        };
    }
}
