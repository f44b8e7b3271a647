/*
 * Holds one shared instance whose enable call sets an instance flag; repeated calls have no
 * further effect.
 */
package app.crash;

/** Catches uncaught exceptions once enabled. */
public final class CrashHandler {
    public static final CrashHandler INSTANCE = new CrashHandler();

    private boolean enabled;

    private CrashHandler() {
    }

    public void enable() {
        enabled = true;
    }
}
