/*
 * Answers whether an instrumentation feature is on by checking membership in a static EnumSet.
 * checkFeature and isEnabled read the same set.
 */
package app.model;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.Consumer;

/** Which instrumentation features are on. */
public final class FeatureRegistry {
    public static final FeatureRegistry INSTANCE = new FeatureRegistry();

    private static final Set<Feature> enabled = EnumSet.noneOf(Feature.class);

    private FeatureRegistry() {
    }

    /** Hands the feature's on/off state to the handler. */
    public static void checkFeature(Feature feature, Consumer<Boolean> handler) {
        // Calls the handler at once, on the calling thread, with the result of isEnabled; nothing
        // is deferred.
        handler.accept(isEnabled(feature));
    }

    public static boolean isEnabled(Feature feature) {
        return enabled.contains(feature);
    }

    public enum Feature {
        CrashReport, ErrorReport, AnrReport, CrashShield, ThreadCheck
    }
}
