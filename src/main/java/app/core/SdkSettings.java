/*
 * Exposes a private static flag, which starts as false, saying whether the SDK's instrumentation
 * is on.
 */
package app.core;

/** Build-time settings of the SDK's own instrumentation. */
public final class SdkSettings {
    private static boolean instrumentationEnabled = false;

    private SdkSettings() {
    }

    public static boolean isInstrumentationEnabled() {
        return instrumentationEnabled;
    }
}
