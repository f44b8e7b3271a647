/*
 * Contract for toggling coarse location mode and capturing the last location.
 */
package app.location;

public interface LocationController {
    boolean getLocationCoarse();
    void setLocationCoarse(boolean coarse);
    void captureLastLocation();
}
