/*
 * Finishes a server-verified rewarded show after AdManager asks AdRewardClient for a reward
 * ticket. A delivered ticket is wrapped in a RewardedShowRunnable and given to AdManager's
 * main-thread dispatcher, which calls showWithTicket and then AdManager.startRewarded with the
 * ticket's token and nonce. A ticket error is logged and reported to the listener as a show
 * failure, also on the main thread.
 */
package sdk.vlplay.vn.ads;

import app.ads.AdRewardClient;
import app.ads.provider.AdProvider;
import app.sdk.SdkUtils;

import android.app.Activity;

import sdk.vlplay.vn.ads.listener.RewardedAdListener;
import sdk.vlplay.vn.ads.model.AdError;

class RewardTicketCallback implements AdRewardClient.TicketCallback {

        final Activity activity;
        final AdPlacementConfig placement;
        final RewardedAdListener listener;
        final AdProvider provider;
        final String placementId;

        RewardTicketCallback(Activity activity, AdPlacementConfig placement, RewardedAdListener listener,
                             AdProvider provider, String placementId) {
            this.activity = activity;

            this.placement = placement;
            this.listener = listener;
            this.provider = provider;
            this.placementId = placementId;
        }

        @Override
        public void onTicket(AdRewardClient.Ticket ticket) {
            // Hop back to main thread to call the provider API.
            AdManager.dispatchRunnable(new RewardedShowRunnable(
                    activity, placement, ticket, listener, provider));
        }

        /**
         * The nonce becomes the reward's event id, which comes back in the AdReward passed to
         * onUserRewarded.
         */
        static void showWithTicket(Activity activity, AdPlacementConfig placement,
                AdRewardClient.Ticket ticket, RewardedAdListener listener, AdProvider provider) {

            // Delegate to the same provider-aware path used by non-SSV placements.
            AdManager.startRewarded(activity, placement, ticket.toToken(), ticket.nonce, listener, provider);
        }

        @Override
        public void onError(String msg) {
            SdkUtils.logDebug("AdManager: reward ticket unavailable [" + placementId + "]: " + msg);
            // With a null listener the error is only logged.
            if (listener != null) {
                AdManager.dispatchRunnable(() -> listener.onAdShowFailed(placementId,
                        AdError.of(AdError.CODE_SHOW_FAILED, "reward ticket unavailable: " + msg)));
            }
        }
    }
