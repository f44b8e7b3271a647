package tasks;

import android.app.Activity;

import app.ads.provider.AdProvider;

import sdk.vlplay.vn.ads.AdManager;
import sdk.vlplay.vn.ads.AdPlacementConfig;
import sdk.vlplay.vn.ads.listener.RewardedAdListener;

/** Main-thread dispatch of a rewarded show through the provider. */
public final class RewardedShowTask implements Runnable {

    private final AdPlacementConfig placement;
    private final String placementId;
    private final AdProvider provider;
    private final RewardedAdListener listener;
    private final Activity activity;

    public RewardedShowTask(AdPlacementConfig placement, String placementId, AdProvider provider,
            RewardedAdListener listener, Activity activity) {
        this.placement = placement;
        this.placementId = placementId;
        this.provider = provider;
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void run() {
        AdManager.showRewardedWithProvider(placement, placementId, provider, listener, activity);
    }
}
