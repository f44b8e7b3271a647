/*
 * Holds the activity, placement, ticket, listener and provider captured when the ticket arrived,
 * so the show can run later on the main thread, where AdManager.dispatchRunnable either runs it at
 * once or posts it.
 */
package sdk.vlplay.vn.ads;

import app.ads.AdRewardClient;
import app.ads.provider.AdProvider;

import android.app.Activity;

import sdk.vlplay.vn.ads.listener.RewardedAdListener;

/** Main-thread dispatch for SSV-ticket rewarded show (post-ticket fetch). */
public final class RewardedShowRunnable implements Runnable
{
    public final Activity activity;
    public final AdPlacementConfig placement;
    public final AdRewardClient.Ticket ticket;
    public final RewardedAdListener listener;
    public final AdProvider provider;

    public RewardedShowRunnable(Activity activity, AdPlacementConfig placement, AdRewardClient.Ticket ticket,
                                RewardedAdListener listener, AdProvider provider) {
        this.activity = activity;
        this.placement = placement; this.ticket = ticket; this.listener = listener; this.provider = provider;
    }

    @Override
    public final void run() {
        // Uses the same show path as a ticket that was already cached, with this ticket's token
        // and nonce.
        RewardTicketCallback.showWithTicket(activity, placement, ticket, listener, provider);
    }
}
