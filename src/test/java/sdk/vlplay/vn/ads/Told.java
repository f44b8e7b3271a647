/*
 * Records every ad callback as "event adId" in call order, so a test can compare the exact
 * sequence. Failures also keep their AdError and a user reward keeps its AdReward, each
 * overwriting the previous one.
 */
package sdk.vlplay.vn.ads;

import java.util.ArrayList;
import java.util.List;

import sdk.vlplay.vn.ads.listener.AdLoadListener;
import sdk.vlplay.vn.ads.listener.InterstitialAdListener;
import sdk.vlplay.vn.ads.listener.RewardedAdListener;
import sdk.vlplay.vn.ads.model.AdError;
import sdk.vlplay.vn.ads.model.AdReward;

/** A host's listener for every ad format: records what it is told, in order. */
class Told implements AdLoadListener, InterstitialAdListener, RewardedAdListener {

    final List<String> events = new ArrayList<>();
    /**
     * The most recent load or show failure; it is null until one arrives.
     */
    AdError error;
    AdReward reward;

    @Override public void onAdLoaded(String adId) { events.add("loaded " + adId); }
    @Override public void onAdLoadFailed(String adId, AdError e) { error = e; events.add("load failed " + adId); }
    @Override public void onAdShown(String adId) { events.add("shown " + adId); }
    @Override public void onAdClicked(String adId) { events.add("clicked " + adId); }
    @Override public void onAdDismissed(String adId) { events.add("dismissed " + adId); }
    @Override public void onAdShowFailed(String adId, AdError e) { error = e; events.add("show failed " + adId); }
    @Override public void onUserRewarded(String adId, AdReward r) { reward = r; events.add("rewarded " + adId); }
    /**
     * A confirmation is logged as an event only, so reward keeps the value from onUserRewarded.
     */
    @Override public void onRewardConfirmed(String adId, AdReward r) { events.add("confirmed " + adId); }
}
