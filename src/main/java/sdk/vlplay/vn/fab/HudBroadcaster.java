/*
 * A process-wide static registry that sends each named event, with an untyped payload, to every
 * registered listener.
 */
package sdk.vlplay.vn.fab;

import java.util.ArrayList;
import java.util.List;

public abstract class HudBroadcaster {
    private static final List<HudListener> listeners = new ArrayList<>();

    public static synchronized void addListener(HudListener listener) {
        if (listener == null) {
            return;
        }
        // Duplicates are detected by equals, so a listener added twice receives each event once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void broadcast(String event, Object props) {
        List<HudListener> copy;
        synchronized (HudBroadcaster.class) {
            // Delivery works on a snapshot taken under the lock and runs on the caller's thread. A
            // listener that throws does not stop delivery to the others.
            copy = new ArrayList<>(listeners);
        }
        for (HudListener l : copy) {
            try {
                l.onEvent(event, props);
            } catch (Throwable ignored) {}
        }
    }

    public interface HudListener {
        void onEvent(String event, Object props);
    }
}
