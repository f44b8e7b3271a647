/*
 * Public static facade of the ad system: each method forwards directly to the matching AdManager
 * entry point, which holds all the state. AdManager.init must have run with an enabled config
 * before preload or show calls can succeed; otherwise they report an error through their listener,
 * if one is given.
 */
package sdk.vlplay.vn.ads;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import sdk.vlplay.vn.ads.listener.AdLoadListener;
import sdk.vlplay.vn.ads.listener.InterstitialAdListener;
import sdk.vlplay.vn.ads.listener.RewardedAdListener;

public final class VLPlayAds {

    public static boolean isEnabled() {
        return AdManager.isEnabled();
    }

    public static boolean isInitialized() {
        return AdManager.isInitialized();
    }

    public static boolean isReady(@NonNull String placementId) {
        return AdManager.isPlacementReady(placementId);
    }

    /**
     * Without a listener, failures are only logged and a successful load goes unreported.
     */
    public static void preload(@NonNull String placementId) {
        AdManager.preloadPlacement(placementId, null);
    }

    public static void preload(@NonNull String placementId, @Nullable AdLoadListener listener) {
        AdManager.preloadPlacement(placementId, listener);
    }

    public static void preloadAll() {
        AdManager.preloadAllPlacements();
    }

    public static void setUserId(@Nullable String userId) {
        AdManager.setUserId(userId);
    }

    /**
     * Errors found during validation reach the listener on the main thread, and the show itself is
     * posted there too.
     */
    public static void showInterstitial(@NonNull Activity activity, @NonNull String placementId,
            @NonNull InterstitialAdListener listener) {
        AdManager.showInterstitialAd(activity, placementId, listener);
    }

    public static void showRewarded(@NonNull Activity activity, @NonNull String placementId,
            @NonNull RewardedAdListener listener) {
        AdManager.showRewardedAd(activity, placementId, listener);
    }
}
