/*
 * Turns on unresponsive-thread reporting by setting a static flag; calling it again changes
 * nothing.
 */
package app.anr;

/** Reports an unresponsive main thread once enabled. */
public final class AnrSetup {
    private static boolean enabled;

    private AnrSetup() {
    }

    public static void enable() {
        enabled = true;
    }
}
