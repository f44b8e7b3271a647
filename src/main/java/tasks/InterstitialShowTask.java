package tasks;

import android.app.Activity;

import app.ads.provider.AdProvider;

import sdk.vlplay.vn.ads.AdManager;
import sdk.vlplay.vn.ads.AdPlacementConfig;
import sdk.vlplay.vn.ads.AdsConfig;
import sdk.vlplay.vn.ads.listener.InterstitialAdListener;

/** Main-thread dispatch of an interstitial show through the provider. */
public final class InterstitialShowTask implements Runnable {

    private final AdsConfig config;
    private final InterstitialAdListener listener;
    private final String placementId;
    private final AdPlacementConfig placement;
    private final AdProvider provider;
    private final Activity activity;

    public InterstitialShowTask(AdsConfig config, InterstitialAdListener listener, String placementId,
            AdPlacementConfig placement, AdProvider provider, Activity activity) {
        this.config = config;
        this.listener = listener;
        this.placementId = placementId;
        this.placement = placement;
        this.provider = provider;
        this.activity = activity;
    }

    @Override
    public void run() {
        AdManager.showInterstitialWithProvider(config, listener, placementId, placement, provider, activity);
    }
}
