/*
 * Turns display-change callbacks into orientation events. init records the current rotation index
 * and registers a DisplayListener that hands the listener the new angle whenever the default
 * display's rotation changes. The static registered field is shared by all instances, so each init
 * unregisters the previous listener before adding its own, and only the latest caller receives
 * events.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.Context;
import android.hardware.display.DisplayManager;

/**
 * Watches the rotation of the activity's display and reports each change, in degrees (0, 90, 180,
 * 270). Display changes also catch a 180-degree turn, which brings no configuration change.
 */
public class ScreenOrientationHelper {

    public interface OrientationListener {
        void onOrientationChanged(int orientation);
    }

    /**
     * Last seen Surface rotation index, 0 to 3, compared on each display change so that repeats do
     * not fire the listener.
     */
    private int lastRotation;

    // The one display listener registered; each init replaces it with the newest.
    private static DisplayManager.DisplayListener registered;

    public void init(final Activity activity, final OrientationListener listener) {
        lastRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        DisplayManager displayManager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        if (registered != null) {
            displayManager.unregisterDisplayListener(registered);
        }
        registered = new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {
            }

            @Override
            public void onDisplayRemoved(int displayId) {
            }

            @Override
            public void onDisplayChanged(int displayId) {
                int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
                if (rotation != lastRotation) {
                    lastRotation = rotation;
                    // Rotation constants are indices 0 to 3, so multiplying by 90 gives degrees:
                    // ROTATION_270 is 3, which is reported as 270.
                    listener.onOrientationChanged(rotation * 90);
                }
            }
        };
        // A null handler delivers callbacks on the calling thread's looper, so init must run on a
        // thread that has one, such as the main thread.
        displayManager.registerDisplayListener(registered, null);
    }
}
