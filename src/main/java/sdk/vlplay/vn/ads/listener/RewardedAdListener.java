package sdk.vlplay.vn.ads.listener;

import sdk.vlplay.vn.ads.model.AdError;
import sdk.vlplay.vn.ads.model.AdReward;

/** Listener riêng của rewarded — dùng {@code adId} placement để biết đang ở slot nào. */
public interface RewardedAdListener {

    /** User nhận reward phía client. */
    void onUserRewarded(String adId, AdReward reward);

    /** Reward đã được xác nhận. */
    void onRewardConfirmed(String adId, AdReward reward);

    /**
     * The reward, dismiss and show-failure callbacks are abstract. onAdShown and onAdClicked are
     * optional no-ops.
     */
    void onAdDismissed(String adId);

    void onAdShowFailed(String adId, AdError error);

    /** Default no-op — không cần override. */
    default void onAdShown(String adId) {}
    /**
     * No-op by default, like onAdShown.
     */
    default void onAdClicked(String adId) {}
}
