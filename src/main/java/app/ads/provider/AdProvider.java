package app.ads.provider;

import android.app.Activity;

import sdk.vlplay.vn.ads.AdPlacementConfig;

/**
 * A mediation provider loads or prefetches per placement, reports readiness, and shows from an
 * Activity. showWithData also passes an options string.
 */
public interface AdProvider {

    public interface LoadCallback {
    }

    public interface ShowCallback {
    }

    void load(AdPlacementConfig placement, LoadCallback callback);

    void prefetch(AdPlacementConfig placement, LoadCallback callback);

    boolean isReady(AdPlacementConfig placement);

    void show(Activity activity, AdPlacementConfig placement, ShowCallback callback);

    void showWithData(Activity activity, AdPlacementConfig placement, String options, ShowCallback callback);
}
