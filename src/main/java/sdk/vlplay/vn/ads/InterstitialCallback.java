/*
 * Adapter that turns the provider's per-show callbacks into InterstitialAdListener calls tagged
 * with the placement id; AdManager builds a new one for each interstitial show and passes a
 * one-element state array set to "unknown".
 */
package sdk.vlplay.vn.ads;

import app.ads.provider.AdProvider;

import sdk.vlplay.vn.ads.listener.InterstitialAdListener;
import sdk.vlplay.vn.ads.model.AdError;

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

        /**
         * Each call goes straight to the listener on whatever thread the provider calls back on;
         * there is no hop to the main thread here.
         */
        @Override
        public void onShown() { listener.onAdShown(placementId); }

        @Override
        public void onClicked() { listener.onAdClicked(placementId); }

        @Override
        public void onDismissed() { listener.onAdDismissed(placementId); }

        @Override
        public void onShowFailed(AdError error) { listener.onAdShowFailed(placementId, error); }

    }
