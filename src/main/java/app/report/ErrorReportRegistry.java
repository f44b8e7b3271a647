/*
 * Turns on crash, error and ANR reporting according to feature flags, behind a global
 * instrumentation switch. registerReporters asks FeatureRegistry about three features and hands
 * each answer to a handler that enables the matching setup only when it is true. Crash reporting
 * also enables shield and thread-check helpers when their own flags are set.
 */
package app.report;

import app.anr.AnrSetup;
import app.core.SdkSettings;
import app.crash.CrashHandler;
import app.errorreport.ErrorReportSetup;
import app.model.FeatureRegistry;
import app.shield.ShieldMonitor;
import app.threadcheck.ThreadCheckSetup;

public final class ErrorReportRegistry {
    public static final ErrorReportRegistry INSTANCE = new ErrorReportRegistry();

    private ErrorReportRegistry() {
    }

    public static final void registerReporters() {
        // When instrumentation is off, none of the three features is checked and nothing is
        // enabled.
        if (!SdkSettings.isInstrumentationEnabled()) {
            return;
        }
        FeatureRegistry.checkFeature(FeatureRegistry.Feature.CrashReport, enabled -> enableCrashReporting(enabled));
        FeatureRegistry.checkFeature(FeatureRegistry.Feature.ErrorReport, enabled -> enableErrorReporting(enabled));
        FeatureRegistry.checkFeature(FeatureRegistry.Feature.AnrReport, enabled -> enableAnrReporting(enabled));
    }

    private static final void enableCrashReporting(boolean enabled) {
        if (enabled) {
            CrashHandler.INSTANCE.enable();
            // Shield and thread checks are looked up only after crash reporting is enabled, so
            // they stay off when CrashReport is false even if their own flags are on.
            if (FeatureRegistry.isEnabled(FeatureRegistry.Feature.CrashShield)) {
                CrashShieldSetup.enable();
                ShieldMonitor.enable();
            }
            if (FeatureRegistry.isEnabled(FeatureRegistry.Feature.ThreadCheck)) {
                ThreadCheckSetup.enable();
            }
        }
    }

    private static final void enableErrorReporting(boolean enabled) {
        if (enabled) {
            ErrorReportSetup.enable();
        }
    }

    private static final void enableAnrReporting(boolean enabled) {
        if (enabled) {
            AnrSetup.enable();
        }
    }
}
