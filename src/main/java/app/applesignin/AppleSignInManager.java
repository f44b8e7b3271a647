package app.applesignin;

import androidx.annotation.Nullable;

import app.sdk.SdkUtils;

/**
 * Apple Sign-In 异步回调管理器。
 */
public abstract class AppleSignInManager {

    public interface Callback {
        void onResult(@Nullable AppleSignInResult result);
    }

    @Nullable private static volatile String expectedState;

    @Nullable private static volatile Callback pendingCallback;

    /**
     * Registers the callback for the next result and the state the authorize request carried.
     * A later call replaces both.
     */
    public static synchronized void register(@Nullable Callback callback, @Nullable String state) {
        pendingCallback = callback;
        expectedState = state;
    }

    /**
     * 处理登录结果，并把结果交给待处理的回调。
     */
    public static synchronized void handleResult(@Nullable AppleSignInResult result) {
        // The callback is taken and cleared first so it fires at most once. A result arriving with
        // no pending callback is dropped.
        Callback callback = pendingCallback;
        pendingCallback = null;

        // success 路径 state 必须匹配
        if (result != null && result.isValid()
                && expectedState != null
                && !expectedState.equals(result.state)) {
            // Only valid results are checked, and only when a state is expected. On a mismatch
            // expectedState stays set, so it also guards the next result.
            SdkUtils.logDebug("AppleSignInManager state mismatch — rejecting");
            if (callback != null) {
                callback.onResult(AppleSignInResult.failure("state_mismatch"));
            }
            return;
        }
        // 结果已处理，清空 expectedState
        expectedState = null;

        if (callback != null) {
            callback.onResult(result);
        }
    }
}
