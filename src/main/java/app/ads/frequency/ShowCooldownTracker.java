/*
 * Answers whether a per-format window has passed since a placement's last shown time, held in a
 * concurrent map keyed by placement id.
 */
package app.ads.frequency;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import sdk.vlplay.vn.ads.AdPlacementConfig;

public final class ShowCooldownTracker {

    private final Map windows = new ConcurrentHashMap();

    // Window length per ad format.
    static long getWindowMs(String format) {
        return "rewarded".equals(format) ? 3300000L : 3000000L;
    }

    public boolean isWindowElapsed(AdPlacementConfig placement, long now) {
        Long lastShown = (Long) windows.get(placement.getId());
        // False when no time is stored; a rewarded placement last shown at 0 counts as elapsed
        // only once now exceeds 3,300,000.
        return lastShown != null && now - lastShown > getWindowMs(placement.getFormat());
    }

    public void clearAll() {
        windows.clear();
    }

    public void forget(String placementId) {
        windows.remove(placementId);
    }
}
