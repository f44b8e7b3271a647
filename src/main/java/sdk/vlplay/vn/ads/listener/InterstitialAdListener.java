package sdk.vlplay.vn.ads.listener;

import sdk.vlplay.vn.ads.model.AdError;

/** Listener riêng của interstitial — không có reward callback. */
public interface InterstitialAdListener {

    /**
     * Only dismissal and show failure must be implemented. The shown and click events are
     * optional.
     */
    void onAdDismissed(String adId);

    void onAdShowFailed(String adId, AdError error);

    /** Default no-op — không cần override. */
    default void onAdShown(String adId) {}
    /**
     * No-op by default, like onAdShown. Override it only to track clicks.
     */
    default void onAdClicked(String adId) {}
}
