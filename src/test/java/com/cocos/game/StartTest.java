package com.cocos.game;

import backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sdk.vlplay.vn.tracking.VLPlaySDKManager;
import testsupport.Await;
import testsupport.Backend;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private BackendServer backend;

    @Before
    public void setUp() {
        backend = Backend.startAtConfiguredUrl();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void startFetchesAndAppliesTheRemoteConfig() throws Exception {
        backend.remoteConfig().getJSONObject("support").put("hotline", "1900-4242");

        Robolectric.buildActivity(AppActivity.class).setup();

        Await.until(() -> "1900-4242".equals(VLPlaySDKManager.getSupportHotline()));
    }
}
