package sdk.vlplay.vn.ads;

import tasks.InterstitialShowTask;
import tasks.PreloadTask;
import tasks.RewardedShowTask;

import mediation.MediationErrors;

import app.ads.AdEventReporter;
import app.ads.AdRewardClient;
import app.ads.frequency.AdFrequencyGate;
import app.ads.frequency.ShowCooldownTracker;
import app.ads.frequency.ShowStateCache;
import app.ads.provider.AdProvider;
import app.ads.provider.ProviderFactory;
import app.sdk.SdkUtils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import sdk.vlplay.vn.ads.listener.AdLoadListener;
import sdk.vlplay.vn.ads.listener.InterstitialAdListener;
import sdk.vlplay.vn.ads.listener.RewardedAdListener;
import sdk.vlplay.vn.ads.model.AdError;
import sdk.vlplay.vn.ads.model.AdReward;

/**
 * Static engine of the VLPlay SDK ad system.
 *
 * <p>Holds the current {@link AdsConfig}, gates show and preload requests, and delegates
 * loading and display to an {@link AdProvider}. The provider is created via
 * {@link ProviderFactory} from {@link AdsConfig#getProvider()}.
 */
public final class AdManager {

    private static volatile AdsConfig config;
    private static volatile boolean running = false;
    private static Handler mainHandler;

