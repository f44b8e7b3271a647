/*
 * Turns on shield monitoring by setting a static flag; repeated calls change nothing.
 */
package app.shield;

/** Watches the crash shield once enabled. */
public final class ShieldMonitor {
    private static boolean enabled;

    private ShieldMonitor() {
    }

    public static void enable() {
        enabled = true;
    }
}
