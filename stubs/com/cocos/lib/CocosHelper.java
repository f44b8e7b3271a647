/* Stand-in for the Cocos engine's CocosHelper: the engine's game thread is played by the main
 * looper, so work handed to the game thread runs later, in order, on the main thread. */
package com.cocos.lib;

import android.os.Handler;
import android.os.Looper;

public class CocosHelper {
    /** Queues the runnable for the game thread; it never runs inside this call. */
    public static void runOnGameThread(Runnable runnable) {
        // Runs on the main thread, not the engine's game thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
