package sdk.vlplay.vn.ads;

import app.ads.provider.AdProvider;

import sdk.vlplay.vn.ads.listener.InterstitialAdListener;

/**
 * Show context handed to the provider. The state array is shared with the caller, so a write
 * through either is visible to both.
 */
class InterstitialCallback implements AdProvider.ShowCallback {

        final String placementId;
        final InterstitialAdListener listener;
        final AdsConfig config;
        final AdPlacementConfig placement;
        final String[] state;

        InterstitialCallback(String[] state, String placementId, InterstitialAdListener listener,
                             AdPlacementConfig placement, AdsConfig config) {
            this.state = state;
            this.placementId = placementId;
            this.listener = listener;
            this.config = config;
            this.placement = placement;
        }

    }
