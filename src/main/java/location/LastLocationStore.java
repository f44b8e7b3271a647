/*
 * Reads and writes the time of the last location.
 */
package location;

public interface LastLocationStore {
    long getLastLocationTime();
    void setLastLocationTime(long lastLocationTime);
}
