/*
 * Shows a draggable floating button in a window over whichever Activity is currently resumed, and
 * opens a tabbed help dialog from it. Application lifecycle callbacks follow the resumed Activity:
 * they re-add the button on resume while the visible flag is set, and tear the button, close zone
 * and dialog down on pause. The public static entry points post their work to the main thread and
 * act on one shared instance. Enabled state, side, icon and tabs come from a local config
 * persisted in preferences, with non-empty CMS values overriding it on every read. Dragging the
 * button onto a close zone near the top hides it until it is shown again.
 */
package sdk.vlplay.vn.fab;

import app.sdk.SdkUtils;

import app.demo.SdkConfig;
import app.demo.SdkConfigManager;

import account.ui.PanelType;
import account.ui.UiUtils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sdk.vlplay.vn.common.UserModel;
import sdk.vlplay.vn.tracking.VLPlaySDKManager;

/**
 * Floating action button shown over the resumed Activity, with a HUD dialog of panel tabs.
 * Attach to the Application to register ActivityLifecycle callbacks; the Activity tracked for
 * windowing comes from those callbacks (resumed), never from calling context.
 *
 * Runtime config is the local config merged with the CMS config (enabled/position/iconUrl/tabs).
 * Tab order follows the config array directly.
 */
public final class VLPlayFAB {

    /**
     * Volatile so the double-checked locking in shared() never hands out a partly constructed
     * instance to another thread.
     */
    private static volatile VLPlayFAB sharedInstance;

    /**
     * Bound to the main looper; runOnMainThread posts here when called from any other thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Application application;
    /**
     * Set once registration succeeds, so a second attachToApplication call cannot register the
     * callbacks twice.
     */
    private boolean attached;

    /**
     * Holds only the keys enabled, position, iconUrl and tabs; it is replaced as a whole, never
     * mutated, and CMS values override it in buildEffectiveConfig.
     */
    private Map<String, Object> localConfig = Collections.emptyMap();
    /**
     * Replaced wholesale by setContext with a private copy, so readers never see a map the caller
     * can still change.
     */
    private Map<String, String> context = Collections.emptyMap();

    private boolean visible;
    /**
     * Weak so a tracked Activity can be collected; getCurrentActivity also rejects one that is
     * finishing or destroyed.
     */
    private WeakReference<Activity> activityRef = new WeakReference<Activity>(null);

    /**
     * The open dialog, or null; hudVisible is set to true before show() is called and is rolled
     * back if show() throws.
     */
    private HelpCenterDialog hud;
    private boolean hudVisible;
    /**
     * ballView and ballParams are created and cleared together; every layout update uses this same
     * params object.
     */
    private FloatingButton ballView;
    private WindowManager.LayoutParams ballParams;

    /**
     * The close-zone view and its params are set only after addView succeeds, and are cleared at
     * once in hideCloseZone even while the view is still fading out.
     */
    private View closeZoneView;
    private WindowManager.LayoutParams closeZoneParams;
    private boolean closeZoneShown;
    private boolean closeZoneHighlighted;

    /**
     * The listener is registered in the constructor, so with one shared instance it is added once
     * per process; a guest upgrade rebuilds an open dialog and a forced logout removes the UI and
     * signs out.
     */
    private VLPlayFAB() {
        HudBroadcaster.addListener(new HudBroadcaster.HudListener() {
            @Override
            public void onEvent(String event, Object data) {
                if ("fab.guest_upgrade_success".equals(event)) {
                    onGuestUpgraded();
                } else if ("fab.force_logout".equals(event)) {
                    forceLogout();
                }
            }
        });
    }

    /**
     * Double-checked locking: the unsynchronized read serves the common case, and the second read
     * inside the lock stops two threads from both creating an instance.
     */
    public static VLPlayFAB shared() {
        VLPlayFAB instance = sharedInstance;
        if (instance == null) {
            synchronized (VLPlayFAB.class) {
                instance = sharedInstance;
                if (instance == null) {
                    instance = new VLPlayFAB();
                    sharedInstance = instance;
                }
            }
        }
        return instance;
    }

