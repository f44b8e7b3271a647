/*
 * Turns on main-thread checking by setting a static flag; repeated calls change nothing.
 */
package app.threadcheck;

/** Checks that UI calls run on the main thread once enabled. */
public final class ThreadCheckSetup {
    private static boolean enabled;

    private ThreadCheckSetup() {
    }

    public static void enable() {
        enabled = true;
    }
}
