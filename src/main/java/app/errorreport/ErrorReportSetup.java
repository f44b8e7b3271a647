/*
 * Turns on handled-error reporting by setting a static flag; repeated calls change nothing.
 */
package app.errorreport;

/** Reports handled errors once enabled. */
public final class ErrorReportSetup {
    private static boolean enabled;

    private ErrorReportSetup() {
    }

    public static void enable() {
        enabled = true;
    }
}
