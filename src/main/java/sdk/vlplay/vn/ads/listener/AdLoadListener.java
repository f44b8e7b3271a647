package sdk.vlplay.vn.ads.listener;

import sdk.vlplay.vn.ads.model.AdError;

/**
 * Listener chung nhận sự kiện preload.
 */
public interface AdLoadListener {

    /**
     * Both callbacks identify the ad by the same adId string.
     */
    void onAdLoaded(String adId);

    /**
     * Failure counterpart of onAdLoaded. The error carries the code and message.
     */
    void onAdLoadFailed(String adId, AdError error);
}
