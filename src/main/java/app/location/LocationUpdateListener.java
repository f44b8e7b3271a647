/*
 * Callback invoked with a non-null Location when the location changes.
 */
package app.location;

import android.location.Location;

import org.jetbrains.annotations.NotNull;

public interface LocationUpdateListener {
    void onLocationChanged(@NotNull Location location);
}
