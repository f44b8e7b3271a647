package com.cocos.game;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sdk.vlplay.vn.tracking.VLPlaySDKManager;
import testsupport.Await;
import testsupport.Backend;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public final Backend backend = Backend.atConfiguredUrl();

    @Test
    public void startFetchesAndAppliesTheRemoteConfig() throws Exception {
        backend.server().remoteConfig().getJSONObject("support").put("hotline", "1900-4242");

        Robolectric.buildActivity(AppActivity.class).setup();

        Await.until(() -> "1900-4242".equals(VLPlaySDKManager.getSupportHotline()));
    }
}
