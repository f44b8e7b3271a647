/*
 * Runs the Cocos game activity and mirrors each Android lifecycle, input and state callback into
 * the static PlatformSDK methods. Nearly every override calls the superclass first and PlatformSDK
 * second, so the SDK acts after the activity's own handling is done. onCreate publishes this
 * activity to the static field and to JsJavaBridge before starting the SDK. onKeyDown lets the SDK
 * veto a key, and dispatchTouchEvent shows each touch to the SDK before the activity sees it.
 */
package com.cocos.game;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.cocos.lib.CocosActivity;

/**
 * The game's launcher activity. It keeps itself in {@link #instance} for the bridge and the SDK,
 * and forwards each lifecycle hook to {@link PlatformSDK}.
 */
public class AppActivity extends CocosActivity {
    /** The current activity; set in onCreate before the SDK starts. */
    public static AppActivity instance;
    /** Start of the step being timed; the bridge logs the time since it and resets it. */
    public static long nowTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before PlatformSDK.onCreate so that SDK code reading AppActivity.instance or
        // JsJavaBridge.mContext during startup finds this activity rather than null or an earlier
        // one.
        instance = this;
        JsJavaBridge.mContext = this;
        // Taken after super.onCreate, so the Cocos engine's own setup is not counted in the first
        // timed step.
        nowTime = System.currentTimeMillis();
        PlatformSDK.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        PlatformSDK.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PlatformSDK.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PlatformSDK.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /** A key PlatformSDK declines (the back key's press) is not passed on to the activity. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When PlatformSDK returns false, super.onKeyDown is skipped and false is returned; when
        // it returns true, the result is whatever the activity's default handling gives.
        return PlatformSDK.onKeyDown(keyCode, event) && super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        PlatformSDK.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        PlatformSDK.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        PlatformSDK.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        PlatformSDK.onResume();
    }

    @Override
    protected void onDestroy() {
        // The SDK's destroy hook runs only after the activity's own teardown.
        super.onDestroy();
        PlatformSDK.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        PlatformSDK.onRestart();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        PlatformSDK.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The SDK sees every touch first; its return value, if any, is ignored, and the event
        // always continues to normal dispatch.
        PlatformSDK.dispatchTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        PlatformSDK.onLowMemory();
    }

    @Override
    public void onBackPressed() {
        // super runs first, so the SDK is told only after the default back handling, which may
        // already have finished the activity.
        super.onBackPressed();
        PlatformSDK.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        PlatformSDK.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        PlatformSDK.onRestoreInstanceState(savedInstanceState);
    }
}
