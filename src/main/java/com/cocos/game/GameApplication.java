package com.cocos.game;

import androidx.multidex.MultiDexApplication;

import push.OneSignalBridge;

import org.json.JSONObject;

import sdk.vlplay.vn.tracking.VLPlaySDKManager;

public class GameApplication extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        // The click listener is added only if the hub is already initialised here. Otherwise
        // bootstrapOneSignalIfNeeded adds the same routing once the server config starts the hub.
        if (OneSignalBridge.isInitialized(this)) {
            OneSignalBridge.getNotifications().addClickListener(event -> {
                JSONObject dataObj = event.getNotification().getAdditionalData();
                // Missing data or a missing key gives "". Blank links are not passed on.
                String deepLink = (dataObj != null) ? dataObj.optString("deeplink", "") : "";
                if (!deepLink.trim().isEmpty()) VLPlaySDKManager.handleDeepLink(deepLink);
            });
        }
        VLPlaySDKManager.initApplication(this, 1);
    }
}
