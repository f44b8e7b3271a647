/*
 * Tracks at most one pending request per key under a lock, giving each new registration an
 * increasing id; register returns -1 when the key is already pending.
 */
package iap;

import java.util.HashMap;
import java.util.Map;

final class RequestTracker {
    private final Map pendingRequests;
    private int nextId;

    RequestTracker() {
        this.pendingRequests = new HashMap<>();
        this.nextId = 1;
    }

    synchronized int register(String key) {
        if (this.pendingRequests.containsKey(key)) {
            return -1;
        }
        int id = this.nextId;
        this.nextId++;
        this.pendingRequests.put(key, id);
        return id;
    }

    synchronized void unregister(String key) {
        this.pendingRequests.remove(key);
    }

    synchronized boolean isPending(String key, int id) {
        Object pendingId = this.pendingRequests.get(key);
        // An id from an earlier registration of the same key no longer matches.
        return pendingId != null && ((Integer) pendingId).intValue() == id;
    }
}
