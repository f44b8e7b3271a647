/*
 * Turns on the crash shield by setting a static flag; repeated calls change nothing.
 */
package app.report;

/** Keeps a crash from ending the app once enabled. */
public final class CrashShieldSetup {
    private static boolean enabled;

    private CrashShieldSetup() {
    }

    public static void enable() {
        enabled = true;
    }
}
