/*
 * Decides whether a placement may be shown under per-placement and global interstitial limits: a
 * cooldown since the last show, and a cap on shows in a rolling hour. Each key's show times sit in
 * an in-memory deque that is seeded once from the store and trimmed of hour-old entries on every
 * read. recordShow appends to both the placement's deque and the shared global one. The methods
 * synchronize because the map is a plain HashMap.
 */
package app.ads.frequency;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import sdk.vlplay.vn.ads.AdPlacementConfig;
import sdk.vlplay.vn.ads.AdsConfig;

/**
 * Client-side frequency gate for placements and global interstitials. Show
 * times are tracked per key over a rolling hour; persisted show state is read
 * through a {@link KeyValueStore}, and `now` is passed in.
 */
public final class AdFrequencyGate {

    /**
     * Read access to persisted show state.
     */
    public interface KeyValueStore {
        String get(String key);
    }

    private static final long HOUR_MS = 3600000L;
    private static final String GLOBAL_INTERSTITIAL_KEY = "__global_interstitial";
    private static final String SHOW_KEY_PREFIX = "vlads_shows_";
    private final Map showHistory = new HashMap();
    private final KeyValueStore store;

    public AdFrequencyGate(KeyValueStore store) {
        this.store = store;
    }

    /**
     * Reads a comma-separated list of epoch-millis values and skips parts that do not parse, so
     * "100, x,200" gives [100, 200]; null or empty input gives an empty deque.
     */
    private static Deque parseTimestamps(String raw) {
        Deque deque = new ArrayDeque();
        if (raw != null && !raw.isEmpty()) {
            for (String part : raw.split(",")) {
                try {
                    deque.addLast(Long.valueOf(Long.parseLong(part.trim())));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return deque;
    }

    private Deque getRecentShows(String key, long now) {
        Deque times = (Deque) showHistory.get(key);
        if (times == null) {
            // The store is read only on the first access for a key; after that the cached deque is
            // used, so later store changes are not seen.
            times = parseTimestamps(store.get(SHOW_KEY_PREFIX + key));
            showHistory.put(key, times);
        }
        long cutoff = now - HOUR_MS;
        // Assumes oldest-first order, which recordShow keeps by appending. With now 5,000,000 the
        // cutoff is 1,400,000, so 1,399,999 is dropped and 1,400,000 is kept.
        while (!times.isEmpty() && ((Long) times.peekFirst()).longValue() < cutoff) {
            times.removeFirst();
        }
        return times;
    }

    private static boolean isInCooldown(Deque times, int cooldownSec, long now) {
        Long last = (Long) times.peekLast();
        // Compares against the newest show: with cooldownSec 30, last 1,000 and now 20,000, the
        // gap of 19,000 is under 30,000, so the cooldown is active. The long multiply avoids int
        // overflow.
        return last != null && now - last.longValue() < cooldownSec * 1000L;
    }

    /**
     * Returns the message of the first rule that blocks, checked in this order, or null when
     * showing is allowed; a limit of zero or less disables its check.
     */
    public synchronized String checkBlock(AdPlacementConfig placement, AdsConfig config, long now) {
        Deque pstats = getRecentShows(placement.getId(), now);
        Deque gstats = getRecentShows(GLOBAL_INTERSTITIAL_KEY, now);
        if (placement.getCooldownSec() > 0 && isInCooldown(pstats, placement.getCooldownSec(), now)) {
            return "placement cooldown " + placement.getCooldownSec() + "s active";
        }
        if (placement.getCapPerHour() > 0 && pstats.size() >= placement.getCapPerHour()) {
            return "placement cap " + placement.getCapPerHour() + "/h reached";
        }
        if (config.getCooldownSec() > 0 && isInCooldown(gstats, config.getCooldownSec(), now)) {
            return "global interstitial cooldown " + config.getCooldownSec() + "s active";
        }
        if (config.getInterstitialPerHour() > 0 && gstats.size() >= config.getInterstitialPerHour()) {
            return "global cap " + config.getInterstitialPerHour() + "/h reached";
        }
        return null;
    }

    /**
     * Records a show of the placement, counted for the placement and the global interstitial
     * limits.
     */
    public synchronized void recordShow(AdPlacementConfig placement, long now) {
        getRecentShows(placement.getId(), now).addLast(Long.valueOf(now));
        getRecentShows(GLOBAL_INTERSTITIAL_KEY, now).addLast(Long.valueOf(now));
    }

    public synchronized boolean isCapReached(AdPlacementConfig placement, AdsConfig config, long now) {
        boolean capReached = true;
        if (placement.getCapPerHour() > 0 && getRecentShows(placement.getId(), now).size() >= placement.getCapPerHour()) {
            return true;
        }
        if (config.getInterstitialPerHour() <= 0 || getRecentShows(GLOBAL_INTERSTITIAL_KEY, now).size() < config.getInterstitialPerHour()) {
            capReached = false;
        }
        return capReached;
    }
}