    // ── Lifecycle observation ─────────────────────────────────────────────────

    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks =
            new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityResumed(Activity activity) {
                    // Every resume replaces the tracked Activity, so the button and dialog always
                    // attach to the foreground window.
                    activityRef = new WeakReference<Activity>(activity);
                    if (visible) {
                        // Re-shows a button that was deferred or was removed on the last pause,
                        // but only while the visible flag is still set.
                        showBall();
                    }
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    // The button and close zone are windows tied to this Activity's token, so they
                    // are removed here; visible stays set so the next resume restores the button,
                    // while an open dialog is not restored.
                    detachBall();
                    hideCloseZone();
                    if (hud != null) {
                        try {
                            hud.dismiss();
                        } catch (Throwable ignore) {
                        }
                        hud = null;
                        hudVisible = false;
                    }
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    // Cleared only if the destroyed Activity is still the tracked one, because a
                    // newer resumed Activity may already have replaced it.
                    if (activityRef.get() == activity) {
                        activityRef = new WeakReference<Activity>(null);
                    }
                }

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }
            };

    /**
     * Synchronized with the attached flag so concurrent calls register once; a null app or a
     * repeat call does nothing.
     */
    public synchronized void attachToApplication(Application app) {
        if (app == null || attached) {
            return;
        }
        this.application = app;
        app.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        this.attached = true;
        // The local config is read from preferences here, unless configure() already set a newer
        // one, which is saved instead.
        if (localConfig.isEmpty()) {
            this.loadLocalConfig(app);
        } else {
            saveLocalConfig();
        }
    }

    // ── Public API ────────────────────────────────────────────────────────────

    public static void configure(final Map<String, Object> config) {
        // Copied on the caller's thread, so changes the caller makes to its map later cannot reach
        // the config.
        final Map<String, Object> copy = config == null
                ? Collections.<String, Object>emptyMap()
                : new HashMap<String, Object>(config);
        shared().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                VLPlayFAB manager = shared();
                // Before attachToApplication there is no context, so saveLocalConfig does nothing
                // here; attachToApplication saves this config later because it is no longer empty.
                manager.localConfig = copy;
                manager.saveLocalConfig();
                // Only the icon is refreshed; position and enablement changes take effect on the
                // next showBall or applyConfigFromCMS.
                if (manager.visible) {
                    manager.updateBallIcon();
                }
            }
        });
    }

    public static void setContext(Map<String, String> context) {
        // Unlike the other setters this runs on the calling thread and is not posted to the main
        // thread.
        shared().context = context == null
                ? Collections.<String, String>emptyMap()
                : new HashMap<String, String>(context);
    }

    public static Map<String, String> getContextSnapshot() {
        // Returns a fresh copy wrapped as unmodifiable, so later setContext calls do not change a
        // snapshot already handed out.
        return Collections.unmodifiableMap(new HashMap<String, String>(shared().context));
    }

    /**
     * Re-read the merged FAB config (CMS + local) and sync visibility immediately: the FAB is
     * shown while it is enabled and a user is logged in, otherwise a visible FAB is removed.
     */
    public static void applyConfigFromCMS() {
        shared().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                VLPlayFAB manager = shared();
                // isEnabled reads the merged config, so a CMS enabled value wins over the local
                // one whenever the CMS config has a FAB section.
                if (manager.isEnabled() && manager.isLoggedIn()) {
                    manager.visible = true;
                    manager.showBall();
                } else if (manager.visible) {
                    manager.visible = false;
                    manager.detachBall();
                    manager.hideCloseZone();
                }
            }
        });
    }

    public static void dismiss() {
        shared().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                VLPlayFAB manager = shared();
                // Clearing visible stops later resumes from re-adding the button until show or
                // applyConfigFromCMS sets it again.
                manager.visible = false;
                manager.hudVisible = false;
                manager.detachBall();
                manager.hideCloseZone();
                if (manager.hud != null) {
                    try {
                        manager.hud.dismiss();
                    } catch (Throwable ignore) {
                    }
                    manager.hud = null;
                }
            }
        });
    }

    public static void show() {
        shared().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                VLPlayFAB manager = shared();
                // Only enablement is checked here; unlike applyConfigFromCMS, no logged-in user is
                // required.
                if (!manager.isEnabled()) {
                    return;
                }
                manager.visible = true;
                manager.showBall();
            }
        });
    }

    public static void showHudWithInitialTab(final PanelType tab) {
        shared().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                VLPlayFAB manager = shared();
                final List<PanelType> visibleTabs = manager.getVisibleTabs();
                // With no visible tabs the call does nothing at all, not even showing the button.
                if (visibleTabs.isEmpty()) {
                    return;
                }
                if (!manager.visible) {
                    if (!manager.isEnabled()) {
                        return;
                    }
                    manager.visible = true;
                    manager.showBall();
                }
                // A requested tab that is filtered out falls back to the first visible one; for
                // example, IDENTITY while identity verification is off opens the first remaining
                // tab instead.
                final PanelType initialTab = visibleTabs.contains(tab) ? tab : visibleTabs.get(0);
                manager.showHud(initialTab);
            }
        });
    }

    /**
     * Reads config on the calling thread, and gives the same answer as the checks
     * showHudWithInitialTab makes before opening the dialog.
     */
    public static boolean canOpenHud() {
        VLPlayFAB manager = shared();
        if (!manager.isEnabled()) {
            return false;
        }
        return !manager.getVisibleTabs().isEmpty();
    }

    public static void dismissHud() {
        shared().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                shared().hideHud();
            }
        });
    }

    /**
     * Plain field read on the calling thread; the fields are written on the main thread.
     */
    public static boolean isHudVisible() {
        return shared().hudVisible;
    }

    public static boolean isVisible() {
        return shared().visible;
    }

    // ── Merged config (localConfig + CMS config) ──────────────────────────────

    private String getPosition() {
        Map<String, Object> merged = buildEffectiveConfig();
        Object position = merged.get("position");
        // Any value other than exactly "left", including null or a non-string, yields "right".
        return "left".equals(position) ? "left" : "right";
    }

    private boolean isEnabled() {
        Map<String, Object> merged = buildEffectiveConfig();
        Object enabled = merged.get("enabled");
        // A missing or non-Boolean value counts as disabled.
        return enabled instanceof Boolean ? (Boolean) enabled : false;
    }

    private String getIconUrl() {
        Map<String, Object> merged = buildEffectiveConfig();
        Object iconUrl = merged.get("iconUrl");
        // A missing or non-string value yields null, which is then passed to the button as its
        // icon URL.
        return iconUrl instanceof String ? (String) iconUrl : null;
    }

    /**
     * Keeps the config order, skips non-strings, labels that fromLabel does not recognise, PAYMENT
     * and duplicates; for example, labels resolving to [X, PAYMENT, X] give [X].
     */
    private List<PanelType> resolveTabs() {
        Map<String, Object> merged = buildEffectiveConfig();
        Object tabsValue = merged.get("tabs");
        List<PanelType> tabs = new ArrayList<PanelType>();

        if (tabsValue instanceof List) {
            for (Object tabValue : (List<?>) tabsValue) {
                if (!(tabValue instanceof String)) {
                    continue;
                }
                PanelType tab = PanelType.fromLabel((String) tabValue);
                if (tab == null || tab == PanelType.PAYMENT || tabs.contains(tab)) {
                    continue;
                }
                tabs.add(tab);
            }
        }

        // ACCOUNT is the fallback only before filtering, so a config listing just SUPPORT ends up
        // with no visible tabs once filterTabs runs.
        if (tabs.isEmpty()) {
            tabs.add(PanelType.ACCOUNT);
        }

        return tabs;
    }

    private Map<String, Object> buildEffectiveConfig() {
        // Starts from a copy so the CMS overrides never write into localConfig itself.
        Map<String, Object> merged = new HashMap<String, Object>(localConfig);
        SdkConfig cmsConfig = SdkConfigManager.getConfig();
        if (cmsConfig == null || !cmsConfig.hasFab()) {
            return merged;
        }

        // When the CMS has a FAB section its enabled flag always replaces the local one, while
        // position, icon and tabs override only when non-empty.
        merged.put("enabled", cmsConfig.isFabEnabled());

        String position = cmsConfig.getFabPosition();
        if (position != null && !position.isEmpty()) {
            merged.put("position", position);
        }

        String iconUrl = cmsConfig.getFabIconUrl();
        if (iconUrl != null && !iconUrl.isEmpty()) {
            merged.put("iconUrl", iconUrl);
        }

        List<String> tabs = cmsConfig.getFabTabs();
        if (tabs != null && !tabs.isEmpty()) {
            merged.put("tabs", tabs);
        }

        return merged;
    }

    private boolean isIdentityVerificationOn() {
        SdkConfig config = SdkConfigManager.getConfig();
        return config != null && config.isIdentityVerification();
    }

    private List<PanelType> getVisibleTabs() {
        return filterTabs(resolveTabs(), isIdentityVerificationOn());
    }

    /**
     * A static, side-effect-free filter on a copy; a null list gives an empty result, and IDENTITY
     * is kept only while identity verification is on.
     */
    static List<PanelType> filterTabs(List<PanelType> tabs, boolean identityVerificationOn) {
        List<PanelType> filtered = new ArrayList<PanelType>(tabs == null ? Collections.<PanelType>emptyList() : tabs);
        if (!identityVerificationOn) {
            filtered.remove(PanelType.IDENTITY);
        }
        // The SUPPORT tab is never shown in the HUD.
        filtered.remove(PanelType.SUPPORT);
        return filtered;
    }

    /**
     * True if the in-memory user model holds an access token, or, failing that, the persisted
     * store holds a non-empty access token.
     */
    private boolean isLoggedIn() {
        UserModel user = VLPlaySDKManager.userModel;
        String token = user != null ? user.getAccessToken() : null;
        if (token != null && !token.isEmpty()) {
            return true;
        }
        // The attached Application is preferred; before attachment the current Activity's
        // application context is used, and with neither the user counts as logged out.
        Context appCtx = application != null
                ? application.getApplicationContext()
                : (getCurrentActivity() != null ? getCurrentActivity().getApplicationContext() : null);
        if (appCtx == null) {
            return false;
        }
        try {
            // Any failure reading the persisted store counts as logged out rather than reaching
            // the caller.
            String persisted = SdkUtils.getSdkClient(appCtx).getString(app.sdk.SdkConfig.ACCESS_TOKEN_KEY);
            return persisted != null && !persisted.isEmpty();
        } catch (Throwable ignore) {
            return false;
        }
    }

    // ── Local config persistence ──────────────────────────────────────────────

    private void loadLocalConfig(Context appContext) {
        try {
            // Uses the same preferences file that positionBall and onSnapped use for the stored
            // button position.
            SharedPreferences prefs = appContext.getSharedPreferences("vlsdk_fab", Context.MODE_PRIVATE);
            String json = prefs.getString("vlsdk_fab_local_config", null);
            if (json == null || json.isEmpty()) {
                return;
            }
            JSONObject jsonValue = new JSONObject(json);
            Map<String, Object> config = new HashMap<String, Object>();
            // Only the four known keys are copied; keys absent from the JSON stay absent so CMS or
            // default handling applies to them.
            if (jsonValue.has("enabled")) {
                config.put("enabled", jsonValue.optBoolean("enabled", false));
            }
            if (jsonValue.has("position")) {
                config.put("position", jsonValue.optString("position", ""));
            }
            if (jsonValue.has("iconUrl")) {
                config.put("iconUrl", jsonValue.optString("iconUrl", ""));
            }
            // A tabs value that is not an array leaves the key out; inside an array, empty or
            // non-string entries are dropped.
            if (jsonValue.has("tabs")) {
                JSONArray tabsArray = jsonValue.optJSONArray("tabs");
                if (tabsArray != null) {
                    List<String> tabs = new ArrayList<String>(tabsArray.length());
                    for (int index = 0; index < tabsArray.length(); index++) {
                        String tab = tabsArray.optString(index, "");
                        if (!tab.isEmpty()) {
                            tabs.add(tab);
                        }
                    }
                    config.put("tabs", tabs);
                }
            }
            // On a parse error the catch below leaves the previous config in place, which is empty
            // when this runs from attachToApplication.
            this.localConfig = config;
        } catch (JSONException e) {
            SdkUtils.logDebug("VLPlayFAB: loadLocalConfigFromPrefs error: " + e.getMessage());
        }
    }

    private void saveLocalConfig() {
        // Does nothing before attachToApplication, since there is no application context to reach
        // the preferences.
        Context appCtx = application != null ? application.getApplicationContext() : null;
        if (appCtx == null) {
            return;
        }
        try {
            SharedPreferences prefs = appCtx.getSharedPreferences("vlsdk_fab", Context.MODE_PRIVATE);
            // An empty config removes the stored entry, so the next attach loads nothing.
            if (localConfig == null || localConfig.isEmpty()) {
                prefs.edit().remove("vlsdk_fab_local_config").apply();
                return;
            }
            JSONObject jsonValue = new JSONObject();
            String[] keys = new String[]{"enabled", "position", "iconUrl", "tabs"};
            for (String key : keys) {
                Object value = localConfig.get(key);
                if (value == null) {
                    continue;
                }
                // Booleans and strings are stored as-is; list items are stored through toString;
                // values of any other type are left out of the saved JSON.
                if (value instanceof Boolean || value instanceof String) {
                    jsonValue.put(key, value);
                } else if (value instanceof List) {
                    JSONArray array = new JSONArray();
                    for (Object item : (List<?>) value) {
                        if (item != null) {
                            array.put(item.toString());
                        }
                    }
                    jsonValue.put(key, array);
                }
            }
            prefs.edit().putString("vlsdk_fab_local_config", jsonValue.toString()).apply();
        } catch (JSONException e) {
            SdkUtils.logDebug("VLPlayFAB: saveLocalConfigToPrefs error: " + e.getMessage());
        }
    }

    // ── Ball window ───────────────────────────────────────────────────────────

    private Activity getCurrentActivity() {
        Activity activity = activityRef.get();
        // A finishing or destroyed Activity is treated as absent, so no window is added to it.
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        if (activity.isDestroyed()) {
            return null;
        }
        return activity;
    }

    private WindowManager getCurrentWindowManager() {
        Activity activity = getCurrentActivity();
        return activity == null ? null : activity.getWindowManager();
    }

    private void showBall() {
        final Activity activity = getCurrentActivity();
        if (activity == null) {
            // Deferred: lifecycleCallbacks.onActivityResumed shows the ball again while
            // visible is set, as soon as a resumed Activity becomes available.
            SdkUtils.logDebug("VLPlayFAB: no RESUMED Activity — ball deferred"
                    + (attached
                        ? " (waiting for the next Activity.onResumed)"
                        : "; Application lifecycle callbacks are NOT registered — the host must call VLPlaySDKManager.initApplication(app, env)"));
            return;
        }
        View root = activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
        // A zero-width decor view has not been laid out yet; the retry runs after layout and only
        // if the button is still wanted and the same Activity is still current.
        if (root != null && root.getWidth() == 0) {
            root.post(new Runnable() {
                @Override
                public void run() {
                    if (visible && getCurrentActivity() == activity) {
                        showBall();
                    }
                }
            });
            return;
        }
        WindowManager wm = activity.getWindowManager();
        // The same Activity keeps its window and is only repositioned and re-iconed; a button from
        // an older Activity is removed and rebuilt below.
        if (ballView != null && ballView.getContext() == activity) {
            positionBall(activity);
            try {
                wm.updateViewLayout(ballView, ballParams);
            } catch (Throwable t) {
                SdkUtils.logDebug("VLPlayFAB: updateViewLayout failed: " + t.getMessage());
            }
            updateBallIcon();
            return;
        }
        detachBall();

        ballView = new FloatingButton(activity);
        ballView.setDelegate(ballDelegate);
        updateBallIcon();

        // The params exist before positionBall, which returns early when ballParams is null.
        ballParams = createBallParams(ballView.getSize());
        positionBall(activity);
        try {
            wm.addView(ballView, ballParams);
        } catch (Throwable t) {
            SdkUtils.logDebug("VLPlayFAB: ballWindow addView failed: " + t.getMessage());
            // A failed addView clears both fields so later calls rebuild instead of updating a
            // window that was never added.
            ballView = null;
            ballParams = null;
        }
    }

    private static WindowManager.LayoutParams createBallParams(int size) {
        // TYPE_APPLICATION ties the window to the Activity; the flags keep focus with the
        // Activity, let touches outside the button reach it, and let the window extend past screen
        // limits.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                size,
                size,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT
        );
        // Gravity is TOP|START, so x and y are offsets from the top-left until positionBall or a
        // snap picks a side.
        params.gravity = Gravity.TOP | Gravity.START;
        return params;
    }

    private void positionBall(Activity activity) {
        if (ballParams == null) {
            return;
        }
        SharedPreferences prefs = activity.getSharedPreferences("vlsdk_fab", Context.MODE_PRIVATE);
        int size = UiUtils.dpToPx(activity, 56f);
        int margin = UiUtils.dpToPx(activity, 16f);
        // A stored x only picks the side, comparing it to half the screen width; without one the
        // configured position decides.
        boolean isRight = prefs.contains("vlsdk_fab_pos_x")
                ? prefs.getInt("vlsdk_fab_pos_x", activity.getResources().getDisplayMetrics().widthPixels / 2) >= activity.getResources().getDisplayMetrics().widthPixels / 2
                : !"left".equals(getPosition());

        ballParams.gravity = Gravity.TOP | (isRight ? Gravity.END : Gravity.START);
        // With END gravity, x counts from the right edge, so the margin keeps the button 16dp from
        // whichever side was chosen.
        ballParams.x = margin;

        View window = activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
        int viewportHeight = window != null && window.getHeight() > 0
                ? window.getHeight()
                : activity.getResources().getDisplayMetrics().heightPixels;

        // At density 1 with a 2000px viewport: size 56, margin 16, so defaultY = 2000 - 28 - 64 =
        // 1908.
        int defaultY = viewportHeight - size / 2 - margin * 4;
        int centerY = defaultY;
        if (prefs.contains("vlsdk_fab_pos_y")) {
            // A stored center outside the viewport falls back to the default position.
            int storedY = prefs.getInt("vlsdk_fab_pos_y", defaultY);
            // Continuing that example, a stored 10 or 1990 falls outside [28, 1972] and the
            // default 1908 is used.
            if (storedY >= size / 2 && storedY <= viewportHeight - size / 2) {
                centerY = storedY;
            }
        }

        int minCenter = size / 2 + margin;
        int maxCenter = viewportHeight - size / 2 - margin;
        // The clamp then keeps the center in [44, 1956]; a stored 1960 becomes 1956, and y = 1956
        // - 28 = 1928.
        centerY = Math.max(minCenter, Math.min(maxCenter, centerY));
        ballParams.y = centerY - size / 2;
    }

    private void updateBallIcon() {
        if (ballView == null) {
            return;
        }
        ballView.setIconUrlString(getIconUrl());
    }

    private final FloatingButton.Delegate ballDelegate = new FloatingButton.Delegate() {
        @Override
        public void onPressed(FloatingButton subject) {
            // The close zone appears on press only while the dialog is closed, so the button
            // cannot be dismissed while the dialog is up.
            if (!hudVisible) {
                showCloseZone();
            }
        }

        @Override
        public void onClick(FloatingButton subject) {
            hideCloseZone();
            // A tap toggles the dialog: closing it when open, otherwise opening it on the first
            // visible tab.
            if (hudVisible) {
                hideHud();
                return;
            }
            final List<PanelType> visibleTabs = getVisibleTabs();
            if (visibleTabs.isEmpty()) {
                return;
            }
            showHud(visibleTabs.get(0));
        }

        @Override
        public void onDrag(FloatingButton subject, float x, float y) {
            if (ballParams == null) {
                return;
            }
            Activity activity = getCurrentActivity();
            if (activity == null) {
                return;
            }
            int size = subject.getSize();
            int rootOffsetX = 0;
            int rootOffsetY = 0;

            View root = activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
            if (root != null) {
                int[] loc = new int[2];
                root.getLocationOnScreen(loc);
                rootOffsetX = loc[0];
                rootOffsetY = loc[1];
            }

            // Convert the touch point (screen coords) to the ball's top-left within the decor view.
            ballParams.gravity = Gravity.TOP | Gravity.START;
            // Touch coordinates are screen-relative and the window is placed relative to the decor
            // view; for x = 500, size 56 and a zero offset, ballParams.x = 500 - 28 - 0 = 472.
            ballParams.x = (int) (x - size / 2f) - rootOffsetX;
            ballParams.y = (int) (y - size / 2f) - rootOffsetY;

            try {
                activity.getWindowManager().updateViewLayout(subject, ballParams);
            } catch (Throwable t) {
                SdkUtils.logDebug("VLPlayFAB: updateViewLayout drag failed: " + t.getMessage());
            }

            // Highlighting uses the raw screen touch point, the same coordinates isInCloseZone
            // tests against.
            setCloseZoneHighlighted(isInCloseZone(x, y));
        }

        @Override
        public void onSnapped(FloatingButton subject, float x, float y) {
            Activity activity = getCurrentActivity();
            if (activity == null) {
                return;
            }
            if (ballParams != null) {
                int margin = UiUtils.dpToPx(activity, 16f);
                // The button snaps to the side holding the touch point, then sits at the margin
                // from that edge.
                boolean isRight = x >= activity.getResources().getDisplayMetrics().widthPixels / 2f;

                ballParams.gravity = Gravity.TOP | (isRight ? Gravity.END : Gravity.START);
                ballParams.x = margin;
                int size = subject.getSize();
                int rootOffsetY = 0;
                View root = activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
                if (root != null) {
                    int[] loc = new int[2];
                    root.getLocationOnScreen(loc);
                    rootOffsetY = loc[1];
                }
                // Vertical position follows the touch center, adjusted for the decor view's screen
                // offset.
                ballParams.y = (int) (y - size / 2f) - rootOffsetY;

                try {
                    activity.getWindowManager().updateViewLayout(subject, ballParams);
                } catch (Throwable t) {
                    SdkUtils.logDebug("VLPlayFAB: updateViewLayout snap failed: " + t.getMessage());
                }
            }
            // persist the raw touch point
            activity.getSharedPreferences("vlsdk_fab", Context.MODE_PRIVATE)
                    .edit()
                    .putInt("vlsdk_fab_pos_x", (int) x)
                    .putInt("vlsdk_fab_pos_y", (int) y)
                    .apply();
        }

        // A drop in the close zone hides the button and dialog state until show or
        // applyConfigFromCMS sets visible again; any other drop only removes the close zone.
        @Override
        public void onDragEnd(FloatingButton subject, float x, float y) {
            boolean droppedInCloseZone = isInCloseZone(x, y);
            setCloseZoneHighlighted(false);
            if (droppedInCloseZone) {
                visible = false;
                hudVisible = false;
                detachBall();
                hideCloseZone();
            } else {
                hideCloseZone();
            }
        }
    };

    private void detachBall() {
        if (ballView == null) {
            return;
        }
        try {
            WindowManager wm = null;
            // The button is removed through the window manager of the Activity that created it,
            // since the current Activity may already be a different one.
            Context ctx = ballView.getContext();
            if (ctx instanceof Activity) {
                wm = ((Activity) ctx).getWindowManager();
            }
            if (wm == null) {
                wm = getCurrentWindowManager();
            }
            if (wm != null) {
                wm.removeViewImmediate(ballView);
            }
        } catch (Throwable t) {
            SdkUtils.logDebug("VLPlayFAB: detachBall ignore: " + t.getMessage());
        }
        // The fields are cleared even if removal threw, so the next showBall always builds a fresh
        // button.
        ballView = null;
        ballParams = null;
    }

    private void showCloseZone() {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            return;
        }
        // An already shown zone is kept as is, so repeated presses do not stack windows.
        if (closeZoneShown && closeZoneView != null) {
            return;
        }
        hideCloseZone();

        final int size = UiUtils.dpToPx(activity, 64f);
        final FrameLayout zone = new FrameLayout(activity);
        // Starts as an idle-colored circle at zero alpha and fades in over 180ms once added.
        zone.setBackground(createCircle(0x8C000000, size));
        zone.setAlpha(0f);

        ImageView icon = new ImageView(activity);
        icon.setImageDrawable(createCloseIcon());
        int iconSize = UiUtils.dpToPx(activity, 24f);
        FrameLayout.LayoutParams iconLp = new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER);
        zone.addView(icon, iconLp);

        // Unlike the button, the zone is not touchable, so the ongoing drag keeps going to the
        // button while it passes over the zone.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                size,
                size,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT
        );
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // Horizontally centered and 40dp below the top; isInCloseZone derives the zone's center
        // from these same values.
        params.y = UiUtils.dpToPx(activity, 40f);

        try {
            activity.getWindowManager().addView(zone, params);
        } catch (Throwable t) {
            SdkUtils.logDebug("VLPlayFAB: closeZone addView failed: " + t.getMessage());
            return;
        }
        closeZoneView = zone;
        closeZoneParams = params;
        closeZoneShown = true;
        closeZoneHighlighted = false;
        zone.animate().alpha(1f).setDuration(180).start();
    }

    private void hideCloseZone() {
        // The view is captured before the fields are cleared, so a new zone can be shown while
        // this one is still fading out.
        final View toRemove = closeZoneView;
        if (toRemove == null) {
            closeZoneShown = false;
            return;
        }
        closeZoneView = null;
        closeZoneParams = null;
        closeZoneShown = false;
        closeZoneHighlighted = false;
        toRemove.animate().alpha(0f).setDuration(180).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Removal waits for the 180ms fade and uses the zone's own Activity window
                // manager, falling back to the current one.
                try {
                    WindowManager wm = null;
                    Context ctx = toRemove.getContext();
                    if (ctx instanceof Activity) {
                        wm = ((Activity) ctx).getWindowManager();
                    }
                    if (wm == null) {
                        wm = getCurrentWindowManager();
                    }
                    if (wm != null) {
                        wm.removeViewImmediate(toRemove);
                    }
                } catch (Throwable t) {
                    SdkUtils.logDebug("VLPlayFAB: detachCloseZone ignore: " + t.getMessage());
                }
            }
        }).start();
    }

    private void setCloseZoneHighlighted(boolean highlighted) {
        // Repeated calls with the same state do nothing, so each drag move does not restart the
        // animation.
        if (closeZoneView == null || closeZoneHighlighted == highlighted) {
            return;
        }
        // The flag is updated before the Activity check, so with no current Activity the state
        // changes but the look does not.
        closeZoneHighlighted = highlighted;
        int color = highlighted ? 0xF2E22020 : 0x8C000000;
        Activity activity = getCurrentActivity();
        if (activity == null) {
            return;
        }

        int size = UiUtils.dpToPx(activity, 64f);
        closeZoneView.setBackground(createCircle(color, size));
        // The highlighted zone grows by 18% and turns to the highlight color; otherwise it returns
        // to normal size and the idle color.
        float scale = highlighted ? 1.18f : 1f;
        closeZoneView.animate().scaleX(scale).scaleY(scale).setDuration(120).start();
    }

    private boolean isInCloseZone(float x, float y) {
        if (closeZoneView == null || closeZoneParams == null) {
            return false;
        }
        Activity activity = getCurrentActivity();
        if (activity == null) {
            return false;
        }

        int zoneSize = UiUtils.dpToPx(activity, 64f);
        // The zone's center x is taken as half the display width, matching its CENTER_HORIZONTAL
        // gravity.
        float centerX = activity.getResources().getDisplayMetrics().widthPixels / 2f;
        // Center of the close zone: top of its window plus half its size.
        float centerY = closeZoneParams.y + zoneSize / 2f;
        float dx = x - centerX;
        float dy = y - centerY;
        int touchRadius = UiUtils.getTouchRadius(activity);
        // At density 1 the zone center is (540, 72) on a 1080px-wide screen; a touch at (560, 90)
        // gives 20² + 18² = 724, inside for a radius of 30 since 724 ≤ 900.
        return dx * dx + dy * dy <= touchRadius * touchRadius;
    }

    // ── HUD dialog ────────────────────────────────────────────────────────────

    private void showHud(PanelType tab) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            return;
        }
        // Tabs are re-resolved here, so config changes since the caller's check are respected.
        final List<PanelType> visibleTabs = getVisibleTabs();
        if (visibleTabs.isEmpty()) {
            return;
        }
        PanelType initialTab = visibleTabs.contains(tab) ? tab : visibleTabs.get(0);

        // Any dialog already open is replaced, so only one dialog exists at a time.
        if (hud != null) {
            try {
                hud.dismiss();
            } catch (Throwable ignore) {
            }
            hud = null;
        }
        hud = new HelpCenterDialog(activity, hudListener);
        hud.setTabs(visibleTabs, initialTab);
        // The flag is set before show(), and is rolled back together with the button's active
        // state if show() throws.
        hudVisible = true;
        if (ballView != null) {
            ballView.setHUDActive(true);
        }
        hideCloseZone();
        try {
            hud.show();
        } catch (Throwable t) {
            SdkUtils.logDebug("VLPlayFAB: hud.show failed: " + t.getMessage());
            hudVisible = false;
            if (ballView != null) {
                ballView.setHUDActive(false);
            }
            hud = null;
        }
    }

    private void hideHud() {
        // Does nothing when no dialog is open and the flag is already clear.
        if (!hudVisible && hud == null) {
            return;
        }
        hudVisible = false;
        if (ballView != null) {
            ballView.setHUDActive(false);
        }
        if (hud != null) {
            try {
                hud.dismiss();
            } catch (Throwable ignore) {
            }
            hud = null;
        }
    }

    private final HelpCenterDialog.HelpCenterListener hudListener = new HelpCenterDialog.HelpCenterListener() {
        @Override
        public void onTabSelected(PanelType tab) {
        }

        @Override
        public void onClose() {
            // Keeps hudVisible and the button's active state in step when the dialog closes
            // itself.
            hideHud();
        }
    };

    // ── Lifecycle helpers ─────────────────────────────────────────────────────

    private void runOnMainThread(Runnable block) {
        // On the main thread the block runs at once, so calls from UI code take effect before they
        // return; other threads post it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block.run();
        } else {
            handler.post(block);
        }
    }

    private void onGuestUpgraded() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Only an open dialog is rebuilt; without one the upgrade event is ignored.
                if (hud == null) {
                    return;
                }
                final List<PanelType> visibleTabs = getVisibleTabs();
                if (visibleTabs.isEmpty()) {
                    hideHud();
                    return;
                }
                // The old dialog is dismissed and a new one opened on ACCOUNT, which showHud
                // replaces with the first visible tab if ACCOUNT is filtered out.
                hud.setTabs(visibleTabs, PanelType.ACCOUNT);
                hud.dismiss();
                hud = null;
                showHud(PanelType.ACCOUNT);
            }
        });
    }

    private void forceLogout() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The UI is removed first; sign-out runs only when a current Activity exists and
                // any failure is logged.
                hideHud();
                visible = false;
                detachBall();
                hideCloseZone();
                try {
                    Activity activity = getCurrentActivity();
                    if (activity != null) {
                        VLPlaySDKManager.signOut(activity, null);
                    }
                } catch (Throwable t) {
                    SdkUtils.logDebug("VLPlayFAB: forceLogout signOut: " + t.getMessage());
                }
            }
        });
    }

    private static GradientDrawable createCircle(int color, int size) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        // The set size gives the drawable an intrinsic size matching the zone window.
        drawable.setSize(size, size);
        return drawable;
    }

    private Drawable createCloseIcon() {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            return null;
        }
        // A drawable named vlplay_fab_close_icon in the host package replaces the drawn icon when
        // present.
        int resId = activity.getResources().getIdentifier(
                "vlplay_fab_close_icon",
                "drawable",
                activity.getPackageName()
        );
        if (resId != 0) {
            return activity.getResources().getDrawable(resId);
        }

        int size = UiUtils.dpToPx(activity, 24f);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(UiUtils.dpToPx(activity, 2f));
        paint.setStrokeCap(Paint.Cap.ROUND);

        int inset = UiUtils.dpToPx(activity, 6f);
        // With size 24 and inset 6 at density 1, the two strokes run from (6,6) to (18,18) and
        // from (18,6) to (6,18), forming an X.
        canvas.drawLine(inset, inset, size - inset, size - inset, paint);
        canvas.drawLine(size - inset, inset, inset, size - inset, paint);

        return new BitmapDrawable(activity.getResources(), bitmap);
    }
}
