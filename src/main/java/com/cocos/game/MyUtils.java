/*
 * Reads device facts from Android services through AppActivity.instance and reports them to the
 * game as "name|value" strings via JsJavaBridge.pushPlatformFunc. The getters return values
 * directly, while the refresh and rotation methods push messages and return nothing. Every method
 * that needs the activity returns early or yields 0 when it is null. Rotation is kept in the
 * shared static _orientation, which statusBarOrientation writes and statusBarOrientationChange
 * reads.
 */
package com.cocos.game;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;

/**
 * Device facts for the game: notch height, CPU ABI, battery, network and screen rotation. The
 * refresh and rotation methods push "name|value" messages through {@link JsJavaBridge}.
 */
public class MyUtils {
    /** Last rotation reported by ScreenOrientationHelper, in degrees; 0 until one arrives. */
    static int _orientation = 0;

    /** Height in pixels of the display cutout at the top of AppActivity's window; 0 without one. */
    static int getNotchHeight() {
        AppActivity activity = AppActivity.instance;
        // Display cutouts exist from API 28 (Android P), so older versions and a missing activity
        // both give 0.
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return 0;
        }
        // getRootWindowInsets returns null while the decor view is not attached, so a call made
        // too early in startup yields 0.
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        DisplayCutout cutout = insets != null ? insets.getDisplayCutout() : null;
        return cutout != null ? cutout.getSafeInsetTop() : 0;
    }

    static String getCPUABI() {
        // SUPPORTED_ABIS lists ABIs in order of preference, so index 0 is the primary one; an
        // empty array gives an empty string.
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
    }

    /** Pushes "battery|<percent>". */
    static void refreshbatterystate() {
        AppActivity activity = AppActivity.instance;
        if (activity == null) {
            return;
        }
        BatteryManager battery = (BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE);
        // With no BatteryManager the push still happens and reports 0.
        int percent = battery != null ? battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) : 0;
        JsJavaBridge.pushPlatformFunc("battery|" + percent);
    }

    /** Pushes "network|wifi", "network|mobile", "network|other" or "network|none". */
    static void refreshNetworkState() {
        AppActivity activity = AppActivity.instance;
        if (activity == null) {
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        String type;
        // The connected check comes first, so a known network type that is not connected still
        // reports none.
        if (info == null || !info.isConnected()) {
            type = "none";
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            type = "wifi";
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            type = "mobile";
        } else {
            type = "other";
        }
        JsJavaBridge.pushPlatformFunc("network|" + type);
    }

    /** Stores the new rotation and pushes "rotation|<degrees>". */
    static void statusBarOrientation(int orientation) {
        // Stored before the message is built because statusBarOrientationChange reads this field;
        // for example, 270 pushes "rotation|270".
        _orientation = orientation;
        JsJavaBridge.pushPlatformFunc("rotation|" + statusBarOrientationChange());
    }

    /** The current rotation in degrees, as text. */
    static String statusBarOrientationChange() {
        return String.valueOf(_orientation);
    }
}
