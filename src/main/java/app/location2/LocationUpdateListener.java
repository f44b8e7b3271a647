package app.location2;

import android.location.Location;

import org.jetbrains.annotations.NotNull;

public interface LocationUpdateListener {
    /**
     * Called with a non-null Location on each update.
     */
    void onLocationChanged(@NotNull Location location);
}
