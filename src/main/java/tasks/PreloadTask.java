package tasks;

import app.ads.provider.AdProvider;

import sdk.vlplay.vn.ads.AdManager;
import sdk.vlplay.vn.ads.AdPlacementConfig;
import sdk.vlplay.vn.ads.listener.AdLoadListener;

/** Main-thread dispatch of a placement preload through the provider. */
public final class PreloadTask implements Runnable {

    private final AdPlacementConfig placement;
    private final AdProvider provider;
    private final AdProvider.LoadCallback callback;
    private final AdLoadListener listener;
    private final String placementId;

    public PreloadTask(AdPlacementConfig placement, AdProvider provider, AdProvider.LoadCallback callback,
            AdLoadListener listener, String placementId) {
        this.placement = placement;
        this.provider = provider;
        this.callback = callback;
        this.listener = listener;
        this.placementId = placementId;
    }

    @Override
    public void run() {
        AdManager.loadWithProvider(placement, provider, callback, listener, placementId);
    }
}