    /**
     * Runs the task inline when already on the main thread, otherwise posts it. Callers therefore
     * cannot rely on the task having run when this returns.
     */
    private static void runOnMainThread(final Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
            return;
        }
        // The class lock ensures concurrent first callers create only one Handler.
        synchronized (AdManager.class) {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
        }
        mainHandler.post(runnable);
    }

    /**
     * Package-level entry so ticket callbacks and runnables in this package can reach the main
     * thread.
     */
    static void dispatchRunnable(Runnable task) {
        runOnMainThread(task);
    }

    /** Set by the first successful {@link #init}. */
    private static final AtomicBoolean initialized = new AtomicBoolean(false);

    /** Number of teardown invocations. */
    private static final AtomicInteger teardownCount = new AtomicInteger();

    /**
     * Apply a config update. An enabled config re-initializes the provider when the ad system
     * is already initialized; switching from enabled to disabled tears down.
     */
    public static void applyConfig(@Nullable AdsConfig cfg) {
        // The previous config is read before the overwrite so that an enabled-to-disabled
        // transition can be detected. A null config counts as disabled.
        AdsConfig prev = config;
        config = cfg;
        if (cfg == null || !cfg.isEnabled()) {
            // Teardown runs only on that transition, so repeated disabled updates do nothing
            // further.
            if (prev != null && prev.isEnabled()) {
                SdkUtils.logDebug("AdManager: ads disabled by remote config — teardown");
                AdManager.teardown();
            }
            return;
        }
        // Re-init the provider with new sdkKey/provider if initialized.
        if (AdManager.initialized.get()) {
            AdManager.initProvider(cfg);
        }
    }

    /**
     * Initialize the ad system with the given configuration.
     *
     * <p>Ignored when either argument is {@code null} or ads are disabled. The config is stored
     * on every enabled call; the remaining state is set up only by the first one.
     *
     * @param application the application
     * @param config      parsed ads configuration
     */
    public static void init(@NonNull Application application, @NonNull AdsConfig config) {
        // Checked despite the annotations, since Java callers can still pass null.
        if (application == null || config == null) {
            return;
        }
        // Unlike applyConfig, a disabled config is not stored here.
        if (!config.isEnabled()) {
            return;
        }

        // Config is always replaced; only the first caller initializes the rest.
        AdManager.config = config;
        // compareAndSet lets exactly one caller run the setup below, even when several race.
        if (!AdManager.initialized.compareAndSet(false, true)) {
            return;
        }
        AdManager.application = application;
        // This is the baseline for the cold-start window in showInterstitialWithProvider.
        AdManager.startTimeMillis = System.currentTimeMillis();
        // Frequency-cap gate backed by SharedPreferences.
        AdManager.frequencyCap = new AdFrequencyGate(buildPrefsStore(application));
        AdEventReporter.setContext(application);
        SdkUtils.logDebug("AdManager init: provider=" + config.getProvider()
                + " testMode=" + config.isTestMode()
                + " placements=" + config.getPlacements().size());

        initProvider(config);
    }

    /**
     * Initialization state is not reported; always returns {@code false}.
     */
    public static boolean isInitialized() {
        return false;
    }

    /**
     * Returns {@code true} when ads are enabled by the current configuration.
     */
    public static boolean isEnabled() {
        AdsConfig cfg = config;
        return cfg != null && cfg.isEnabled();
    }

    /**
     * Shared availability guard for show / preload entry points.
     *
     * <p>Returns {@code DISABLED} when ads are disabled, otherwise the mediation provider's
     * error, {@code NOT_READY} while no provider exists, {@code INVALID_PLACEMENT} for an
     * unknown placement, or null when the placement is available.
     *
     * @param placementId placement identifier
     * @param expectedFormat expected ad format (unused)
     * @return the availability error, or null
     */
    private static AdError validateAvailability(String placementId, String expectedFormat) {
        // The volatile field is snapshotted once so that both checks see the same config.
        AdsConfig cfg = config;
        if (cfg == null || !cfg.isEnabled()) {
            return AdError.of(AdError.CODE_DISABLED, "ads disabled by config");
        }
        // A provider-specific mediation error takes precedence over the generic NOT_READY.
        AdError mediationError = MediationErrors.errorFor(cfg);
        if (mediationError != null) {
            return mediationError;
        }
        if (provider == null) {
            return AdError.of(AdError.CODE_NOT_READY, "mediation provider not initialized");
        }
        return cfg.getPlacement(placementId) == null ? AdError.of(AdError.CODE_INVALID_PLACEMENT,
                "unknown placement [" + placementId + "]") : null;
    }

    /**
     * Placement readiness check used by {@link VLPlayAds#isReady(String)}. Readiness is not
     * tracked here, so this returns {@code false}.
     *
     * @param placementId placement identifier
     * @return {@code false}
     */
    static boolean isPlacementReady(String placementId) {
        AdError err = validateAvailability(placementId, null);
        if (err != null) {
            return false;
        }
        AdsConfig cfg = AdManager.config;
        // Placement lookup is informational only — readiness is not tracked here.
        cfg.getPlacement(placementId);
        return false;
    }

    /**
     * The failure is logged even without a listener. The listener is always called on the main
     * thread.
     */
    private static void reportLoadFailure(@Nullable AdLoadListener listener, String placementId, AdError error) {
        SdkUtils.logDebug("AdManager load failed [" + placementId + "]: " + error);
        if (listener != null) {
            runOnMainThread(() -> listener.onAdLoadFailed(placementId, error));
        }
    }

    private static volatile AdFrequencyGate frequencyCap;

    /**
     * Read-only view over a private preferences file. The keys are chosen by the gate.
     */
    private static AdFrequencyGate.KeyValueStore buildPrefsStore(Application app) {
        // SharedPreferences-backed store so values survive process death.
        final SharedPreferences prefs = app.getSharedPreferences("vlplay_ads_caps", Context.MODE_PRIVATE);
        return new AdFrequencyGate.KeyValueStore() {
            @Override
            public String get(String key) { return prefs.getString(key, null); }
        };
    }

    /**
     * Preload a single ad for the given placement.
     *
     * <p>Availability is validated first; the load itself is posted to the main thread.
     */
    static void preloadPlacement(@NonNull String placementId, @Nullable AdLoadListener listener) {
        // Availability is checked before the placement lookup.
        AdError availabilityError = validateAvailability(placementId, null);
        if (availabilityError != null) {
            reportLoadFailure(listener, placementId, availabilityError);
            return;
        }
        AdsConfig cfg = AdManager.config;
        AdPlacementConfig placement = cfg.getPlacement(placementId);

        // Skip interstitial preload when the hourly cap is reached.
        AdFrequencyGate gate = frequencyCap;
        if ("interstitial".equals(placement.getFormat()) && gate != null
                && gate.isCapReached(placement, cfg, System.currentTimeMillis())) {
            reportLoadFailure(listener, placementId,
                    AdError.of(AdError.CODE_NO_FILL, "interstitial hourly cap reached — preload skipped"));
            return;
        }

        // Prefetch a reward ticket for server-verified rewarded placements.
        if ("rewarded".equals(placement.getFormat()) && placement.isSsv()) {
            AdRewardClient.prefetchTicket(application, placementId);
        }

        AdProvider.LoadCallback providerCallback = new AdProvider.LoadCallback() {
            @Override
            public void onLoaded() {
                if (listener != null) runOnMainThread(() -> listener.onAdLoaded(placementId));
            }

            @Override
            public void onLoadFailed(AdError error) {
                reportLoadFailure(listener, placementId, error);
            }
        };

        runOnMainThread(new PreloadTask(
                placement, provider, providerCallback, listener, placementId));
    }

    /**
     * Load an ad through the provider by placement format. Only rewarded and interstitial
     * formats are supported.
     */
    public static void loadWithProvider(AdPlacementConfig placement, AdProvider provider,
            AdProvider.LoadCallback callback, AdLoadListener listener, String placementId) {
        // The format must be non-null, because a switch on a null String throws
        // NullPointerException.
        switch (placement.getFormat()) {
            case "rewarded":
                provider.load(placement, callback);
                break;
            case "interstitial":
                provider.load(placement, callback);
                break;
            // For unsupported formats the provider is never called; only the listener is told.
            default:
                reportLoadFailure(listener, placementId, AdError.of(AdError.CODE_INVALID_PLACEMENT,
                        "format [" + placement.getFormat() + "] not supported yet"));
                break;
        }
    }

    /**
     * Preload every placement flagged for preload whose format is rewarded or interstitial.
     * No-op when ads are disabled.
     */
    static void preloadAllPlacements() {
        AdsConfig cfg = config;
        if (cfg == null || !cfg.isEnabled()) return;
        // Placements are preloaded with no listener, so failures here only reach the debug log.
        for (AdPlacementConfig p : cfg.getPlacements()) {
            if (!p.isPreload()) continue;
            String fmt = p.getFormat();
            if ("rewarded".equals(fmt) || "interstitial".equals(fmt)) {
                preloadPlacement(p.getId(), null);
            }
        }
    }

    /**
     * Create the AdProvider instance from config on the main thread.
     */
    private static void initProvider(AdsConfig adsConfig) {
        runOnMainThread(() -> provider = ProviderFactory.createProvider(adsConfig.getProvider()));
    }

    /** The provider created by {@link #initProvider}; null until then or when none is available. */
    private static volatile AdProvider provider;

    // --- Internals ----------------------------------------------------------------

    private static volatile Application application;
    private static volatile String userId = "";

    static void setUserId(String userId) {
        // Null is stored as an empty string, so userId itself is never null.
        AdManager.userId = userId == null ? "" : userId;
    }

    /**
     * Show an interstitial ad. Validation runs on the calling thread; the show is posted to
     * the main thread.
     */
    static void showInterstitialAd(@NonNull Activity activity, @NonNull String placementId, @NonNull InterstitialAdListener listener) {
        AdError err = validateAvailability(placementId, "interstitial");
        // Activity is checked only after availability passes, so an availability error wins when
        // both apply.
        if (err == null && activity == null) {
            err = AdError.of(AdError.CODE_SHOW_FAILED, "activity is null");
        }
        if (err != null) {
            if (listener != null) {
                final AdError finalErr = err;
                runOnMainThread(() -> listener.onAdShowFailed(placementId, finalErr));
            }
            return;
        }

        AdPlacementConfig placement = config.getPlacement(placementId);

        runOnMainThread(new InterstitialShowTask(config, listener, placementId, placement, provider, activity));
    }

    /**
     * Show an interstitial through the provider, after the cold-start window, the frequency cap
     * and the cached-fill expiry allow it. Otherwise the listener gets a failure and, when no
     * usable fill exists, a preload is started.
     */
    public static void showInterstitialWithProvider(AdsConfig config, InterstitialAdListener listener,
            String placementId, AdPlacementConfig placement, AdProvider provider, Activity activity) {
        // The checks run in order: cold start, frequency cap, fill expiry, readiness. The first
        // one that fails ends the call.
        long now = System.currentTimeMillis();
        // No interstitials during the first 60s after initialization.
        if (config.isNoColdStartInterstitial() && now - startTimeMillis < 60000L) {
            if (listener != null) {
                listener.onAdShowFailed(placementId, AdError.of(AdError.CODE_SHOW_FAILED,
                        "cold-start interstitial suppressed (first 60s of session, TikTok Jul-2026)"));
            }
            return;
        }
        AdFrequencyGate gate = frequencyCap;
        // A null gate, which is the case before init, means no cap applies.
        String capReason = gate != null ? gate.checkBlock(placement, config, now) : null;
        if (capReason != null) {
            if (listener != null) {
                listener.onAdShowFailed(placementId, AdError.of(AdError.CODE_SHOW_FAILED, "frequency capped: " + capReason));
            }
            return;
        }
        boolean expired = fillExpiryTracker.isWindowElapsed(placement, now);
        // The expired fill is cleared first, so it is never shown and the preload below starts
        // fresh.
        if (expired) {
            fillExpiryTracker.forget(placementId);
        }
        if (provider.isReady(placement) && !expired) {
            if (gate != null) gate.recordShow(placement, now);
            // One-element array used as a mutable holder shared with the callback.
            String[] state = {"unknown"};
            provider.show(activity, placement,
                    new InterstitialCallback(state, placementId, listener, placement, config));
            return;
        }
        if (listener != null) {
            listener.onAdShowFailed(placementId, AdError.of(AdError.CODE_NOT_READY,
                    expired ? "cached fill expired — preload kicked" : "no fill loaded — preload kicked"));
        }
        // The failure is reported before the preload is kicked. That preload has no listener, so
        // its outcome is not reported to this caller.
        preloadPlacement(placementId, null);
    }

    /**
     * Written once by the first init. It stays 0 until then.
     */
    private static volatile long startTimeMillis;

    /**
     * Show a rewarded video ad. Validation runs on the calling thread; the show is posted to
     * the main thread.
     */
    static void showRewardedAd(@NonNull Activity activity, @NonNull String placementId, @NonNull RewardedAdListener listener) {
        AdError err = validateAvailability(placementId, "rewarded");
        if (err == null && activity == null) {
            err = AdError.of(AdError.CODE_SHOW_FAILED, "activity is null");
        }
        if (err != null) {
            if (listener != null) {
                final AdError finalErr = err;
                runOnMainThread(() -> listener.onAdShowFailed(placementId, finalErr));
            }
            return;
        }

        AdPlacementConfig placement = config.getPlacement(placementId);

        runOnMainThread(new RewardedShowTask(placement, placementId, provider, listener, activity));
    }

    /**
     * Show a rewarded ad through the provider when a fresh fill is ready. Server-verified
     * placements use a cached reward ticket, or fetch one first. Otherwise the listener gets a
     * failure and a preload is started.
     */
    public static void showRewardedWithProvider(AdPlacementConfig placement, String placementId,
            AdProvider provider, RewardedAdListener listener, Activity activity) {
        // Rewarded fills use the same expiry tracker as interstitials.
        boolean expired = fillExpiryTracker.isWindowElapsed(placement, System.currentTimeMillis());
        if (expired) {
            fillExpiryTracker.forget(placementId);
        }
        if (provider.isReady(placement) && !expired) {
            // Placements without server verification show with no token and no nonce.
            if (!placement.isSsv()) {
                showRewardedInternal(activity, placement, null, null, listener, provider);
                return;
            }
            // The token lookup is time-dependent. Its nonce is fetched separately and passed as
            // eventId.
            String rewardToken = AdRewardClient.getToken(placementId, System.currentTimeMillis());
            if (rewardToken != null) {
                showRewardedInternal(activity, placement, rewardToken,
                        AdRewardClient.getNonce(placementId), listener, provider);
                return;
            }
            // With no cached token, one is fetched asynchronously. RewardTicketCallback then hops
            // back to the main thread before showing.
            AdRewardClient.requestTicket(application, placementId,
                    new RewardTicketCallback(activity, placement, listener, provider, placementId));
            return;
        }
        if (listener != null) {
            listener.onAdShowFailed(placementId, AdError.of(AdError.CODE_NOT_READY,
                    expired ? "cached fill expired — preload kicked" : "no fill loaded — preload kicked"));
        }
        preloadPlacement(placementId, null);
    }

    /**
     * Show a rewarded ad through the provider with an optional reward token.
     */
    static void startRewarded(
            @NonNull Activity activity,
            @NonNull AdPlacementConfig placement,
            @Nullable String rewardToken,
            @Nullable String eventId,
            @NonNull RewardedAdListener listener,
            @Nullable AdProvider provider) {
        showRewardedInternal(activity, placement, rewardToken, eventId, listener, provider);
    }

    /**
     * Perform the actual rewarded-ad show call through the provider.
     */
    private static void showRewardedInternal(
            @NonNull Activity activity,
            @NonNull AdPlacementConfig placement,
            @Nullable String rewardToken,
            @Nullable String eventId,
            @NonNull RewardedAdListener listener,
            @Nullable AdProvider provider) {

        final String placementId = placement.getId();

        AdProvider.ShowCallback providerCallback = new AdProvider.ShowCallback() {
            @Override
            public void onShown() { listener.onAdShown(placementId); }

            @Override
            public void onClicked() { listener.onAdClicked(placementId); }

            @Override
            public void onDismissed() { listener.onAdDismissed(placementId); }

            @Override
            public void onShowFailed(AdError error) { listener.onAdShowFailed(placementId, error); }

            @Override
            public void onUserRewarded() {
                listener.onUserRewarded(placementId, new AdReward(placement.getRewardCurrency(),
                        placement.getRewardAmount(), eventId));
            }
        };

        provider.showWithData(activity, placement, rewardToken, providerCallback);
    }

    /**
     * Tear down ad state: clears the fill and state trackers and reward tickets, and flushes
     * the event reporter. Does not reset {@link #initialized}.
     */
    private static void teardown() {
        // Counts every teardown. The initialized flag stays set, so a later enabled applyConfig
        // re-creates the provider without a new init.
        teardownCount.incrementAndGet();
        running = false;
        // Clearing fill state means any cached fill is treated as absent after re-enable.
        fillExpiryTracker.clearAll();
        showStateCache.clearAll();
        AdRewardClient.clearTickets();
        // The event reporter is flushed after all local state is cleared.
        AdEventReporter.flushEvents();
    }

    /** Cached-fill expiry tracker consulted before a show. */
    private static final ShowCooldownTracker fillExpiryTracker = new ShowCooldownTracker();
    /** Show state cache; cleared on teardown. */
    private static final ShowStateCache showStateCache = new ShowStateCache();

    /**
     * Return the current {@link AdsConfig}, or {@code null} if none has been set.
     */
    @Nullable
    public static AdsConfig getConfig() {
        return config;
    }

}
