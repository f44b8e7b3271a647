/*
 * Defines the contract for an ad network adapter: loading or prefetching a placement, checking
 * whether it is ready, and showing it on an activity. Results come back through the load and show
 * callbacks, and showWithData also passes an options string.
 */
package app.ads.provider;

import android.app.Activity;

import sdk.vlplay.vn.ads.AdPlacementConfig;
import sdk.vlplay.vn.ads.model.AdError;

public interface AdProvider {

    public interface LoadCallback {
        void onLoaded();

        void onLoadFailed(AdError error);
    }

    public interface ShowCallback {
        void onShown();

        void onClicked();

        void onDismissed();

        void onShowFailed(AdError error);

        /** Only rewarded placements grant a reward. */
        default void onUserRewarded() {}
    }

    void load(AdPlacementConfig placement, LoadCallback callback);

    void prefetch(AdPlacementConfig placement, LoadCallback callback);

    boolean isReady(AdPlacementConfig placement);

    void show(Activity activity, AdPlacementConfig placement, ShowCallback callback);

    void showWithData(Activity activity, AdPlacementConfig placement, String options, ShowCallback callback);
}
