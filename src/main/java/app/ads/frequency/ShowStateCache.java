/*
 * Holds a thread-safe map that clearAll empties in one call.
 */
package app.ads.frequency;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ShowStateCache {

    private final Map shows = new ConcurrentHashMap();

    public void clearAll() {
        shows.clear();
    }
}
