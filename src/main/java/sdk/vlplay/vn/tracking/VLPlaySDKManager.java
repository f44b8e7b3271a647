/*
 * Static entry point an Android host uses for accounts, analytics, push, anti-addiction, identity
 * checks and purchases. initApplication stores the application context, environment and analytics
 * handles. initStartSDK, called per activity, keeps a weak host-activity reference, reads client
 * settings, restores a stored session and fetches the server config, whose callbacks feed
 * applySdkModules and the maintenance or force-update blocker. Sign-in either exchanges a stored
 * refresh token or opens the login screen, and success continues in completePostSignIn, which runs
 * the identity gate, OneSignal binding and the anti-addiction session. Static state (userModel,
 * per-session flags, listeners) is reset by resetSessionPrefs or clearUserSession, and most other
 * methods wrap VLPlayConnection requests authorised by a bearer token read from SDK prefs.
 */
package sdk.vlplay.vn.tracking;

import res.LayoutRes;
import res.StringRes;
import res.StyleRes;

import app.zenvario.ZenvaRioConfig;

import app.sdk.DeviceInfoApp;
import app.sdk.JsonUnwrap;
import app.sdk.SdkConfig;
import app.sdk.SdkUtils;

import app.demo.DemoResponses;
import app.demo.SdkConfigManager;

import app.dialog.TextButtonDialog;
import app.dialog.LoginDialog;
import app.dialog.ImageButtonDialog;
import app.dialog.ImageMessageDialog;

import facebooklogin.FacebookLoginManager;
import facebooklogin.FacebookLoginResult;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import iap.GooglePlayBillingHelper;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.onesignal.notifications.INotificationClickEvent;
import com.onesignal.notifications.INotificationClickListener;

import app.util.LocaleUtil;
import app.util.PreferenceUtil;
import app.util.ResultCodes;
import app.util.SecurePreferences;

import java.lang.ref.WeakReference;
import java.net.SocketException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sdk.vlplay.vn.activity.AccountInfoActivity;
import sdk.vlplay.vn.activity.LoginActivity;
import sdk.vlplay.vn.activity.VLPlayZenvaRioNoticeActivity;
import sdk.vlplay.vn.activity.VLPlayGuestUpgradeActivity;
import sdk.vlplay.vn.activity.VLPlayIdentityActivity;
import sdk.vlplay.vn.ads.AdManager;
import sdk.vlplay.vn.zenvario.ZenvaRioManager;
import sdk.vlplay.vn.zenvario.ZenvaRioStatus;
import sdk.vlplay.vn.common.UserModel;
import sdk.vlplay.vn.fab.VLPlayFAB;
import sdk.vlplay.vn.model.VLPlayPayParams;
import sdk.vlplay.vn.notification.VLPlayDeepLinkRouter;
import sdk.vlplay.vn.payment.Payment;
import sdk.vlplay.vn.payment.StorePackage;
import sdk.vlplay.vn.payment.TransactionItem;

import facebook.FacebookAccessTokenHolder;
import facebook.FacebookConfig;
import facebook.FacebookLoginCallback;
import facebook.FacebookLoginError;
import facebook.FacebookSetup;

import analytics.AppsFlyerTracker;
import analytics.AttributionHelper;

import api.ApiCallback;

import app.network.ApiConnection;
import app.network.VLPlayConnection;

import action.ActionType;
import action.ErrorCode;

import account.ui.PanelType;

import app.applesignin.AppleSignInPayloads;

import social.SocialLoginRouter;

import validation.InputValidator;

import app.emailconfirm.EmailConfirmDialog;

import push.OneSignalBridge;

/**
 * <p><strong>Lifecycle:</strong></p>
 * <pre>
 *   // 1) In Application.onCreate, before any activity:
 *   VLPlaySDKManager.initApplication(this, VLPlaySDKManager.ENVIRONMENT_SANDBOX);
 *
 *   // 2) Per Activity (e.g. Launcher):
 *   VLPlaySDKManager.initStartSDK(this);
 *   VLPlaySDKManager.setUserSignInListener(listener);
 *   VLPlaySDKManager.setUserSignOutListener(listener);
 *   VLPlaySDKManager.setUserPurchaseListener(listener);
 *   VLPlaySDKManager.setNoticeListener(listener); // optional — host UI for onNotice(message, sticky); default: Toast if unset
 *
 *   // 3) User actions:
 *   VLPlaySDKManager.signIn(activity);          // refresh-token sign-in, else the login screen
 *   VLPlaySDKManager.signOut(activity, null);
 *
 *   // 4) Optional cleanup:
 *   VLPlaySDKManager.clearHostNotice();
 *   VLPlaySDKManager.clearDefaultNotice(); // cancel the default-path Toast
 * </pre>
 */
public class VLPlaySDKManager extends MultiDexApplication {

    /**
     * The environment value is stored unchanged in ResultCodes.environment. The three values are
     * not ordered by stage, so compare them by constant, never by range.
     */
    public static final int ENVIRONMENT_PRODUCT = 1;    // Production server
    public static final int ENVIRONMENT_SANDBOX = 0;    // Sandbox server
    public static final int ENVIRONMENT_LOCAL   = 2;    // Local development server

    /**
     * Each orientation constant is the matching ActivityInfo value, so applyOrientation passes it
     * straight to setRequestedOrientation. Any other ActivityInfo orientation passed to
     * setOrientation is applied in the same way.
     */
    public static final int ORIENTATION_LANDSCAPE = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

    public static final int ORIENTATION_PORTRAIT = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

    public static final int ORIENTATION_FOLLOW_SYSTEM = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    /**
     * SCREEN_ORIENTATION_BEHIND takes the orientation of the activity under this one in the stack.
     * This is the default value of the orientation field until setOrientation is called.
     */
    public static final int ORIENTATION_FOLLOW_APP = ActivityInfo.SCREEN_ORIENTATION_BEHIND;

    /**
     * Social-login provider identifiers for {@link #bindSocial(Activity, String, BindProviderListener)}
     * and {@link #bindProvider(Activity, String, String, BindProviderListener)}.
     */
    public static final String PROVIDER_FACEBOOK = "facebook";
    /**
     * These strings are the only provider values bindProvider and bindSocial accept. bindProvider
     * also appends the provider as the last URL segment, so PROVIDER_GOOGLE posts to
     * /api/v1/account/bind/google.
     */
    public static final String PROVIDER_GOOGLE = "google";

    public static int UPDATE_PASS_SOCIAL = 0;
    public static UserPurchaseListener userPurchaseListener;
    public static UserSignInListener userSignInListener;
    /**
     * Reset to false by resetSessionPrefs and clearUserSession. While it is true,
     * showGuestUpgradeNudge returns without opening the upgrade screen, so a guest verified during
     * this session's first entry is not nudged until a later entry.
     */
    public static volatile boolean guestVerifiedThisSession = false;

    /** Host activity used for SDK popups and screens. */
    private static WeakReference<Activity> hostActivityRef;

    /** Current user session. */
    public static volatile UserModel userModel = new UserModel();
    
    /** Guard so prepareSignIn() warms up only once. */
    private static final java.util.concurrent.atomic.AtomicBoolean prepareSignInStarted =
            new java.util.concurrent.atomic.AtomicBoolean(false);

    /** Holds the pre-inflated login view when prepareSignIn() is called early. */
    private static View signInPrefetchView;

    /** Guard so the full module setup in applySdkModules runs only once. */
    private static final java.util.concurrent.atomic.AtomicBoolean configApplied =
            new java.util.concurrent.atomic.AtomicBoolean(false);

    /** Guard against showing the blocking dialog more than once. */
    private static final java.util.concurrent.atomic.AtomicBoolean configBlockerShown =
            new java.util.concurrent.atomic.AtomicBoolean(false);

    /** Requested screen orientation applied by {@link #applyOrientation} (set via {@link #setOrientation}). */
    private static volatile int orientation = ORIENTATION_FOLLOW_APP;

    /** OneSignal bootstrap state. */
    private static volatile boolean oneSignalInitialized = false;
    /**
     * Kept apart from oneSignalInitialized so a failed listener registration is retried on the
     * next bootstrap call, while a successful initialisation is not repeated.
     */
    private static volatile boolean oneSignalClickRegistered = false;
    // Firebase Analytics
    private static FirebaseAnalytics firebaseAnalytics;

    /** The application context, stored during {@link #initApplication}. */
    private static Context appContext;

    /** Last handled deep-link URL, its timestamp and result for dedup. */
    private static String lastDeepLink;
    /**
     * Holds System.nanoTime values rather than wall-clock milliseconds. Only isDuplicateDeepLink
     * and recordDeepLink touch these three fields, and both are synchronized on the class.
     */
    private static long   lastDeepLinkTime;
    /**
     * Returned to a duplicate caller, so a URL repeated within the window gets the same true or
     * false answer as its first delivery.
     */
    private static boolean lastDeepLinkResult;

    // ── SDK state ────────────────────────────────────────────────────────────

    /** Host listener for session expiry (set via {@link #setSessionExpireListener}). */
    private static volatile SessionExpireListener sessionExpireListener;
    /** Active logout listener (set via {@link #setUserSignOutListener}). */
    private static UserSignOutListener userSignOutListener;

    /** Whether the guest-upgrade offer was already shown before a purchase. */
    private static boolean guestOfferShown = false;
    /** Listener waiting for the guest-upgrade offer screen to finish. */
    private static GuestUpgradeOfferListener guestUpgradeOfferListener = null;

    /** GET {@code /api/v1/client/purchase/products} → {@code data} array of store packages. */
    public interface ProductCatalogListener {
        /**
         * Receives the rows that StorePackage.fromArray built from the response's data array.
         * getProductCatalog posts this call to the main thread.
         */
        void onSuccess(@NonNull List<StorePackage> products);
        /**
         * errorCode is -1 for local failures (SDK not initialised, a parse error, a request that
         * could not be built). Otherwise it is the code VLPlayConnection reported.
         */
        void onFailure(String message, int errorCode);
    }

    /** GET {@code /api/v1/client/purchase/?page=&limit=} → {@code data} list + pagination. */
    public interface PurchaseHistoryListener {
        /**
         * deliverPurchaseHistory fills total from totalPage first, then total, then the row count,
         * so depending on the response shape the value can be a page count rather than a row
         * count. page and limit echo the request unless the response overrides them.
         */
        void onSuccess(@NonNull List<TransactionItem> items, int total, int page, int limit);
        void onFailure(String message, int errorCode);
    }

    /**
     * Receives SDK notices from {@link #emitHostNotice(String, boolean)} and clear requests
     * from {@link #clearHostNotice()}.
     */
    public interface NoticeListener {
        /**
         * Always invoked on the main looper by emitHostNotice. isSticky is the sticky flag the
         * caller passed, and the same flag selects a long toast on the default path.
         */
        void onNotice(String message, boolean isSticky);

        /**
         * Invoked on the main looper by clearHostNotice only. clearDefaultNotice never calls it.
         */
        void onNoticeCleared();
    }

    /** Default Toast when {@link NoticeListener} is not registered; retained for {@link #clearDefaultNotice()}. */
    private static Toast defaultToast;
    /**
     * Volatile, and read once into a local before posting. A listener registered or removed after
     * emitHostNotice returns does not change how an already-posted notice is delivered.
     */
    private static volatile NoticeListener noticeListener;

    /**
     * Deprecated; always returns {@code null}.
     */
    @Deprecated
    public static SocialLoginRouter getSocialLoginRouter() {
        return null;
    }

    /**
     * Deprecated; does nothing.
     */
    @Deprecated
    public static void setSocialLoginRouter(SocialLoginRouter router) {
    }

    /**
     * Initialize OneSignal with the appId from SdkConfigManager and
     * register a single click listener that routes the notification's
     * additional-data {@code deeplink} field through {@link VLPlayDeepLinkRouter}.
     *
     */
    public static void bootstrapOneSignalIfNeeded(Context context) {
        // A null context is ignored, so nothing is initialised and no account is bound.
        if (context == null) return;
        app.demo.SdkConfig cfg = SdkConfigManager.getConfig();
        String appId = cfg != null ? cfg.getOnesignalAppId() : "";
        // Without a loaded config or with an empty OneSignal app id, the method returns before any
        // OneSignal call, including the account binding at the end. A call made before the config
        // arrives therefore does nothing and has to be repeated later.
        if (appId == null || appId.isEmpty()) return;

        // oneSignalInitialized turns true only after initialize succeeds. A throw returns early,
        // so the click listener is never registered against an uninitialised SDK, and the next
        // call tries initialisation again.
        if (!oneSignalInitialized) {
            try {
                // The application context is passed so OneSignal does not keep a reference to the
                // caller's activity.
                OneSignalBridge.initialize(context.getApplicationContext(), appId);
                oneSignalInitialized = true;
                SdkUtils.logDebug("OneSignal initialised appId=" + appId);
            } catch (Throwable t) {
                SdkUtils.logDebug("OneSignal init failed: " + t.getMessage());
                return;
            }
        }

        // Registration happens at most once per process, after a successful initialisation. If
        // registration throws, the flag stays false and a later call retries it.
        if (!oneSignalClickRegistered) {
            try {
                OneSignalBridge.getNotifications().addClickListener(new INotificationClickListener() {
                    @Override
                    public void onClick(INotificationClickEvent event) {
                        try {
                            // Route the notification's `deeplink` extra through the shared router.
                            JSONObject additional = event.getNotification().getAdditionalData();
                            // optString falls back to "" when the key is missing. A notification
                            // without additional data, or with a blank deeplink, is therefore
                            // ignored by the check below.
                            String deeplink = additional != null
                                    ? additional.optString("deeplink", "") : "";
                            if (deeplink == null || deeplink.trim().isEmpty()) return;
                            // Routed through handleDeepLink rather than straight to the router, so
                            // two taps on the same link within 1500 ms reach the router only once.
                            handleDeepLink(deeplink);
                        } catch (Throwable t) {
                            // Errors are only logged, so a malformed notification payload never
                            // throws out of OneSignal's click callback.
                            SdkUtils.logDebug("OneSignal click routing failed: " + t.getMessage());
                        }
                    }
                });
                oneSignalClickRegistered = true;
                SdkUtils.logDebug("OneSignal click listener registered (SDK-owned deep-link routing)");
            } catch (Throwable t) {
                SdkUtils.logDebug("OneSignal click listener registration failed: " + t.getMessage());
            }
        }

        // Bind the per-device subscription to the logged-in account.
        PreferenceUtil client = SdkUtils.getSdkClient(context);
        String accountId = client.getString(SdkConfig.ACCOUNT_ID_KEY);
        if (accountId != null && !accountId.isEmpty()) {
            setOneSignalExternalUserId(accountId);
        }
    }

    /**
     * Bind the per-device OneSignal subscription to a stable account id so
     * that campaigns can target by user. No-op when the SDK isn't
     * initialised yet (waits for next call after {@link #bootstrapOneSignalIfNeeded}).
     */
    public static void setOneSignalExternalUserId(String accountId) {
        // Nothing is queued while OneSignal is uninitialised. The id is bound later, when
        // bootstrapOneSignalIfNeeded reads ACCOUNT_ID_KEY from prefs, or by the next sign-in.
        if (accountId == null || accountId.isEmpty() || !oneSignalInitialized) return;
        try {
            OneSignalBridge.login(accountId);
        } catch (Throwable t) {
            SdkUtils.logDebug("OneSignal.login failed: " + t.getMessage());
        }
    }

    /**
     * signOut calls this first, before resetSessionPrefs wipes the stored session. It does nothing
     * if OneSignal was never initialised in this process.
     */
    public static void clearOneSignalExternalUserId() {
        if (!oneSignalInitialized) return;
        try {
            OneSignalBridge.logout();
        } catch (Throwable t) {
            SdkUtils.logDebug("OneSignal.logout failed: " + t.getMessage());
        }
    }

    /**
     * Android 13+ (API 33) requires an explicit runtime grant for
     * {@code POST_NOTIFICATIONS} before pushes can be shown.
     * No-op on older Android or when already granted.
     */
    public static void requestPostNotificationsPermissionIfNeeded(Activity activity) {
        if (activity == null) return;
        // Below API 33 the permission is granted at install time, so no runtime request is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) return;
        // The host activity receives the user's answer in its own permission-result callback,
        // tagged with this request code.
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                9712); // request code
    }

    /**
     * Asks the host to clear its notice UI via {@link NoticeListener#onNoticeCleared()}, or cancels the
     * default toast when no {@link NoticeListener} is registered.
     *
     * <p>Safe to call from any thread. No-op if nothing is shown.
     */
    public static void clearHostNotice() {
        // The listener is captured at call time. If one is registered, only it is asked to clear
        // and any default toast is left alone; clearDefaultNotice cancels that toast.
        final NoticeListener l = noticeListener;
        // The work is posted to the main looper because both Toast.cancel and the host's UI
        // callback must run there, whatever thread the caller is on.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (l != null) {
                try {
                    l.onNoticeCleared();
                } catch (Throwable t) {
                    SdkUtils.logDebug("NoticeListener.onNoticeCleared threw: " + t);
                }
            } else if (defaultToast != null) {
                try {
                    defaultToast.cancel();
                } catch (Throwable ignored) { /* shouldn't happen */ }
                // Clearing the reference makes a second clear a no-op and lets the next default
                // notice start fresh.
                defaultToast = null;
            }
        });
    }

    /**
     * Cancel the default-path toast without invoking {@link NoticeListener#onNoticeCleared()}.
     */
    public static void clearDefaultNotice() {
        // Unlike clearHostNotice, this cancels the toast even while a NoticeListener is
        // registered.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (defaultToast != null) {
                try {
                    defaultToast.cancel();
                } catch (Throwable ignored) { /* shouldn't happen */ }
                defaultToast = null;
            }
        });
    }

    /**
     * Deprecated; same as {@link #emitHostNotice(String, boolean)} with {@code sticky == false}.
     */
    @Deprecated
    public static void showNotificationMessage(@Nullable String message) {
        emitHostNotice(message, false);
    }

    /**
     * Deliver an SDK notice to the host. No-op if null/empty.
     *
     * <p><b>Registered listener:</b> posts {@link NoticeListener#onNotice(String, boolean)} on the main thread.
     * <b>No listener:</b> shows a {@link Toast} on the main thread: {@code sticky == true} →
     * {@link Toast#LENGTH_LONG}, otherwise {@link Toast#LENGTH_SHORT}.
     */
    public static void emitHostNotice(@Nullable String message, boolean sticky) {
        // A null or empty message is dropped before logging, so nothing reaches the host or the
        // toast.
        if (message == null || message.isEmpty()) return;
        SdkUtils.logDebug("notice" + (sticky ? " (sticky)" : "") + " -> host: " + message);
        // The listener is snapshotted before posting, so the posted runnable delivers to the
        // listener registered at call time.
        final NoticeListener l = noticeListener;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (l != null) {
                try {
                    l.onNotice(message, sticky);
                } catch (Throwable t) {
                    SdkUtils.logDebug("NoticeListener.onNotice threw: " + t);
                }
            } else {
                // With no listener this path reuses showDefaultToast, which cancels any previous
                // default toast first, so at most one is visible.
                showDefaultToast(message, sticky);
            }
        });
    }

    /** Show the default toast on the main thread; no-op if null/empty. */
    public static void showDefaultNotice(String message, boolean sticky) {
        // This bypasses any registered NoticeListener and always uses the toast.
        if (message == null || message.isEmpty()) return;
        new Handler(Looper.getMainLooper()).post(() -> showDefaultToast(message, sticky));
    }

    public static void logEvent(String name) {
        // The single-argument form sends the event with null properties.
        logEvent(name, null);
    }

    public static void logEvent(String name, Map<String, Object> properties) {
        // Null or empty event names are dropped, and AppsFlyerTracker is never called for them.
        if (name != null && !name.isEmpty()) {
            AppsFlyerTracker.trackEvent(name, properties);
        }
    }

    /** Mark {@code trackBindCheckRequired} — login screen is now visibly inflated for the user. */
    public static void trackBindCheckRequired()  { AppsFlyerTracker.trackBindCheckRequired(); }
    /** Mark {@code trackBindCheckSubmit} — user pressed a social button on the login screen. */
    public static void trackBindCheckSubmit()    { AppsFlyerTracker.trackBindCheckSubmit(); }
    /** Bind flow completed. */
    public static void trackBindCompleted()      { AppsFlyerTracker.trackBindCompleted(); }
    /** Bind succeeded. */
    public static void trackBindSuccess()        { AppsFlyerTracker.trackBindSuccess(); }
    /** Tap the account-deletion entry inside account info. */
    public static void trackDeleteAccountEntryClick() {
        // Forwarding wrapper with no SDK state of its own. The tracker decides whether the event
        // is sent.
        AppsFlyerTracker.trackDeleteAccountEntryClick();
    }
    /** Bind failed. */
    public static void trackBindFail(String errorMessage) { AppsFlyerTracker.trackBindFail(errorMessage); }
    /** Start-game screen shown. */
    public static void trackShowStartGame()      { AppsFlyerTracker.trackShowStartGame(); }
    /** User pressed "skip bind" on login. */
    public static void trackSkipBind()           { AppsFlyerTracker.trackSkipBind(); }

    /** Pick a server / channel inside the SDK. {@code server} value is the host's label. */
    public static void trackChooseServer(String server) {
        // The label is forwarded unchanged, including null or empty values.
        AppsFlyerTracker.trackChooseServer(server);
    }
    /** Player entered gameplay. */
    public static void trackEnterGameplay()      { AppsFlyerTracker.trackEnterGameplay(); }
    /** Tutorial completed. */
    public static void trackTutorialCompleted()  { AppsFlyerTracker.trackTutorialCompleted(); }
    /** Confirm deletion. */
    public static void trackDeleteAccountConfirm() { AppsFlyerTracker.trackDeleteAccountConfirm(); }
    /** Cancel deletion. */
    public static void trackDeleteAccountCancel()  { AppsFlyerTracker.trackDeleteAccountCancel(); }
    /** Account successfully deleted on the server. */
    public static void trackDeleteAccountSuccess() { AppsFlyerTracker.trackDeleteAccountSuccess(); }
    /** Account deletion failed. */
    public static void trackDeleteAccountFail(String errorMessage) {
        // Fired by host code. deactivateAccount fires the same event itself when the deactivation
        // request fails.
        AppsFlyerTracker.trackDeleteAccountFail(errorMessage);
    }

    /**
     * Toggle the loading-flow start/end pair.
     * <ul>
     *   <li>{@code extractStart} / {@code extractFinish}</li>
     *   <li>{@code resourceStart} / {@code resourceFinish}</li>
     *   <li>{@code characterCreationStart} / {@code characterCreationFinish}</li>
     * </ul>
     *
     * @param loading        {@code true} for the START fire, {@code false} for
     *                       the FINISH fire.
     */
    public static void trackExtract(boolean loading) {
        // No state is kept between calls, so the host must pair a true call with a later false
        // call; nothing detects a missing or doubled half.
        if (loading) AppsFlyerTracker.trackExtractStarted();
        else         AppsFlyerTracker.trackExtractFinished();
    }

    /** Loading-flow toggle for resource download. @see #trackExtract */
    public static void trackResourceDownload(boolean loading) {
        // Same start and finish pairing as trackExtract, with no check of ordering.
        if (loading) AppsFlyerTracker.trackResourceStarted();
        else         AppsFlyerTracker.trackResourceFinished();
    }

    /** Loading-flow toggle for character creation. @see #trackExtract */
    public static void trackCharacterCreation(boolean loading) {
        // Same start and finish pairing as trackExtract, with no check of ordering.
        if (loading) AppsFlyerTracker.trackCharacterCreationStarted();
        else         AppsFlyerTracker.trackCharacterCreationFinished();
    }

    /** Input OTP phone number. */
    public static void trackInputPhone()         { AppsFlyerTracker.trackInputPhone(); }
    /** Request SMS code. Fire both {@code trackRequestSmsCode} → network → {@code Success}/{@code Fail}. */
    public static void trackRequestSmsCode(String phone) {
        // sendOTP fires this itself before building the request. A host that also calls it around
        // sendOTP records the request twice.
        AppsFlyerTracker.trackRequestSmsCode(phone);
    }
    /** Request-SMS-code network success. */
    public static void trackRequestSmsCodeSuccess() { AppsFlyerTracker.trackRequestSmsCodeSuccess(); }
    /** Request-SMS-code network failure. */
    public static void trackRequestSmsCodeFail(String errorMessage) {
        // sendOTP fires this on its own network error, passing the message, which may be null.
        AppsFlyerTracker.trackRequestSmsCodeFail(errorMessage);
    }

    /** Purchase flow started. */
    public static void trackPurchaseInitiated(String productId) {
        // The product id is passed through unvalidated. purchasePackage does not call this itself.
        AppsFlyerTracker.trackPurchaseInitiated(productId);
    }
    /** User picked a product — carries price for analytics funnel. */
    public static void trackProductSelected(String productId, double price) {
        // Price is forwarded as a double with no currency handling here.
        AppsFlyerTracker.trackProductSelected(productId, price);
    }
    /** Native payment result page confirmed. */
    public static void trackPaymentResultConfirmed(String orderId) {
        // Forwards the order id to the tracker's payment-confirmed event.
        AppsFlyerTracker.trackPaymentConfirmed(orderId);
    }

    /**
     * Player leveled up.
     */
    public static void trackLevelUp(int newLevel) {
        // The level number is sent as is, with no check that it increases.
        AppsFlyerTracker.trackLevelAchievement(newLevel);
    }

    public static void setDeepLinkListener(VLPlayDeepLinkRouter.DeepLinkListener listener) {
        // Stores the listener on VLPlayDeepLinkRouter. Both handleDeepLink and OneSignal
        // notification clicks reach it through that router.
        VLPlayDeepLinkRouter.setListener(listener);
    }

    public static boolean handleDeepLink(String raw) {
        // A monotonic nanosecond clock is used, so a wall-clock change cannot open or close the
        // duplicate window.
        long now = System.nanoTime();
        // Identical URL seen within 1500 ms → short-circuit.
        if (isDuplicateDeepLink(raw, now)) {
            SdkUtils.logDebug("handleDeepLink: duplicate within 1500ms, ignored: " + raw);
            return lastDeepLinkResult; // mirror the result of the first call
        }
        boolean handled = VLPlayDeepLinkRouter.handle(raw);
        // The result is recorded even when the router returns false, so an unhandled link repeated
        // within the window also returns false without retrying.
        recordDeepLink(raw, now, handled);
        return handled;
    }

    static synchronized boolean isDuplicateDeepLink(String raw, long now) {
        // A null URL is never a duplicate. 1500000000L nanoseconds equals 1500 ms, the window used
        // by handleDeepLink.
        return raw != null && raw.equals(lastDeepLink) &&
                (now - lastDeepLinkTime) < 1500000000L;
    }

    static synchronized void recordDeepLink(String raw, long now, boolean handled) {
        // Overwrites the single remembered link, so only the most recent URL is deduplicated.
        // Alternating two URLs calls the router every time.
        lastDeepLink = raw;
        lastDeepLinkTime = now;
        lastDeepLinkResult = handled;
    }

    /** Forward an intent to AppsFlyer deep-link handling. */
    public static void handleAppsFlyerIntent(Intent intent, Context context) {
        // A missing intent or context is ignored silently.
        if (intent == null || context == null) return;
        try {
            // Any Throwable from AppsFlyer is logged rather than propagated into the host's intent
            // handling.
            AppsFlyerLib.getInstance().performOnDeepLinking(intent, context);
        } catch (Throwable t) {
            SdkUtils.logDebug("handleAppsFlyerIntent failed: " + t.getMessage());
        }
    }

    /**
     * Attach {@code VLPlayFAB} to the application (when given) and apply the given configuration.
     */
    public static void configureFAB(Application application, Map<String, Object> overrides) {
        try {
            // The FAB is attached only when an Application is given. configure runs either way,
            // and any failure in either step is logged and skipped.
            if (application != null) VLPlayFAB.shared().attachToApplication(application);
            VLPlayFAB.configure(overrides);
        } catch (Throwable t) {
            SdkUtils.logDebug("VLPlayFAB.configure skipped: " + t.getMessage());
        }
    }

    /**
     * Update the FAB context. See {@link sdk.vlplay.vn.fab.VLPlayFAB#setContext}.
     */
    public static void setFABContext(Map<String, String> context) {
        try {
            // Failures are logged and swallowed so a FAB problem cannot break the host call.
            VLPlayFAB.setContext(context);
        } catch (Throwable t) {
            SdkUtils.logDebug("VLPlayFAB.setContext skipped: " + t.getMessage());
        }
    }

    public static void showFloatingBall() {
        try {
            // Logged and swallowed on failure. isFloatingBallVisible can be used to check the
            // outcome.
            VLPlayFAB.show();
        } catch (Throwable t) {
            SdkUtils.logDebug("VLPlayFAB.show skipped: " + t.getMessage());
        }
    }

    public static void dismissFloatingBall() {
        try {
            // Logged and swallowed on failure, the same handling signOut and notifySessionExpired
            // give their own dismiss calls.
            VLPlayFAB.dismiss();
        } catch (Throwable t) {
            SdkUtils.logDebug("VLPlayFAB.dismiss skipped: " + t.getMessage());
        }
    }

    public static void hitActivityFirebase(String name, Bundle bundle) {
        // firebaseAnalytics is only set by initApplication. Events logged before that are dropped
        // without a trace.
        if (firebaseAnalytics != null)
            firebaseAnalytics.logEvent(name, bundle);
    }

    /**
     * Apply a server config. The first call sets up AppsFlyer, Facebook, anti-addiction and ads;
     * later calls only refresh the Facebook app id and client token.
     */
    private static void applySdkModules(app.demo.SdkConfig config) {
        // This early return happens before the once-only flag is consumed, so a null config or a
        // call before initApplication does not block a later full setup.
        if (config == null || appContext == null) return;
        // compareAndSet lets full module setup run at most once per process, even if the loaded
        // and error callbacks both arrive. Every later call takes this branch instead. It only
        // copies the server's Facebook app id into SdkConfig.facebookAppId and its client token into
        // SdkConfig.facebookClientToken. It does not call FacebookSetup itself; initStartSDK pushes these
        // values on its next run.
        if (!configApplied.compareAndSet(false, true)) {
            String serverFbAppId = config.getFacebookAppId();
            if (serverFbAppId != null && !serverFbAppId.isEmpty()) {
                SdkConfig.facebookAppId = serverFbAppId;
            }
            String serverClientToken = config.getFacebookClientToken();
            if (serverClientToken != null && !serverClientToken.isEmpty()) {
                SdkConfig.facebookClientToken = serverClientToken;
            }
            return;
        }
        // appContext is only ever assigned the Application in initApplication, which is why this
        // cast holds once that method has run.
        android.app.Application app = (android.app.Application) appContext;

        String afKey  = config.getAppsflyerAndroidDevKey();
        // If the server config has no dev key, SdkConfig.appsFlyerDevKey is used. If it has no app
        // id, the package name is used.
        if (afKey == null || afKey.isEmpty()) afKey = SdkConfig.appsFlyerDevKey;
        String afId = config.getAppsflyerAndroidAppId();
        if (afId == null || afId.isEmpty()) afId = app.getPackageName();
        boolean afEnabled = config.isAppsFlyerTracking();
        
        // The tracking flag is set even when tracking is off, so the tracker learns the disabled
        // state. Initialisation follows only when tracking is on and a dev key exists from either
        // source.
        AppsFlyerTracker.setTrackingEnabled(afEnabled, app);
        if (afEnabled && afKey != null && !afKey.isEmpty()) {
            AppsFlyerTracker.init(app, afKey, afId);
            // These SDK-initialised events follow init, so they are sent only on the branch where
            // AppsFlyer was set up.
            AppsFlyerTracker.trackSdkInitialized();
            AppsFlyerTracker.trackFirstInitialized(app);
        }

        // On this first run Facebook receives the values already in SdkConfig, not the ones in
        // this server config. The server's Facebook values are copied into SdkConfig only by later
        // calls, in the branch above.
        String fbAppId = SdkConfig.facebookAppId;
        if (fbAppId != null && !fbAppId.isEmpty()) FacebookSetup.setAppId(fbAppId);
        String fbClientToken = SdkConfig.facebookClientToken;
        if (fbClientToken != null && !fbClientToken.isEmpty()) FacebookSetup.setClientToken(fbClientToken);

        if (config.isZenvaRio()) {
            // The callback is set before init so status updates produced during initialisation
            // already reach zenvaRioCallback.
            ZenvaRioManager.setCallback(zenvaRioCallback);
            ZenvaRioManager.init(app);
        }

        if (config.isAdsEnabled()) {
            // Ads are set up only when the server config enables them. There is no later call that
            // turns them on.
            AdManager.init(app, config.getAdsConfig());
        }

    }

    /**
     * Shared anti-addiction handler registered in applySdkModules. Kick-like statuses are checked
     * first, so a status that is both restricted and warning only produces the kick path.
     */
    private static final ZenvaRioManager.StatusCallback zenvaRioCallback =
            new ZenvaRioManager.StatusCallback() {
                @Override
                public void onStatusChanged(ZenvaRioStatus status) {
                    // Kick, restriction and curfew each lead to the listener callback and then a
                    // blocking popup. There is no once-per-session guard here, so every such
                    // status update shows another popup.
                    if (status.shouldKick() || status.isRestricted() || status.isCurfew()) {
                        notifyZenvaRioKick(status);
                        showZenvaRioKickPopup(status);
                    } else if (status.shouldWarn() || (status.getRemainingMinutesToday() >= 0 && status.getRemainingMinutesToday() <= 15)) {
                        // Show the reminder popup only once per session.
                        if (ZenvaRioManager.isWarningShownThisSession()) return;
                        // Remaining minutes between 0 and 15 trigger a warning even without
                        // shouldWarn: 10 warns, while 16 or a negative value such as -1 do not.
                        // The flag is set before the host is notified, so a popup that cannot show
                        // for lack of an activity still counts as the warning.
                        ZenvaRioManager.setWarningShownThisSession(true);
                        notifyZenvaRioWarn(status);
                        showZenvaRioWarningPopup(status);
                    }
                }

                @Override
                public void onConfigLoaded(ZenvaRioConfig config) {
                    // Config arrival is only logged. Decisions are driven by onStatusChanged.
                    SdkUtils.logDebug("Anti-addiction config loaded: enabled=" + config.isEnabled());
                }
            };

    private static void notifyZenvaRioKick(ZenvaRioStatus status) {
        // The volatile listener field is read once so a concurrent setZenvaRioListener cannot swap
        // it between the null check and the call.
        ZenvaRioListener listener = zenvaRioListener;
        if (listener != null) {
            try {
                // A null kick reason becomes "". The cooldown end is passed through unchanged and
                // may be null.
                listener.onZenvaRioKick(
                        status.getKickReason() != null ? status.getKickReason() : "",
                        status.getCooldownUntil());
            } catch (Throwable t) {
                // Host exceptions are logged so the popup in the callback above still shows.
                SdkUtils.logDebug("ZenvaRioListener.onZenvaRioKick threw: " + t);
            }
        }
    }

    private static void notifyZenvaRioWarn(ZenvaRioStatus status) {
        ZenvaRioListener listener = zenvaRioListener;
        if (listener != null) {
            try {
                String msg = status.getWarningMessage();
                // A null warning message becomes "", so the host never receives null here.
                listener.onZenvaRioWarn(msg != null ? msg : "");
            } catch (Throwable t) {
                SdkUtils.logDebug("ZenvaRioListener.onZenvaRioWarn threw: " + t);
            }
        }
    }

    private static void populateClientInfo(Context context) {
        // Device manufacturer, model, OS version and IP address.
        SdkConfig.manufacturer = DeviceInfoApp.DEVICE_MANUFACTURER;
        // SdkConfig.manufacturer receives the manufacturer, deviceModel the model, osVersion the OS
        // version, and clientIp the IP address.
        SdkConfig.deviceModel = DeviceInfoApp.DEVICE_MODEL;
        SdkConfig.osVersion = DeviceInfoApp.OS_VERSION;
        try {
            SdkConfig.clientIp = DeviceInfoApp.getIpAddress(context);
            if (SdkConfig.clientIp == null || SdkConfig.clientIp.isEmpty()) {
                SdkConfig.clientIp = "0.0.0.0";
            }
        } catch (SocketException e) {
            SdkUtils.logDebug("VLPlaySDKManager: " + e.getMessage());
        }
    }

    private static void refreshClientInfo(Context context) {
        // Only delegates, so every call recomputes the device and IP fields from the current
        // network state.
        populateClientInfo(context);
    }

    /**
     * Set the listener for sign-out events.
     */
    public static void setUserSignOutListener(UserSignOutListener listener) {
        // signOut invokes only the listener passed to it as an argument, not this stored one. A
        // host that wants this listener called can fetch it with getUserSignOutListener and pass
        // it in.
        userSignOutListener = listener;
    }

    public static UserSignOutListener getUserSignOutListener() {
        return userSignOutListener;
    }

    /**
     * Sign out the current user.
     *
     * <p>Clears cached authentication state and invokes the given listener.</p>
     */
    public static void signOut(Activity activity, UserSignOutListener listener) {
        // OneSignal logout and the anti-addiction session stop come before the session wipe, so
        // neither keeps running against an account that is being removed.
        clearOneSignalExternalUserId();
        ZenvaRioManager.stopSession();
        AppsFlyerTracker.trackLogoutClick();
        // With a null activity, resetSessionPrefs falls back to the application context for the
        // prefs wipe.
        resetSessionPrefs(activity);
        // Logout success is tracked unconditionally, because resetSessionPrefs reports no failure.
        AppsFlyerTracker.trackLogoutSuccess();
        // Hide the FAB on explicit sign out.
        try { VLPlayFAB.dismiss(); } catch (Throwable t) {
            SdkUtils.logDebug("VLPlayFAB.dismiss skipped: " + t.getMessage());
        }
        // The listener is optional. The anti-addiction kick popup passes a logging-only lambda
        // here.
        if (listener != null) {
            listener.onSignOut();
        }
    }

    /**
     * Sign in: restores the stored session, tries the refresh token and falls back to the login screen.
     */
    public static void signIn(Activity activity) {
        // A null activity makes sign-in a no-op, and no listener is told.
        if (activity == null) return;
        // Hydration fills userModel from prefs only when no access token is in memory, so a
        // session restored by a previous process can still use its stored refresh token.
        hydrateUserModelFromDisk(activity);
        String refreshToken = userModel != null ? userModel.getRefreshToken() : null;
        // An empty or missing refresh token goes straight to the login screen, with no auto-login
        // events tracked.
        if (refreshToken != null && !refreshToken.isEmpty()) {
            signInWithRefreshToken(activity, refreshToken);
            return;
        }
        launchLoginActivity(activity);
    }

    private static void launchLoginActivity(Activity activity) {
        // Request code 200 tags the login screen's result for the host activity's
        // onActivityResult.
        activity.startActivityForResult(new Intent(activity, LoginActivity.class), 200);
    }

    /** Map the stored login type to a provider label for tracking. */
    private static String getLoginProvider(Activity activity) {
        // LOGIN_TYPE is compared against ActionType codes rendered as decimal strings. For
        // example, a stored value equal to String.valueOf(TYPE_ACTION_LOGIN_FB.getCode()) maps to
        // "facebook", while null or any unmatched value maps to "account".
        String loginType = SdkUtils.getSdkClient(activity).getString("LOGIN_TYPE");
        if (loginType == null) return "account";
        if (loginType.equals(String.valueOf(ActionType.TYPE_ACTION_LOGIN_GOOGLE.getCode()))) return "google";
        if (loginType.equals(String.valueOf(ActionType.TYPE_ACTION_LOGIN_FB.getCode()))) return "facebook";
        if (loginType.equals(String.valueOf(ActionType.TYPE_ACTION_LOGIN_APPLE.getCode()))) return "apple";
        if (loginType.equals(String.valueOf(ActionType.TYPE_ACTION_REGISTER_GUEST.getCode()))) return "guest";
        return "account";
    }

    /**
     * Exchange the stored refresh token for a new access token. On an invalid token the
     * session tokens are dropped; on any failure the login screen opens.
     */
    private static void signInWithRefreshToken(Activity activity, String refreshToken) {
        // The provider label is read once, before the request, so every auto-login event of this
        // attempt uses the same label even if prefs change meanwhile.
        final String loginProvider = getLoginProvider(activity);
        JSONObject body;
        try {
            body = AppleSignInPayloads.buildRefreshBody(refreshToken);
        } catch (JSONException e) {
            // If the body cannot be built, the login screen opens without any auto-login start
            // event being tracked.
            launchLoginActivity(activity);
            return;
        }
        AppsFlyerTracker.trackAutoLoginStart(loginProvider);
        final ActionType action = ActionType.TYPE_ACTION_REFRESH_TOKEN;
        ApiCallback cb = new ApiCallback() {
            @Override public void onError(ActionType at, int errCode, String msg, String rawError) {
                // VLPlayConnection callbacks carry the action type, and each callback ignores
                // types other than the one it sent.
                if (at != action) return;
                // Only TOKEN_INVALID drops the stored tokens. clearUserSession blanks the access
                // and refresh tokens but keeps the account id, username and LOGIN_TYPE. Any other
                // error keeps the tokens, so the next signIn tries the refresh again.
                if (errCode == ErrorCode.TOKEN_INVALID.getCode()) {
                    SdkUtils.logDebug("<resume> refresh token invalid (1001) → dropping tokens, keeping credential replay");
                    AppsFlyerTracker.trackAutoLoginFail(loginProvider, msg != null ? msg : "token invalid");
                    clearUserSession(activity);
                } else {
                    SdkUtils.logDebug("<resume> refresh transient failure → provider fallback");
                }
                // Both error branches end on the login screen, so any refresh failure still gives
                // the user a way in.
                launchLoginActivity(activity);
            }
            @Override public void onSuccess(ActionType at, String responseText) {
                if (at != action) return;
                String accountId = "";
                try {
                    JSONObject data = new JSONObject(responseText).optJSONObject("data");
                    JSONObject tokens = data != null ? JsonUnwrap.getTokensObject(data) : null;
                    String accessToken = tokens != null ? tokens.optString("accessToken", "") : "";
                    // A response with no access token counts as failure. The previously stored
                    // tokens stay untouched in that case.
                    if (accessToken.isEmpty()) {
                        AppsFlyerTracker.trackAutoLoginFail(loginProvider, "no_access_token");
                        launchLoginActivity(activity);
                        return;
                    }
                    // The refresh token is replaced only when the server returns a new one. An
                    // empty value keeps the old token on disk and in memory.
                    String newRefreshToken = tokens.optString("refreshToken", "");
                    PreferenceUtil client = SdkUtils.getSdkClient(activity);
                    client.putStringSync(SdkConfig.ACCESS_TOKEN_KEY, accessToken);
                    userModel.setAccessToken(accessToken);
                    if (!newRefreshToken.isEmpty()) {
                        client.putStringSync(SdkConfig.REFRESH_TOKEN_KEY, newRefreshToken);
                        userModel.setRefreshToken(newRefreshToken);
                    }
                    // The account id defaults to the one already in memory and is replaced below
                    // when the response carries a player id.
                    if (userModel.getAccountId() != null) {
                        accountId = userModel.getAccountId();
                    }
                    JSONObject player = data != null ? JsonUnwrap.getPlayerObject(data) : null;
                    if (player != null) {
                        // String.valueOf(opt) turns a missing id into the text "null", which is
                        // why that literal is rejected. A response with an empty player object
                        // therefore keeps the previous account id.
                        String id = String.valueOf(player.opt("id"));
                        if (!id.isEmpty() && !"null".equals(id)) {
                            userModel.setAccountId(id);
                            client.putString(SdkConfig.ACCOUNT_ID_KEY, id);
                            AttributionHelper.recordBoundAccount(activity, id);
                            accountId = id;
                        }
                    }
                } catch (Throwable t) {
                    SdkUtils.logDebug("<resume> refresh parse failed: " + t.getMessage());
                    launchLoginActivity(activity);
                    return;
                }
                SdkUtils.logDebug("<resume> signed in from refresh token — login popup skipped");
                // The customer user id can be "" here when neither the memory nor the response
                // supplied an account id.
                AppsFlyerTracker.setCustomerUserId(accountId);
                AppsFlyerTracker.trackAutoLoginSuccess(loginProvider);
                AppsFlyerTracker.trackLoginSuccessFinal(loginProvider, false);
                // Passing a null identity card makes completePostSignIn go through
                // retryIdentityGateIfReady, which may replay a pending gate or fetch the account
                // detail.
                completePostSignIn(activity, accountId, null, userModel.isGuest());
            }
        };
        VLPlayConnection conn = new VLPlayConnection(activity, cb);
        // The refresh call uses sendRequest, which carries no bearer header. The refresh token
        // travels in the body.
        conn.sendRequest(action, body, "/api/v1/auth/refresh-token", "POST");
    }

    /**
     * Common steps after a successful sign-in: identity gate, sign-in listener, FAB config,
     * OneSignal binding, notification permission and the anti-addiction session.
     */
    public static void completePostSignIn(Activity activity, String accountId, @Nullable String identityCard,
                                          boolean isGuest) {
        // A non-null card, even an empty one, runs the gate directly with that value. Only null
        // defers to the retry path.
        if (identityCard != null) {
            runIdentityGate(identityCard, isGuest);
        } else {
            retryIdentityGateIfReady();
        }
        // The sign-in listener is told before the FAB, OneSignal and anti-addiction steps, so host
        // code in onSignInSuccess runs before those have started.
        if (getUserSignInListener() != null) {
            getUserSignInListener().onSignInSuccess();
        }
        try {
            VLPlayFAB.applyConfigFromCMS();
        } catch (Throwable t) {
            SdkUtils.logDebug("VLPlayFAB.applyConfigFromCMS skipped: " + t.getMessage());
        }
        // Without an activity, OneSignal binding and the notification-permission prompt are
        // skipped, but the anti-addiction session still starts.
        if (activity != null) {
            // A null id becomes "", which setOneSignalExternalUserId ignores.
            setOneSignalExternalUserId(accountId == null ? "" : accountId);
            requestPostNotificationsPermissionIfNeeded(activity);
        }
        // Started regardless of the identity-gate result, since the gate only schedules screens.
        startZenvaRioSession();
    }

    /**
     * Cold-launch path of {@link #retryIdentityGateIfReady} when no pending gate
     * exists: fetch the player's identityCard from
     * {@code GET /api/v1/detail/{accountId}} and feed the standard gate.
     *
     * <p>{@link #accountDetailFetching} keeps a single request in flight; it is cleared
     * when the request finishes.
     */
    private static void runColdLaunchIdentityCheck() {
        Activity act = hostActivityRef != null ? hostActivityRef.get() : null;
        // The detail request and the gate screens both need a live host activity, so none is
        // started without one.
        if (act == null || act.isFinishing()) return;

        boolean ffOn = isFeatureEnabled("identityVerification");
        app.demo.SdkConfig cfg = SdkConfigManager.getConfig();
        boolean cmsOn = cfg != null && cfg.isZenvaRio();
        // isFeatureEnabled returns false while no config is loaded. Both checks are false then, so
        // a cold launch before config arrives makes no request.
        if (!ffOn && !cmsOn) return;

        String accountId = SdkUtils.getSdkClient(act)
                .getString(SdkConfig.ACCOUNT_ID_KEY);
        if (accountId == null || accountId.isEmpty()) return;
        // Without a stored access token the check stops before the in-flight flag is set, so a
        // later retry is not blocked.
        String token = buildBearerToken(act);
        if (token.isEmpty()) return;

        // Guest status comes from memory or, failing that, from the stored LOGIN_TYPE, so a
        // process that has not hydrated userModel still detects a guest.
        boolean isGuest = (userModel != null && userModel.isGuest())
                || String.valueOf(ActionType.TYPE_ACTION_REGISTER_GUEST.getCode())
                   .equals(SdkUtils.getSdkClient(act).getString("LOGIN_TYPE"));

        // The in-flight flag is checked after every other guard, so an early return never leaves
        // it stuck true.
        if (accountDetailFetching) return;
        accountDetailFetching = true;
        SdkUtils.logDebug("<identity-gate> cold-launch: no signIn this session — fetching /detail for gate");

        final ActionType action = ActionType.TYPE_ACTION_GET_ACCOUNT_DETAIL;
        ApiCallback cb = new ApiCallback() {
            @Override public void onSuccess(ActionType at, String responseText) {
                accountDetailFetching = false;
                if (at != action) return;
                // servedCard stays "" when parsing fails or no player object is present.
                // runIdentityGate then treats a non-guest as unverified and, with the feature on,
                // schedules the identity screen.
                String servedCard = "";
                try {
                    JSONObject resp = new JSONObject(responseText);
                    JSONObject data = resp.optJSONObject("data");
                    JSONObject player = data != null ? data.optJSONObject("player") : null;
                    if (player != null) servedCard = JsonUnwrap.getText(player, "identityCard");
                } catch (Throwable t) {
                    SdkUtils.logDebug("<identity-gate> cold-launch /detail parse failed: " + t.getMessage());
                }
                // The gate runs even after a parse failure, using the empty card.
                runIdentityGate(servedCard, isGuest);
            }
            // On an error no gate runs. Resetting the flag lets the next retryIdentityGateIfReady
            // send the request again.
            @Override public void onError(ActionType at, int errCode, String msg, String rawError) {
                // Reset flag so a later retry can try again.
                accountDetailFetching = false;
            }
        };
        VLPlayConnection conn = new VLPlayConnection(act, cb);
        // A GET with an empty JSON body and the stored bearer token. The account id is appended to
        // the path as it is stored.
        conn.sendRequestWithOptions(
                action,
                "/api/v1/detail/" + accountId,
                new JSONObject(),
                "GET",
                false,
                token);
    }

    /**
     * Reset per-session state and clear the stored user session.
     */
    static void resetSessionPrefs(Context context) {
        // Reset per-session guards so the next session re-runs the identity
        // + anti-addiction sequence (and the guest-upgrade nudge).
        identityPopupShown = false;
        // Unlike clearUserSession, this does not blank the token keys itself. The stored session
        // is wiped by SdkUtils.clearUserSession, using the application context when the caller
        // passes none.
        aaNoticeScheduled = false;
        identityGatePending = false;
        identityGateCard = "";
        identityGateIsGuest = false;
        accountDetailFetching = false;
        postIdentityRan = false;
        guestVerifiedThisSession = false;
        // The guest-upgrade offer may show again in the next session because its once-only flag
        // and any waiting listener are cleared here.
        resetGuestOfferState();
        // Callers such as signOut, deactivateAccount and notifySessionExpired all go through this
        // single wipe.
        SdkUtils.clearUserSession(context != null ? context : appContext);
    }

    private static void showServerConfigBlocker(Activity activity, app.demo.SdkConfig config) {
        // configBlockerShown is consumed by the first call that shows a blocker, so a later config
        // in the same process that turns on maintenance or force update still shows it.
        if (config == null || activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        // When neither maintenance nor force update is set, the method returns before consuming
        // configBlockerShown, so a later config that enables one of them can still block.
        if (!config.isMaintenanceMode() && !config.isForceUpdate()) return;
        if (!configBlockerShown.compareAndSet(false, true)) return;

        // Maintenance wins when both flags are set, so only the maintenance dialog shows.
        if (config.isMaintenanceMode()) {
            String msg = config.getMaintenanceMessage();
            if (msg == null || msg.isEmpty()) {
                // The server message is preferred. Otherwise the string resource is used, and the
                // literal fallback applies only if that lookup fails.
                msg = getLocalizedString(StringRes.maintenance_message,
                        "Hệ thống đang bảo trì. Quý khách vui lòng quay lại sau.");
            }
            ImageButtonDialog dialog = new ImageButtonDialog(activity, false, 0, msg);
            dialog.setCancelable(false);
            dialog.setListener(new ImageButtonDialog.ImageButtonListener() {
                @Override
                public void onClick() {
                    // finishAffinity closes every activity of this task below and including the
                    // host, so the app cannot be used during maintenance.
                    activity.finishAffinity();
                }
            });
            dialog.show();
        } else if (config.isForceUpdate()) {
            String msg = getLocalizedString(StringRes.force_update_message,
                    "Phiên bản hiện tại đã cũ. Vui lòng cập nhật ứng dụng để tiếp tục.");
            ImageMessageDialog dialog = new ImageMessageDialog(activity, false, 0, msg);
            dialog.setCancelable(false);
            dialog.setListener(new ImageMessageDialog.ImageMessageListener() {
                @Override
                public void onClick() {
                    try {
                        String pkg = activity.getPackageName();
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + pkg));
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        SdkUtils.logDebug("Play Store not available: " + e.getMessage());
                    }
                    activity.finishAffinity();
                }

                @Override
                public void onCancel() {
                    // Cancelling the update dialog also closes the app, so force update offers no
                    // way to continue.
                    activity.finishAffinity();
                }
            });
            dialog.show();
        }
    }

    /** Whether the SDK config has been loaded. */
    public static boolean isConfigReady() {
        // Reflects SdkConfigManager's own loaded flag. The XML fallback loaded by initStartSDK may
        // count as loaded there.
        return SdkConfigManager.isConfigLoaded();
    }

    private static String getLocalizedString(int resId, String fallback) {
        try {
            // Resolved against the application context's locale, not the host activity's. A null
            // appContext or a missing resource returns the fallback literal.
            if (appContext != null) return appContext.getString(resId);
        } catch (Throwable ignored) {}
        return fallback;
    }

    private static String formatCooldownTime(String isoUtc) {
        if (isoUtc == null || isoUtc.isEmpty()) return null;
        // Patterns are tried in order and the first successful parse wins. A value without
        // milliseconds fails the first pattern and matches the second.
        String[] patterns = {
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX"
        };
        Date date = null;
        for (String pattern : patterns) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(pattern, java.util.Locale.US);
                // A quoted 'Z' is only matched as text, not read as an offset, so those patterns
                // need an explicit UTC zone. The XXX patterns read the offset from the input.
                if (pattern.endsWith("'Z'")) {
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                }
                date = sdf.parse(isoUtc);
                break;
            } catch (Exception ignored) {
            }
        }
        // No matching pattern gives null, which makes buildKickMessage fall back to the default
        // kick text.
        if (date == null) return null;
        SimpleDateFormat output = new SimpleDateFormat("HH:mm dd/MM", java.util.Locale.US);
        // Output is always shown in Asia/Ho_Chi_Minh (UTC+7, no daylight saving), whatever the
        // device zone. An input at 15:30:00 UTC prints as 22:30 followed by day/month.
        output.setTimeZone(TimeZone.getTimeZone("Asia/Ho_Chi_Minh"));
        return output.format(date);
    }

    private static String buildKickMessage(Activity activity, ZenvaRioStatus status) {
        String kickReason = status.getKickReason() != null ? status.getKickReason() : "";
        // A "cooldown" reason whose time cannot be formatted skips the curfew check below and
        // falls through to the default message, even if the status is also curfew.
        if ("cooldown".equals(kickReason)) {
            String formatted = formatCooldownTime(status.getCooldownUntil());
            if (formatted != null && !formatted.isEmpty()) {
                return activity.getString(StringRes.aa_kick_cooldown, formatted);
            }
        } else if ("curfew".equals(kickReason) || status.isCurfew()) {
            // Either a "curfew" reason or a curfew status flag selects the curfew text.
            return activity.getString(StringRes.aa_kick_curfew);
        }
        return activity.getString(StringRes.aa_kick_default);
    }

    public static void showZenvaRioWarningPopup(ZenvaRioStatus status) {
        Activity activity = hostActivityRef != null ? hostActivityRef.get() : null;
        // Without a live host activity the warning is silently dropped, although the callback has
        // already marked it as shown this session.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

        int gameMinutes = status.getCurrentSessionMinutes();
        String serverMsg = status.getWarningMessage();
        // The server's warning text is preferred. Otherwise the localized template is filled with
        // the current session minutes.
        String message = (serverMsg != null && !serverMsg.isEmpty())
                ? serverMsg
                : activity.getString(StringRes.aa_warning_session, gameMinutes);

        ImageButtonDialog dialog = new ImageButtonDialog(activity, false, 0, message);
        // The dialog cannot be dismissed with back or an outside tap. The button only logs the
        // acknowledgement.
        dialog.setCancelable(false);
        dialog.setListener(new ImageButtonDialog.ImageButtonListener() {
            @Override
            public void onClick() {
                SdkUtils.logDebug("Anti-addiction warning acknowledged");
            }
        });
        dialog.show();
    }

    public static void showZenvaRioKickPopup(ZenvaRioStatus status) {
        Activity activity = hostActivityRef != null ? hostActivityRef.get() : null;
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

        // The message depends on the kick reason and cooldown time, as described in
        // buildKickMessage.
        String message = buildKickMessage(activity, status);

        ImageButtonDialog dialog = new ImageButtonDialog(activity, false, 0, message);
        // Not cancelable, so the only way out is the button, which signs the user out.
        dialog.setCancelable(false);
        dialog.setListener(new ImageButtonDialog.ImageButtonListener() {
            @Override
            public void onClick() {
                // The host activity is read again at click time, because the one that showed the
                // dialog may have been replaced.
                Activity act = hostActivityRef != null ? hostActivityRef.get() : null;
                if (act != null) {
                    // The host hears about the kick through ZenvaRioListener beforehand; the
                    // stored sign-out listener is not called.
                    signOut(act, () -> SdkUtils.logDebug("Anti-addiction kick: signed out"));
                }
            }
        });
        dialog.show();
    }

    public static void startZenvaRioSession() {
        // Both wrappers delegate to ZenvaRioManager. completePostSignIn starts the session, and
        // signOut and deactivateAccount stop it.
        ZenvaRioManager.startSession();
    }

    public static void stopZenvaRioSession() {
        ZenvaRioManager.stopSession();
    }

    /**
     * Toast when {@link NoticeListener} is not registered. Uses {@link Toast#LENGTH_LONG} when
     * {@code longToast} is true, otherwise {@link Toast#LENGTH_SHORT}. Called only from the main looper.
     */
    private static void showDefaultToast(String message, boolean longToast) {
        // Before initApplication there is no context, so the default notice is dropped.
        if (appContext == null) return;
        try {
            if (defaultToast != null) {
                // Any earlier default toast is cancelled first, so a new notice replaces the old
                // one instead of queueing behind it.
                defaultToast.cancel();
            }
            defaultToast = Toast.makeText(appContext, message,
                    longToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            defaultToast.show();
        } catch (Throwable t) {
            SdkUtils.logDebug("default notice toast failed: " + t);
        }
    }

    public static void setNoticeListener(NoticeListener listener) {
        // Passing null brings back the default toast path for later notices.
        noticeListener = listener;
    }

    public static NoticeListener getNoticeListener() {
        return noticeListener;
    }

    /**
     * Set the listener for purchase results.
     */
    public static void setUserPurchaseListener(UserPurchaseListener listener) {
        // Stored in the public static field that the getter returns.
        userPurchaseListener = listener;
    }

    public static UserPurchaseListener getUserPurchaseListener() {
        return userPurchaseListener;
    }

    private static void performGuestUpgrade(Activity activity, String username,
                                            String password, @Nullable String email,
                                            @Nullable GuestUpgradeListener listener) {
        JSONObject body;
        try {
            // The request body comes from the credentials, with email possibly null. A JSON build
            // failure is reported as -1 before any network call.
            body = AppleSignInPayloads.buildRegisterBody(username, password, email);
        } catch (org.json.JSONException e) {
            if (listener != null) listener.onFailure(e.getMessage(), -1);
            return;
        }
        // Attribution data is added to the body before sending, so the upgraded account carries
        // the same attribution as the guest.
        AttributionHelper.attachAttribution(activity, body);
        final ActionType action = ActionType.TYPE_ACTION_GUEST_UPGRADE;
        ApiCallback cb = new ApiCallback() {
            @Override public void onSuccess(ActionType at, String response) {
                if (at != action) return;
                JSONObject data = null;
                // An unparseable response leaves data null: nothing is persisted, but the listener
                // still gets onSuccess with an empty object.
                try { data = new JSONObject(response).optJSONObject("data"); }
                catch (org.json.JSONException e) { /* tolerate */ }

                // Persist fresh tokens when the response carries them.
                if (data != null) {
                    JSONObject tokens = JsonUnwrap.getTokensObject(data);
                    // A missing access token is only logged. The token stored for the guest stays
                    // in place.
                    if (tokens == null || tokens.optString("accessToken", "").isEmpty()) {
                        SdkUtils.logDebug("guest-upgrade: response carried no access token — keeping the revoked one");
                    }
                    if (tokens != null) {
                        String accessToken = tokens.optString("accessToken", "");
                        String refreshToken = tokens.optString("refreshToken", "");
                        // Each token is saved only when non-empty, so a response carrying just one
                        // token replaces just that one.
                        if (!accessToken.isEmpty()) {
                            SdkUtils.getSdkClient(activity).putString(
                                    SdkConfig.ACCESS_TOKEN_KEY, accessToken);
                            if (userModel != null) userModel.setAccessToken(accessToken);
                        }
                        if (!refreshToken.isEmpty()) {
                            SdkUtils.getSdkClient(activity).putString(
                                    SdkConfig.REFRESH_TOKEN_KEY, refreshToken);
                            if (userModel != null) userModel.setRefreshToken(refreshToken);
                        }
                    }
                    // Username, email and phone from the player object (the password is not stored).
                    JSONObject playerInfo = JsonUnwrap.getPlayerObject(data);
                    if (playerInfo != null) {
                        String newUsername = playerInfo.optString("username", "");
                        String newEmail    = playerInfo.optString("email", "");
                        String newPhone    = playerInfo.optString("phone", "");
                        // The username is replaced only when returned. Email is always
                        // overwritten, with "" when absent, and phone is kept in memory only.
                        if (!newUsername.isEmpty()) {
                            SdkUtils.getSdkClient(activity).putString(
                                    SdkConfig.USERNAME_KEY, newUsername);
                            if (userModel != null) userModel.setAccountName(newUsername);
                        }
                        SdkUtils.getSdkClient(activity).putString(
                                SdkConfig.EMAIL_KEY, newEmail);
                        if (userModel != null) {
                            userModel.setEmail(newEmail);
                            userModel.setPhone(newPhone);
                            // The guest flag clears only when a player object was returned.
                            // Without one, userModel still reports a guest.
                            userModel.setGuest(false);
                        }
                    }
                    // Whenever data is present, LOGIN_TYPE becomes the plain-login code. After
                    // that, getLoginProvider reports "account" and hydration no longer marks the
                    // session as guest.
                    SdkUtils.getSdkClient(activity).putString("LOGIN_TYPE",
                            String.valueOf(ActionType.TYPE_ACTION_LOGIN.getCode()));
                    String newAccountId = playerInfo != null ? playerInfo.optString("id", "") : "";
                    // An empty id is ignored by setOneSignalExternalUserId, so a response without
                    // a player id leaves the previous binding.
                    setOneSignalExternalUserId(newAccountId);
                }

                if (listener != null)
                    listener.onSuccess(data != null ? data : new JSONObject());
            }
            @Override public void onError(ActionType at, int err, String msg, String raw) {
                if (at != action) return;
                if (listener != null) listener.onFailure(msg != null ? msg : "Guest upgrade failed", err);
            }
        };
        VLPlayConnection conn = new VLPlayConnection(activity, cb);
        // Authorised with the guest's current access token, read from prefs at send time.
        conn.sendRequestWithExtra(
                action,
                body,
                "/api/v1/auth/guest-upgrade",
                "POST",
                buildBearerToken(activity));
    }

    /**
     * Upgrade the current guest account to a username/password account. When an email is
     * given it is verified first.
     */
    public static void upgradeGuestAccount(Activity activity, String username, String password,
                                           @Nullable String email, GuestUpgradeListener listener) {
        // Checks run in order (activity, username, password, email), and the first failure reports
        // -1 without any network call.
        if (activity == null) {
            if (listener != null) listener.onFailure("Activity is required", -1);
            return;
        }
        if (!InputValidator.isValidUsername(username)) {
            if (listener != null)
                listener.onFailure(getLocalizedString(StringRes.username_invalid,
                        "Tên đăng nhập phải có 8-12 ký tự, chỉ gồm chữ thường và số"), -1);
            return;
        }
        if (!InputValidator.isValidPassword(password)) {
            if (listener != null)
                listener.onFailure(getLocalizedString(StringRes.password_too_short,
                        "Mật khẩu phải có ít nhất 8 ký tự"), -1);
            return;
        }
        if (email != null && !email.isEmpty() && !InputValidator.isValidEmail(email)) {
            if (listener != null)
                listener.onFailure(getLocalizedString(StringRes.email_invalid, "Email không hợp lệ"), -1);
            return;
        }
        // An empty email is sent as absent. A non-empty one must first pass
        // EmailConfirmDialog.show; cancelling reports failure with code -1.
        String verifiedEmail = email != null && email.isEmpty() ? null : email;
        // A non-empty email must be confirmed in EmailConfirmDialog before the request is sent.
        // Without an email the upgrade is sent right away.
        if (verifiedEmail != null) {
            EmailConfirmDialog.show(activity, verifiedEmail,
                    () -> performGuestUpgrade(activity, username, password, verifiedEmail, listener),
                    () -> {
                        if (listener != null) listener.onFailure("Đã huỷ xác minh email", -1);
                    });
            return;
        }
        performGuestUpgrade(activity, username, password, verifiedEmail, listener);
    }

    /**
     * Builds the {@code Authorization} header value from the stored access token,
     * or an empty string when there is none.
     */
    private static String buildBearerToken(Activity activity) {
        // Callers pass the result straight through as the Authorization value, so with no stored
        // token the header is "". A token "abc" gives "Bearer abc".
        if (activity == null) return "";
        String accessToken = SdkUtils.getSdkClient(activity)
                .getString(SdkConfig.ACCESS_TOKEN_KEY);
        if (accessToken == null || accessToken.isEmpty()) return "";
        return "Bearer " + accessToken;
    }

    public interface SessionExpireListener {
        /**
         * Posted on the main looper by notifySessionExpired after the session has been wiped.
         */
        void onSessionExpire();
    }

    public interface UserSignOutListener {
        /**
         * Invoked by signOut for the listener argument it receives, after the session has been
         * wiped.
         */
        void onSignOut();
    }

    public interface UserPurchaseListener {
        /**
         * Part of the listener type kept in userPurchaseListener.
         */
        void onPurchaseSuccess();
        void onPurchaseFail();
        void onReLogin();
    }

    public interface UserSignInListener {
        /**
         * completePostSignIn calls this before the FAB, OneSignal and anti-addiction steps.
         */
        void onSignInSuccess();
        void onSignInFail();
    }

    public static void setUserSignInListener(UserSignInListener userSignInListener) {
        VLPlaySDKManager.userSignInListener = userSignInListener;
    }

    public static UserSignInListener getUserSignInListener() {
        return userSignInListener;
    }

    public interface PurchaseListenerV3 {
        /**
         * Passed through to GooglePlayBillingHelper. purchasePackage itself also reports failures:
         * -1 for an empty product id, and 1001 when the session is gone after the guest-upgrade
         * offer.
         */
        void onSuccess(@NonNull String purchaseCode, @NonNull String transactionId, boolean resourceGranted);
        void onFailure(String message, int errorCode);
        void onCancel();
    }

    public interface GuestUpgradeOfferListener {
        /**
         * upgraded is false when the offer could not launch or the activity was finishing.
         * Otherwise it is the value given to notifyGuestUpgradeOfferFinished.
         */
        void onFinished(boolean upgraded);
    }

    public interface RestoreListener {
        /**
         * Passed unchanged to GooglePlayBillingHelper.restorePurchases.
         */
        void onCompleted(int count);
        void onFailure(String message, int errorCode);
        void onRestored(@NonNull String purchaseCode, @NonNull String transactionId);
    }

    /**
     * Per-activity SDK start: stores the host activity, reads the client configuration,
     * restores the stored session and fetches the server config.
     */
    public static void initStartSDK(final Activity activity) {
        // Track host activity for dialogs and screens.
        hostActivityRef = new WeakReference<>(activity);
        // Apply the SDK language.
        LocaleUtil.applyLocale(activity.getApplicationContext());
        // SdkConfig.packageName receives the package name. SdkConfig.clientId receives the client
        // id, which catalog, config and OTP requests reuse.
        SdkConfig.packageName = activity.getPackageName();
        // clientId is read on every initStartSDK call. getProductCatalog needs it set before it
        // runs, or building the request fails.
        SdkConfig.clientId = SdkUtils.readConfigValue(activity, SdkConfig.CLIENT_ID_KEY);
        SdkConfig.clientSecret = SdkUtils.readConfigValue(activity, SdkConfig.CLIENT_SECRET_KEY_NAME);
        String serverUrl = SdkUtils.readConfigValue(activity, SdkConfig.SERVER_URL_KEY);
        // The server URL is overridden only when the client config supplies one. Otherwise
        // ApiConnection keeps its current URL.
        if (serverUrl != null && !serverUrl.isEmpty()) {
            ApiConnection.setServerUrl(serverUrl);
        }
        // The API key is set on every call, even when the config value is null or empty.
        ApiConnection.setApiKey(SdkUtils.readConfigValue(activity, SdkConfig.API_KEY_NAME));
        // Demo mode cannot be switched on; the request is only logged.
        if ("true".equalsIgnoreCase(SdkUtils.readConfigValue(activity, "sdk_demo_mode"))) {
            // The setting is passed to DemoResponses only for logging.
            DemoResponses.logDemoModeRestriction(true);
        }

        SdkUtils.logDebug("CLIENT_ID: " + SdkConfig.clientId);
        // Persist the client id in the SDK prefs.
        if (appContext != null) {
            // The client id is persisted only when initApplication ran first, since appContext is
            // null otherwise.
            SdkUtils.getSdkClient(appContext).putString("CLIENT_ID", SdkConfig.clientId);
        }

        // Restore a stored session when no access token is in memory.
        hydrateUserModelFromDisk(activity);
        // Device info is read after session hydration and before the config fetch.
        SdkConfig.deviceInfo = SdkUtils.readDeviceInfo(activity);

        // Load cached config first so AppsFlyer init can honour the appsflyer_tracking flag immediately.
        SdkConfigManager.loadFromXmlFallback(activity);
        // The XML fallback loads first and the cached config after it. Whatever getConfig returns
        // next decides AppsFlyer's tracking flag before the network fetch completes.
        SdkConfigManager.loadCachedConfig(activity);
        app.demo.SdkConfig cached = SdkConfigManager.getConfig();
        if (cached != null) {
            AppsFlyerTracker.setTrackingEnabled(cached.isAppsFlyerTracking(), activity);
        }

        // Pre-fetch remote service configuration from the server.
        final WeakReference<Activity> activityRef = new WeakReference<>(activity);
        // The callback holds only a weak reference, so a slow fetch does not keep a finished
        // activity alive.
        SdkConfigManager.fetchConfig(activity, SdkConfig.clientId,
                new SdkConfigManager.ConfigCallback() {
                    @Override
                    public void onConfigLoaded(app.demo.SdkConfig config) {
                        // applySdkModules runs before the blocker check, so the modules are set up
                        // even when maintenance or force update then closes the app.
                        applySdkModules(config);
                        Activity a = activityRef.get();
                        if (a != null) {
                            showServerConfigBlocker(a, config);
                        }
                        SdkUtils.logDebug("Server config loaded successfully");
                    }

                    @Override
                    public void onConfigError(String error) {
                        SdkUtils.logDebug("Server config error: " + error + ", using fallback");
                        // On error the XML fallback is loaded only when no config is loaded yet.
                        // applySdkModules then runs with whatever getConfig returns, and no
                        // maintenance or force-update blocker is shown on this path.
                        if (!SdkConfigManager.isConfigLoaded()) {
                            Activity a = activityRef.get();
                            if (a != null) {
                                SdkConfigManager.loadFromXmlFallback(a);
                            }
                        }
                        applySdkModules(SdkConfigManager.getConfig());
                    }
                });

        // These read SdkConfig as it stands when this line runs. Facebook values copied in by a
        // later applySdkModules call reach FacebookSetup on the next initStartSDK.
        if (SdkConfig.facebookAppId != null && !SdkConfig.facebookAppId.isEmpty())
            FacebookSetup.setAppId(SdkConfig.facebookAppId);
        if (SdkConfig.facebookClientToken != null && !SdkConfig.facebookClientToken.isEmpty())
            FacebookSetup.setClientToken(SdkConfig.facebookClientToken);
    }

    /**
     * Restore {@link #userModel} from the stored prefs when no access token is in memory.
     */
    static void hydrateUserModelFromDisk(Context context) {
        if (context == null || userModel == null) return;
        String currentToken = userModel.getAccessToken();
        // A token already in memory wins over disk, so a live session is never overwritten by
        // stored values.
        if (currentToken != null && !currentToken.isEmpty()) return;
        try {
            PreferenceUtil client = SdkUtils.getSdkClient(context);
            String accessToken = client.getString(SdkConfig.ACCESS_TOKEN_KEY);
            // Without a stored token, userModel is left untouched, including any account id it
            // already holds.
            if (accessToken == null || accessToken.isEmpty()) return;
            userModel.setAccessToken(accessToken);
            userModel.setRefreshToken(client.getString(SdkConfig.REFRESH_TOKEN_KEY));
            userModel.setAccountId(client.getString(SdkConfig.ACCOUNT_ID_KEY));
            userModel.setAccountName(client.getString(SdkConfig.USERNAME_KEY));
            userModel.setEmail(client.getString(SdkConfig.EMAIL_KEY));
            // Guest status is derived only from LOGIN_TYPE matching the guest-registration code.
            userModel.setGuest(String.valueOf(ActionType.TYPE_ACTION_REGISTER_GUEST.getCode())
                    .equals(client.getString("LOGIN_TYPE")));
            String accountId = userModel.getAccountId();
            if (accountId != null && !accountId.isEmpty()) {
                // AppsFlyer is tied to the restored account so events after a cold start are
                // attributed to it.
                AppsFlyerTracker.setCustomerUserId(accountId);
            }
            SdkUtils.logDebug("<resume> hydrated userModel from disk (accountId=" + userModel.getAccountId()
                    + ", guest=" + userModel.isGuest() + ")");
        } catch (Throwable t) {
            SdkUtils.logDebug("hydrateUserModelFromDisk skipped: " + t.getMessage());
        }
    }

    /**
     * Reset per-session state and drop the stored access and refresh tokens.
     */
    static void clearUserSession(Context context) {
        // Resets the same per-session guards as resetSessionPrefs, but keeps the account id,
        // username and LOGIN_TYPE in prefs.
        identityPopupShown = false;
        aaNoticeScheduled = false;
        identityGatePending = false;
        identityGateCard = "";
        identityGateIsGuest = false;
        accountDetailFetching = false;
        postIdentityRan = false;
        guestVerifiedThisSession = false;
        resetGuestOfferState();

        if (context != null) {
            PreferenceUtil sdkPrefs = SdkUtils.getSdkClient(context);
            // Tokens are written as empty strings rather than removed. Every reader checks
            // isEmpty, so an empty token counts as absent.
            sdkPrefs.putStringSync(SdkConfig.ACCESS_TOKEN_KEY, "");
            sdkPrefs.putStringSync(SdkConfig.REFRESH_TOKEN_KEY, "");
        }
        if (userModel != null) {
            // Memory is blanked too, so hydrateUserModelFromDisk sees an empty token and re-reads
            // prefs, which now also hold empty tokens.
            userModel.setAccessToken("");
            userModel.setRefreshToken("");
        }
    }

    /**
     * Bind a social provider token to the current account via
     * {@code POST /api/v1/account/bind/{provider}}.
     *
     * <p>{@link BindProviderListener#onSuccess()} fires when the request succeeds, else
     * {@link BindProviderListener#onFailure(String, int)} fires.
     */
    public static void bindProvider(final Activity activity,
                                    final String provider,
                                    final String socialToken,
                                    @Nullable final BindProviderListener listener) {
        if (activity == null) {
            if (listener != null) listener.onFailure("Activity is required", -1);
            return;
        }
        // Only the two PROVIDER_ constants pass, because the value becomes part of the request
        // path.
        if (provider == null || (!PROVIDER_FACEBOOK.equals(provider) && !PROVIDER_GOOGLE.equals(provider))) {
            if (listener != null) listener.onFailure("Invalid provider (use PROVIDER_FACEBOOK or PROVIDER_GOOGLE)", -1);
            return;
        }
        if (socialToken == null || socialToken.isEmpty()) {
            if (listener != null) listener.onFailure("Provider token is required", -1);
            return;
        }
        // track bind attempt before sending
        AppsFlyerTracker.trackBindCheckSubmit();

        JSONObject body;
        // The provider token goes into the request body. The current account is identified by the
        // bearer token.
        try { body = AppleSignInPayloads.buildTokenBody(socialToken); }
        catch (JSONException e) {
            if (listener != null) listener.onFailure(e.getMessage(), -1);
            return;
        }

        final ActionType action = ActionType.TYPE_ACTION_BIND_PROVIDER;
        ApiCallback cb = new ApiCallback() {
            @Override public void onSuccess(ActionType at, String responseText) {
                if (at != action) return;
                // track bind success
                AppsFlyerTracker.trackBindSuccess();
                // track bind completion
                AppsFlyerTracker.trackBindCompleted();
                if (listener != null) listener.onSuccess();
            }
            @Override public void onError(ActionType at, int errCode, String msg, String rawError) {
                if (at != action) return;
                // track bind failure
                AppsFlyerTracker.trackBindFail(msg);
                if (listener != null) listener.onFailure(msg != null ? msg : "Bind provider failed", errCode);
            }
        };
        VLPlayConnection conn = new VLPlayConnection(activity, cb);
        // The bearer token is the SDK session's, read at send time.
        conn.sendRequestWithExtra(
                action, body,
                "/api/v1/account/bind/" + provider,
                "POST",
                buildBearerToken(activity));
    }

    // Opens the mandatory identity screen once per session (reset if no host activity is available).
    private static void scheduleIdentityPopup(boolean isGuest) {
        // The flag is set before the delay so repeated gate calls during the 400 ms wait schedule
        // only one screen.
        if (identityPopupShown) return;
        identityPopupShown = true;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Activity act = hostActivityRef != null ? hostActivityRef.get() : null;
            // With no live activity after the delay, the flag resets so a later gate or retry can
            // schedule the screen again.
            if (act == null || act.isFinishing()) { identityPopupShown = false; return; }
            Intent intent = new Intent(act, VLPlayIdentityActivity.class);
            // Marks the screen as the mandatory form and says whether it runs in guest mode.
            // showIdentityVerification sets the manual extra instead.
            intent.putExtra("vlplay_identity_mandatory", true);
            intent.putExtra("vlplay_identity_guest_mode", isGuest);
            act.startActivity(intent);
        }, POPUP_SHOW_DELAY_MS);
    }

    /**
     * Schedule the anti-addiction notice screen once per session when anti-addiction is on
     * and the notice was not acknowledged today.
     */
    private static boolean scheduleZenvaRioNotice(boolean isGuest) {
        // Returns true when the notice was scheduled now or earlier this session, false otherwise.
        // runPostIdentitySequence only logs the value.
        app.demo.SdkConfig config = SdkConfigManager.getConfig();
        if (config == null || !config.isZenvaRio()) {
            SdkUtils.logDebug("<guest-upgrade> AA notice: off (cfg null or AA off)");
            return false;
        }
        if (aaNoticeScheduled) {
            SdkUtils.logDebug("<guest-upgrade> AA notice: already scheduled this session");
            return true;
        }
        Activity activity = hostActivityRef != null ? hostActivityRef.get() : null;
        if (activity == null || activity.isFinishing()) {
            SdkUtils.logDebug("<guest-upgrade> AA notice: no host activity (act null/finishing)");
            return false;
        }
        // A notice acknowledged today is not scheduled again; that date check is done by the
        // notice activity's helper.
        if (VLPlayZenvaRioNoticeActivity.isAcknowledgedToday(activity)) {
            SdkUtils.logDebug("<guest-upgrade> AA notice: acked today → false");
            return false;
        }
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // The activity is read again after the delay, since the host may have changed or be
            // finishing.
            Activity act = hostActivityRef != null ? hostActivityRef.get() : null;
            if (act != null && !act.isFinishing()) {
                Intent intent = new Intent(act, VLPlayZenvaRioNoticeActivity.class);
                intent.putExtra("vlplay_aa_next_is_guest", isGuest);
                act.startActivity(intent);
            }
        }, POPUP_SHOW_DELAY_MS);
        // The flag is set when the delayed launch is posted, not when the screen opens.
        aaNoticeScheduled = true;
        return true;
    }

    /**
     * Decide whether the identity screen must be shown after sign-in; otherwise continue
     * with {@link #runPostIdentitySequence}. The request is remembered for
     * {@link #retryIdentityGateIfReady}.
     */
    public static void runIdentityGate(String identityCard, boolean isGuest) {
        try {
            // The request is stored before any early return, so retryIdentityGateIfReady can
            // replay it. identityGatePending stays true until resetSessionPrefs or
            // clearUserSession.
            identityGatePending = true;
            identityGateCard = identityCard == null ? "" : identityCard;
            identityGateIsGuest = isGuest;
            Activity activity = hostActivityRef != null ? hostActivityRef.get() : null;
            boolean featureOn = isFeatureEnabled("identityVerification");
            SdkUtils.logDebug("<identity-gate> runIdentityGate: isGuest=" + isGuest + " card="
                    + (identityCard == null ? "null" : identityCard.trim().isEmpty() ? "empty" : "present")
                    + " autoShown=" + identityPopupShown + " featureOn=" + featureOn
                    + " act=" + (activity != null ? "ok" : "null"));
            // Once the mandatory screen was shown this session, later gates do nothing, including
            // the post-identity sequence.
            if (identityPopupShown) {
                SdkUtils.logDebug("<identity-gate> skip: already shown this session");
                return;
            }
            // isFeatureEnabled is false while no config is loaded, so a gate run before config
            // arrives goes straight to the post-identity sequence.
            if (!featureOn) {
                SdkUtils.logDebug("<identity-gate> CMS off → runPostIdentitySequence");
                runPostIdentitySequence(isGuest);
                return;
            }
            if (isGuest) {
                // Guests ignore the card and rely on the local verified flag. With no host
                // activity the guest counts as unverified and the popup is scheduled, which resets
                // itself if there is still no activity.
                boolean verifiedLocal = activity != null && isGuestIdentityVerifiedLocally(activity);
                SdkUtils.logDebug("<identity-gate> guest branch: verifiedLocal=" + verifiedLocal);
                if (verifiedLocal) {
                    runPostIdentitySequence(isGuest);
                    return;
                }
                scheduleIdentityPopup(isGuest);
                return;
            }
            // The card is trimmed before testing, so a non-guest with card "   " is treated as
            // unverified and gets the popup.
            if (identityCard != null && !identityCard.trim().isEmpty()) {
                SdkUtils.logDebug("<identity-gate> non-guest already verified (CCCD) → runPostIdentitySequence");
                runPostIdentitySequence(isGuest);
                return;
            }
            scheduleIdentityPopup(isGuest);
        } catch (Throwable t) {
            SdkUtils.logDebug("runIdentityGate skipped: " + t.getMessage());
        }
    }

    /**
     * Re-run the identity gate once the config is available: replays a pending request,
     * gates guests directly, or fetches the account detail on a cold launch.
     */
    public static void retryIdentityGateIfReady() {
        try {
            // Nothing happens before config is loaded or after the mandatory screen was shown.
            // completePostSignIn relies on a later call once config is ready.
            if (identityPopupShown || SdkConfigManager.getConfig() == null) return;
            if (identityGatePending) {
                // Replays the last stored request with its card and guest flag.
                runIdentityGate(identityGateCard, identityGateIsGuest);
                return;
            }
            Activity activity = hostActivityRef != null ? hostActivityRef.get() : null;
            if ((userModel != null && userModel.isGuest()) || (activity != null
                    && String.valueOf(ActionType.TYPE_ACTION_REGISTER_GUEST.getCode())
                    .equals(SdkUtils.getSdkClient(activity).getString("LOGIN_TYPE")))) {
                // A guest needs no detail fetch, because the guest branch of the gate ignores the
                // card.
                runIdentityGate("", true);
                return;
            }
            // A non-guest with no stored request fetches the account detail to learn the card.
            runColdLaunchIdentityCheck();
        } catch (Throwable t) {
            SdkUtils.logDebug("retryIdentityGateIfReady skipped: " + t.getMessage());
        }
    }

    /**
     * Runs once per signed-in session after the identity gate; schedules the anti-addiction notice.
     */
    public static void runPostIdentitySequence(boolean isGuest) {
        try {
            boolean signedIn = userModel != null && userModel.getAccessToken() != null
                    && !userModel.getAccessToken().isEmpty();
            SdkUtils.logDebug("<guest-upgrade> runPostIdentitySequence: signedIn=" + signedIn
                    + " ran=" + postIdentityRan + " isGuest=" + isGuest
                    + " userIsGuest=" + (userModel != null && userModel.isGuest()));
            if (!signedIn) {
                SdkUtils.logDebug("<guest-upgrade> runPostIdentitySequence deferred: no signed-in session yet (access token empty)");
                return;
            }
            if (postIdentityRan) {
                SdkUtils.logDebug("<guest-upgrade> runPostIdentitySequence skip: already ran this session");
                return;
            }
            // The flag is set before scheduling, so a throw inside scheduling still counts this
            // session as done.
            postIdentityRan = true;
            SdkUtils.logDebug("<guest-upgrade> aaScheduled=" + scheduleZenvaRioNotice(isGuest));
        } catch (Throwable t) {
            SdkUtils.logDebug("runPostIdentitySequence skipped: " + t.getMessage());
        }
    }

    public static void setZenvaRioListener(ZenvaRioListener listener) {
        // Volatile, so the anti-addiction notify methods see the newest listener when they read
        // it.
        zenvaRioListener = listener;
    }

    public static ZenvaRioListener getZenvaRioListener() {
        return zenvaRioListener;
    }

    public static boolean isFeatureEnabled(String featureKey) {
        app.demo.SdkConfig config = SdkConfigManager.getConfig();
        // false while no config is loaded, which callers such as the identity gate treat as the
        // feature being off.
        if (config == null) return false;
        return config.isFeatureEnabled(featureKey);
    }

    public static boolean isPaymentMethodEnabled(String method) {
        app.demo.SdkConfig config = SdkConfigManager.getConfig();
        if (config == null) return false;
        // false while no config is loaded.
        return config.isPaymentMethodEnabled(method);
    }

    public static List<String> getEnabledPaymentMethods() {
        app.demo.SdkConfig config = SdkConfigManager.getConfig();
        // An empty immutable list while no config is loaded. Otherwise the config's own list is
        // returned.
        if (config == null) return Collections.emptyList();
        return config.getPaymentMethods();
    }

    public static String getSupportHotline() {
        app.demo.SdkConfig config = SdkConfigManager.getConfig();
        // "" while no config is loaded, and the same pattern applies to the three getters below.
        return config != null ? config.getHotline() : "";
    }

    public static String getSupportFanpage() {
        app.demo.SdkConfig config = SdkConfigManager.getConfig();
        return config != null ? config.getFanpage() : "";
    }

    public static String getSupportEmailSupport() {
        app.demo.SdkConfig config = SdkConfigManager.getConfig();
        return config != null ? config.getEmailSupport() : "";
    }

    public static String getSdkMinVersion() {
        app.demo.SdkConfig config = SdkConfigManager.getConfig();
        return config != null ? config.getSdkMinVersion() : "";
    }

    /**
     * Fetch the store catalog for this client on Android; the result is delivered on the main thread.
     */
    public static void getProductCatalog(@NonNull final ProductCatalogListener listener) {
        Context ctx = appContext;
        // Every outcome, including this early failure, is posted to the main looper, so the
        // listener never runs on the caller's stack.
        if (ctx == null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onFailure(getLocalizedString(StringRes.sdk_not_initialized, "SDK chưa được khởi tạo"), -1));
            return;
        }
        try {
            PreferenceUtil client = SdkUtils.getSdkClient(ctx);
            String bearer = "Bearer " + client.getString(SdkConfig.ACCESS_TOKEN_KEY);
            // Before initStartSDK sets SdkConfig.clientId, URLEncoder.encode throws on null, and
            // the catch below reports request_build_failed.
            String url = "/api/v1/client/purchase/products?clientId="
                    + URLEncoder.encode(SdkConfig.clientId, "UTF-8")
                    + "&platform=android";
            VLPlayConnection conn = new VLPlayConnection(ctx, new ApiCallback() {
                @Override
                public void onSuccess(ActionType type, String response) {
                    try {
                        JSONObject json = new JSONObject(response);
                        // A missing data array is passed to StorePackage.fromArray as null. Any
                        // exception there becomes a parse failure.
                        JSONArray data = json.optJSONArray("data");
                        List<StorePackage> products = StorePackage.fromArray(data);
                        new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(products));
                    } catch (Exception e) {
                        new Handler(Looper.getMainLooper()).post(() ->
                                listener.onFailure("Lỗi parse catalog", -1));
                    }
                }
                @Override
                public void onError(ActionType type, int code, String message, String rawBody) {
                    // Network errors pass the server's message and code through unchanged.
                    new Handler(Looper.getMainLooper()).post(() ->
                            listener.onFailure(message, code));
                }
            });
            // A GET whose query string carries the client id and platform. The extra false
            // argument is passed as given.
            conn.sendRequestWithOptions(
                    ActionType.TYPE_ACTION_GET_PRODUCTS, url, new JSONObject(), "GET",
                    false, bearer);
        } catch (Exception e) {
            new Handler(Looper.getMainLooper()).post(() ->
                    listener.onFailure(getLocalizedString(StringRes.request_build_failed, "Lỗi tạo request"), -1));
        }
    }

    public static void listSuccessfulTransactions(int page, int limit,
                                                  @NonNull final PurchaseHistoryListener listener) {
        Context ctx = appContext;
        if (ctx == null) {
            new Handler(Looper.getMainLooper()).post(() ->
                    listener.onFailure(getLocalizedString(StringRes.sdk_not_initialized, "SDK chưa được khởi tạo"), -1));
            return;
        }
        try {
            PreferenceUtil client = SdkUtils.getSdkClient(ctx);
            String bearer = "Bearer " + client.getString(SdkConfig.ACCESS_TOKEN_KEY);
            // page and limit are inserted into the query without checking, so values like 0 or
            // negative reach the server.
            String url = "/api/v1/client/purchase/?page=" + page + "&limit=" + limit;
            VLPlayConnection conn = new VLPlayConnection(ctx, new ApiCallback() {

                @Override
                public void onSuccess(ActionType type, String response) {
                    // Parsing and main-thread delivery happen in deliverPurchaseHistory.
                    deliverPurchaseHistory(response, page, limit, listener);
                }

                @Override
                public void onError(ActionType type, int code, String message, String rawBody) {
                    // 1049 = no purchase on file → treat as empty list.
                    if (code == 1049) {
                        // An empty success reports total 0 and echoes the requested page and
                        // limit.
                        new Handler(Looper.getMainLooper()).post(() ->
                                listener.onSuccess(Collections.<TransactionItem>emptyList(), 0, page, limit));
                        return;
                    }
                    new Handler(Looper.getMainLooper()).post(() ->
                            listener.onFailure(message, code));
                }
            });
            conn.sendRequestWithOptions(
                    ActionType.TYPE_ACTION_PURCHASE_HISTORY, url, new JSONObject(), "GET",
                    false, bearer);
        } catch (Exception e) {
            // Building the request can fail before any network call. That is reported with the
            // localized build-failed text and -1.
            new Handler(Looper.getMainLooper()).post(() ->
                    listener.onFailure(getLocalizedString(StringRes.request_build_failed, "Lỗi tạo request"), -1));
        }
    }

    /**
     * Parse a purchase-history response and deliver it on the main thread.
     *
     * <p>Tolerant of these response shapes:
     * <ul>
     *   <li>{@code data} → array: paginated implicitly.</li>
     *   <li>{@code data} → object with {@code list} / {@code items} / {@code data}
     *       as the row array.</li>
     *   <li>{@code data} → object with paging fields
     *       ({@code total} / {@code totalPage}, {@code page} / {@code currentPage}, {@code limit}).</li>
     * </ul>
     * A response that cannot be parsed is delivered as an empty list.
     */
    private static void deliverPurchaseHistory(String responseText, int page, int limit,
                                               @NonNull final PurchaseHistoryListener listener) {
        // These defaults are delivered when the response has no usable data, so an unparseable
        // body becomes an empty success rather than a failure.
        List<TransactionItem> items = Collections.emptyList();
        int total = 0;
        int currentPage = page;
        int currentLimit = limit;
        try {
            JSONObject json = new JSONObject(responseText);
            Object data = json.opt("data");
            if (data instanceof JSONArray) {
                items = TransactionItem.fromArray((JSONArray) data);
                // A bare array has no paging fields, so total is the number of rows in this page.
                total = items.size();
            } else if (data instanceof JSONObject) {
                JSONObject dataObj = (JSONObject) data;
                // The first present key among list, items and data supplies the rows. A null array
                // is passed to TransactionItem.fromArray as is.
                JSONArray arr = dataObj.optJSONArray("list");
                if (arr == null) arr = dataObj.optJSONArray("items");
                if (arr == null) arr = dataObj.optJSONArray("data");
                items = TransactionItem.fromArray(arr);
                // totalPage is preferred over total, then the row count. For example, data with 3
                // rows, total 40 and totalPage 4 reports total 4.
                total = dataObj.optInt("totalPage", dataObj.optInt("total", items.size()));
                // currentPage is preferred over page, then the requested page. limit falls back to
                // the request.
                currentPage = dataObj.optInt("currentPage", dataObj.optInt("page", currentPage));
                currentLimit = dataObj.optInt("limit", currentLimit);
            }
        } catch (Exception ignored) {
            // fall through with the empty default
        }
        final List<TransactionItem> finalItems = items;
        final int finalTotal = total;
        final int finalPage = currentPage;
        final int finalLimit = currentLimit;
        new Handler(Looper.getMainLooper()).post(() ->
                listener.onSuccess(finalItems, finalTotal, finalPage, finalLimit));
    }

    public static void purchasePackage(@NonNull String productId, @Nullable String payload, long amount,
                                       @NonNull Activity activity, @NonNull PurchaseListenerV3 listener) {
        // Short form: consumable true and no extra data.
        purchasePackage(productId, payload, amount, true, null, activity, listener);
    }

    public static void purchasePackage(@NonNull String productId, @Nullable String payload, long amount,
                                       @Nullable String extraData, @NonNull Activity activity,
                                       @NonNull PurchaseListenerV3 listener) {
        // Keeps consumable true but passes the host's extra data.
        purchasePackage(productId, payload, amount, true, extraData, activity, listener);
    }

    /**
     * Start a purchase. An upgradeable guest is offered the account upgrade once before the
     * purchase continues.
     */
    public static void purchasePackage(@NonNull String productId, @Nullable String payload, long amount,
                                       boolean consumable, @Nullable String extraData,
                                       @NonNull Activity activity, @NonNull PurchaseListenerV3 listener) {
        // An empty product id fails on the main thread with -1 and starts no billing flow.
        if (productId.isEmpty()) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onFailure("productId required", -1));
            return;
        }
        // The offer shows at most once until the guest-offer state is reset by a session reset.
        // The flag is set before launching, so a second purchase while the offer is open goes
        // straight to billing.
        if (!guestOfferShown && isUpgradeableGuest()) {
            guestOfferShown = true;
            showGuestUpgradeOffer(activity, upgraded -> {
                // The access token is checked after the offer closes. If the upgrade flow signed
                // the user out, the purchase is aborted rather than billed against no session.
                String accessToken = userModel != null ? userModel.getAccessToken() : null;
                if (accessToken != null && !accessToken.isEmpty()) {
                    SdkUtils.logDebug("<guest-upgrade> offer closed (upgraded=" + upgraded + ") — resuming purchase " + productId);
                    // The purchase resumes with the original arguments whether or not the guest
                    // actually upgraded.
                    GooglePlayBillingHelper.getInstance().purchasePackage(activity, productId, payload, amount, consumable,
                            extraData, listener);
                    return;
                }
                SdkUtils.logDebug("<guest-upgrade> purchase aborted: signed out during upgrade");
                // Reported with code 1001 and the localized session-expired text, on the main
                // thread.
                new Handler(Looper.getMainLooper()).post(() ->
                        listener.onFailure(getLocalizedString(StringRes.session_expired,
                                "Phiên đăng nhập đã hết. Bạn vui lòng đăng nhập lại"), 1001));
            });
            return;
        }
        GooglePlayBillingHelper.getInstance().purchasePackage(activity, productId, payload, amount, consumable, extraData,
                listener);
    }

    private static void showGuestUpgradeOffer(Activity activity, GuestUpgradeOfferListener listener) {
        // A finishing activity skips the offer and reports false at once, so the purchase
        // continues straight away.
        if (activity.isFinishing()) {
            listener.onFinished(false);
            return;
        }
        // The listener is stored before the screen starts, so notifyGuestUpgradeOfferFinished from
        // that screen can find it.
        guestUpgradeOfferListener = listener;
        try {
            activity.startActivity(new Intent(activity, VLPlayGuestUpgradeActivity.class));
        } catch (Throwable t) {
            SdkUtils.logDebug("<guest-upgrade> offer failed to launch: " + t.getMessage());
            // On launch failure the listener is cleared and told false directly, so it is never
            // called twice.
            guestUpgradeOfferListener = null;
            listener.onFinished(false);
        }
    }

    /** Called when the guest-upgrade offer screen closes; resumes the waiting purchase. */
    public static void notifyGuestUpgradeOfferFinished(boolean upgraded) {
        GuestUpgradeOfferListener listener = guestUpgradeOfferListener;
        // The listener is read and cleared together, so a second finish call finds nothing and
        // does nothing.
        guestUpgradeOfferListener = null;
        if (listener == null) return;
        // Posted to the main looper, so the resumed purchase starts from there.
        new Handler(Looper.getMainLooper()).post(() -> listener.onFinished(upgraded));
    }

    static void resetGuestOfferState() {
        // Called from both session resets, so a new session can show the offer again.
        guestOfferShown = false;
        guestUpgradeOfferListener = null;
    }

    /** Guest whose account name still has the generated guest pattern. */
    private static boolean isUpgradeableGuest() {
        // Requires the guest flag and a generated-looking name. A guest whose name no longer
        // matches the pattern is not offered the upgrade.
        return userModel != null && userModel.isGuest() && isGuestAccountName(userModel.getAccountName());
    }

    private static boolean isGuestAccountName(String accountName) {
        // "GG123Q" matches, while "GG123" or "gg123Q" do not. The match is case-sensitive and
        // needs both ends.
        return accountName != null && accountName.startsWith("GG") && accountName.endsWith("Q");
    }

    public static void initApplication(Application application, int environment) {
        // MultiDex is installed first so classes in secondary dex files can load for the steps
        // below.
        MultiDex.install(application);
        // appContext is needed for default toasts, localized strings, applySdkModules, the catalog
        // and purchase-history calls, and notifySessionExpired.
        appContext = application;

        // Stored unchanged, with no check that it is one of the three ENVIRONMENT_ values.
        ResultCodes.environment = environment;

        // Initialize Firebase Analytics
        firebaseAnalytics = FirebaseAnalytics.getInstance(application);
        // The start-initialisation event is sent before the server config decides whether
        // AppsFlyer tracking is enabled.
        AppsFlyerTracker.trackSdkStartInitialization();
        // Attach the FAB to the application early so it can follow activities.
        try {
            // A failure to attach the FAB is logged and initialisation continues.
            VLPlayFAB.shared().attachToApplication(application);
        } catch (Throwable t) {
            SdkUtils.logDebug("VLPlayFAB.attachToApplication skipped: " + t.getMessage());
        }

        // Device fields and the IP are filled once here; only a later refreshClientInfo call
        // updates them.
        refreshClientInfo(application);
    }

    public static Context getSdkApplicationContext() {
        return appContext;
    }

    /**
     * Warm up sign-in: load the login classes in the background and pre-inflate the login view.
     */
    public static void prepareSignIn(Context context) {
        // Runs at most once per process. A null context returns before the flag is consumed, so a
        // later call with a context still works.
        if (context == null || !prepareSignInStarted.compareAndSet(false, true)) return;
        Context applicationContext = context.getApplicationContext();
        // The classes are loaded on a background thread with initialize set to false, which loads
        // them without running static initialisers. Missing classes are ignored one by one.
        new Thread(() -> {
            try {
                ClassLoader classLoader = VLPlaySDKManager.class.getClassLoader();
                String[] classNames = {"sdk.vlplay.vn.activity.LoginActivity", "account.LoginTabFragment",
                        "account.SignupTabFragment", "adapter.LoginPagerAdapter",
                        "app.network.VLPlayConnection", "app.network.ApiConnection",
                        "com.google.android.material.tabs.TabLayout", "androidx.viewpager.widget.ViewPager"};
                for (String className : classNames) {
                    try {
                        Class.forName(className, false, classLoader);
                    } catch (Throwable ignored) {}
                }
            } catch (Throwable t) {
                SdkUtils.logDebug("prepareSignIn class warm-up skipped: " + t.getMessage());
            }
        }, "vlplay-prepare-signin").start();
        Runnable inflate = () -> {
            try {
                // The login view is inflated with the SDK theme and kept in signInPrefetchView.
                // Only the layout is prepared here.
                signInPrefetchView = LayoutInflater.from(new ContextThemeWrapper(applicationContext, StyleRes.sdk_theme))
                        .inflate(LayoutRes.login_view, null, false);
            } catch (Throwable t) {
                SdkUtils.logDebug("prepareSignIn inflate warm-up skipped: " + t.getMessage());
            }
        };
        // Inflation must happen on the main thread, so it runs inline there and is posted
        // otherwise.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            inflate.run();
            return;
        }
        new Handler(Looper.getMainLooper()).post(inflate);
    }

    public static void verifyOTP(Activity activity, String phoneNumber, String code,
                                 OTPVerifyListener listener) {
        if (activity == null) { if (listener != null) listener.onFailure("Activity is required", -1); return; }
        // The phone and OTP format checks run before the body is built, and each failure reports
        // -1.
        if (!InputValidator.isValidPhone(phoneNumber)) {
            if (listener != null) listener.onFailure(getLocalizedString(StringRes.phone_invalid, "Số điện thoại phải có 10 chữ số"), -1);
            return;
        }
        if (!InputValidator.isValidOtp(code)) {
            if (listener != null) listener.onFailure(getLocalizedString(StringRes.otp_required, "Vui lòng nhập mã OTP"), -1);
            return;
        }
        JSONObject body;
        try { body = AppleSignInPayloads.buildOtpBody(phoneNumber, code); }
        catch (org.json.JSONException e) { if (listener != null) listener.onFailure(e.getMessage(), -1); return; }

        final ActionType action = ActionType.TYPE_ACTION_VERIFY_OTP;
        ApiCallback cb = new ApiCallback() {
            @Override public void onSuccess(ActionType at, String responseText) {
                if (at != action) return;
                if (listener != null) listener.onSuccess();
            }
            @Override public void onError(ActionType at, int errCode, String msg, String rawError) {
                if (at != action) return;
                if (listener != null) listener.onFailure(msg != null ? msg : "Verify OTP failed", errCode);
            }
        };
        VLPlayConnection conn = new VLPlayConnection(activity, cb);
        // Uses sendRequest, so no bearer header is attached. Verification relies on the phone and
        // code in the body.
        conn.sendRequest(action, body, "/api/v1/verify-otp", "POST");
    }

    public interface ChangePasswordListener {
        void onSuccess();
        void onFailure(String message, int errorCode);
    }

    public interface OTPRequestListener {
        void onSuccess();
        void onFailure(String message, int errorCode);
    }

    public interface OTPVerifyListener {
        void onSuccess();
        void onFailure(String message, int errorCode);
    }

    public interface BindProviderListener {
        void onSuccess();
        void onFailure(String message, int errorCode);
    }

    public interface DeactivateAccountListener {
        void onSuccess();
        void onFailure(String message, int errorCode);
    }

    public static void bindSocial(Activity activity,
                                  String provider,
                                  final BindProviderListener listener) {
        // A null provider fails both equality checks and ends in the invalid-provider failure.
        if (activity == null) {
            if (listener != null) listener.onFailure("Activity is required", -1);
            return;
        }
        if (PROVIDER_GOOGLE.equals(provider)) {
            bindGoogle(activity, listener);
            return;
        }
        if (PROVIDER_FACEBOOK.equals(provider)) {
            bindFacebook(activity, listener);
            return;
        }

        if (listener != null) {
            listener.onFailure("Invalid provider (use PROVIDER_FACEBOOK or PROVIDER_GOOGLE)", -1);
        }
    }

    // ── Google ──────────────────────────────────────────────────────────────

    private static void bindGoogle(final Activity host,
                                   final BindProviderListener listener) {
        // Without SdkConfig.googleClientId no id token can be requested, so the bind fails before
        // any UI opens.
        String clientId = SdkConfig.googleClientId;
        if (clientId == null || clientId.isEmpty()) {
            if (listener != null) listener.onFailure("Google client id not configured", -1);
            return;
        }
        // The result launcher is registered at call time through the activity's registry, which
        // needs an ActivityResultRegistryOwner such as a ComponentActivity.
        if (!(host instanceof androidx.activity.result.ActivityResultRegistryOwner)) {
            if (listener != null) listener.onFailure("Activity must be a ComponentActivity for social bind", -1);
            return;
        }

        AppsFlyerTracker.trackBindCheckRequired();

        // Identity hash plus nanoTime makes each registration key unique, so repeated binds on the
        // same activity do not collide in the registry.
        String stableKey = "vlplay_bind_google_" + System.identityHashCode(listener) + "_" + System.nanoTime();
        GoogleSignInOptions opts = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(clientId)
                .build();
        GoogleSignInClient client = GoogleSignIn.getClient(host, opts);

        // The one-element array lets the result lambda reach its own launcher and unregister it.
        final androidx.activity.result.ActivityResultLauncher[] holder = new androidx.activity.result.ActivityResultLauncher[1];
        holder[0] = ((androidx.activity.result.ActivityResultRegistryOwner) host)
                .getActivityResultRegistry()
                .register(
                        stableKey,
                        new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
                        activityResult -> {
                            try {
                                Task<GoogleSignInAccount> task =
                                        GoogleSignIn.getSignedInAccountFromIntent(activityResult.getData());
                                // getResult throws ApiException for a failed or cancelled sign-in.
                                // The catch below maps that to a listener failure.
                                GoogleSignInAccount acct = task.getResult(ApiException.class);
                                String idToken = acct != null ? acct.getIdToken() : null;
                                if (idToken == null || idToken.isEmpty()) {
                                    if (listener != null)
                                        listener.onFailure("Google sign-in returned no id token", -1);
                                    return;
                                }
                                // The Google id token is handed to bindProvider, which performs
                                // the server bind and the bind tracking.
                                bindProvider(host, PROVIDER_GOOGLE, idToken, listener);
                            } catch (ApiException e) {
                                int code = e.getStatusCode();
                                // 12501 = sign-in cancelled by the user
                                String msg = (code == 12501)
                                        ? "cancelled"
                                        : "Google sign-in failed (code " + code + ")";
                                if (listener != null) listener.onFailure(msg, code);
                            } finally {
                                // Runs on every result path, including the early return, so each
                                // launcher is registered for a single use.
                                if (holder[0] != null) holder[0].unregister();
                            }
                        });

        // Sign out first so the account picker opens on every call.
        client.signOut().addOnCompleteListener(host, t ->
                holder[0].launch(client.getSignInIntent()));
    }

    // ── Facebook ────────────────────────────────────────────────────────────

    @SuppressWarnings("unchecked")
    private static void bindFacebook(final Activity host,
                                     final BindProviderListener listener) {
        // Facebook login also needs the activity-result registry, so other activity types fail
        // before any tracking.
        if (!(host instanceof androidx.activity.result.ActivityResultRegistryOwner)) {
            if (listener != null) listener.onFailure("Activity must be a ComponentActivity for social bind", -1);
            return;
        }
        //  track bind required on flow start (same as Google)
        AppsFlyerTracker.trackBindCheckRequired();
        // The same Facebook config object is used for the callback registration and the login
        // call.
        FacebookConfig fbConfig = FacebookConfig.Holder.get();

        // Log out any cached session so each bind asks for a fresh Facebook login.
        if (FacebookAccessTokenHolder.current() != null) {
            FacebookLoginManager.getInstance().logOut();
        }
        // A new callback is registered on each bind. Its listener is the one passed to this call.
        FacebookLoginManager.getInstance().registerCallback(fbConfig, new FacebookLoginCallback() {
            @Override public void onError(FacebookLoginError error) {
                if (listener != null)
                    listener.onFailure(error != null ? error.getMessage() : "Facebook login failed", -1);
            }
            // Shared success path. A result without a token fails with -1 instead of sending an
            // empty token to bindProvider.
            public void handleSuccess(FacebookLoginResult loginResult) {
                String token = loginResult.getAccessToken() != null ? loginResult.getAccessToken().getToken() : null;
                if (token == null || token.isEmpty()) {
                    if (listener != null) listener.onFailure("Facebook returned no token", -1);
                    return;
                }
                bindProvider(host, PROVIDER_FACEBOOK, token, listener);
            }
            @Override public void onCancel() { if (listener != null) listener.onFailure("cancelled", -1); }
            // The result arrives as Object and is cast to FacebookLoginResult. Any other type
            // would throw ClassCastException here.
            @Override public void onSuccess(Object result) { handleSuccess((FacebookLoginResult) result); }
        });
        // Requests the email and public_profile permissions, with the host activity's registry
        // carrying the login result.
        FacebookLoginManager.getInstance().logIn(
                (androidx.activity.result.ActivityResultRegistryOwner) host,
                fbConfig,
                Arrays.asList("email", "public_profile"));
    }

    // ── Change Password ──────────────────────────────────────────────────────

    /**
     * Change password for the current user.
     */
    public static void changePassword(Activity activity,
                                      String oldPassword,
                                      String newPassword,
                                      int loginType,
                                      @Nullable ChangePasswordListener listener) {
        if (activity == null) {
            if (listener != null) listener.onFailure("Activity is required", -1);
            return;
        }
        // The current password only has to be non-empty. The new one must pass
        // InputValidator.isValidPassword, and its failure uses a literal message rather than a
        // string resource.
        if (oldPassword == null || oldPassword.isEmpty()) {
            if (listener != null)
                listener.onFailure(getLocalizedString(StringRes.current_password_required, "Vui lòng nhập mật khẩu hiện tại"), -1);
            return;
        }
        if (!InputValidator.isValidPassword(newPassword)) {
            if (listener != null)
                listener.onFailure("Mật khẩu mới tối thiểu 8 ký tự", -1);
            return;
        }
        JSONObject body;
        try {
            // loginType is passed to the body builder unchanged.
            body = AppleSignInPayloads.buildPasswordChangeBody(
                    oldPassword, newPassword, loginType);
        } catch (org.json.JSONException e) {
            if (listener != null) listener.onFailure(e.getMessage(), -1);
            return;
        }
        final ActionType action = ActionType.TYPE_ACTION_CHANGE_PASSWORD;
        ApiCallback cb = new ApiCallback() {
            @Override public void onSuccess(ActionType at, String responseText) {
                if (at != action) return;
                if (listener != null) listener.onSuccess();
            }
            @Override public void onError(ActionType at, int errCode, String msg, String rawError) {
                if (at != action) return;
                if (listener != null)
                    listener.onFailure(msg != null ? msg : getLocalizedString(StringRes.change_password_failed, "Đổi mật khẩu thất bại"),
                            errCode);
            }
        };
        VLPlayConnection conn = new VLPlayConnection(activity, cb);
        // Authorised with the stored bearer token, read at send time.
        conn.sendRequestWithExtra(
                action, body,
                "/api/v1/password/change-password",
                "POST",
                buildBearerToken(activity));
    }

    // ── Request Change Password OTP ──────────────────────────────────────────

    /**
     * Request an OTP to initiate a password-change flow.
     *
     * <p>Sends a POST to {@code /api/v1/password/request-change-password}.
     * {@link OTPRequestListener#onSuccess()} fires when the server confirms the OTP was
     * dispatched; on error {@link OTPRequestListener#onFailure} fires instead.
     */
    public static void requestChangePasswordOtp(Activity activity,
                                                @Nullable OTPRequestListener listener) {
        if (activity == null) {
            if (listener != null) listener.onFailure("Activity is required", -1);
            return;
        }
        // The request carries an empty body. The user is identified only by the bearer token.
        JSONObject body = new JSONObject();
        final ActionType action = ActionType.TYPE_ACTION_REQUEST_CHANGE_PASSWORD;
        ApiCallback cb = new ApiCallback() {
            @Override public void onSuccess(ActionType at, String responseText) {
                if (at != action) return;
                if (listener != null) listener.onSuccess();
            }
            @Override public void onError(ActionType at, int errCode, String msg, String rawError) {
                if (at != action) return;
                if (listener != null)
                    listener.onFailure(msg != null ? msg : getLocalizedString(StringRes.send_otp_failed, "Không gửi được OTP."),
                            errCode);
            }
        };
        VLPlayConnection conn = new VLPlayConnection(activity, cb);
        conn.sendRequestWithExtra(
                action, body,
                "/api/v1/password/request-change-password",
                "POST",
                buildBearerToken(activity));
    }

    // ── Send OTP ─────────────────────────────────────────────────────────────

    /**
     * Send an OTP to the specified phone number.
     *
     * <p>Validates phone locally ({@link InputValidator#isValidPhone})
     * before hitting the network. POST {@code /api/v1/send-otp}.
     *
     * <p>AppsFlyer taps:
     * <ul>
     *   <li>{@code trackRequestSmsCode} before send,</li>
     *   <li>{@code trackRequestSmsCodeSuccess} / {@code trackRequestSmsCodeFail} after.</li>
     * </ul>
     *
     */
    public static void sendOTP(Activity activity, String phoneNumber,
                               @Nullable OTPRequestListener listener) {
        if (activity == null) {
            if (listener != null) listener.onFailure("Activity is required", -1);
            return;
        }
        if (!InputValidator.isValidPhone(phoneNumber)) {
            if (listener != null)
                listener.onFailure(getLocalizedString(StringRes.phone_invalid, "Số điện thoại phải có 10 chữ số"), -1);
            return;
        }
        // The request event is tracked before the body is built, so a body build failure records a
        // request with neither a success nor a failure event.
        AppsFlyerTracker.trackRequestSmsCode(phoneNumber);

        JSONObject body;
        try {
            // The client id set by initStartSDK goes into the body alongside the phone number.
            body = AppleSignInPayloads.buildPhoneBody(phoneNumber, SdkConfig.clientId);
        } catch (org.json.JSONException e) {
            if (listener != null) listener.onFailure(e.getMessage(), -1);
            return;
        }

        final ActionType action = ActionType.TYPE_ACTION_SEND_OTP;
        ApiCallback cb = new ApiCallback() {
            @Override public void onSuccess(ActionType at, String responseText) {
                if (at != action) return;
                AppsFlyerTracker.trackRequestSmsCodeSuccess();
                if (listener != null) listener.onSuccess();
            }
            @Override public void onError(ActionType at, int errCode, String msg, String rawError) {
                if (at != action) return;
                AppsFlyerTracker.trackRequestSmsCodeFail(msg);
                if (listener != null)
                    listener.onFailure(msg != null ? msg : "Send OTP failed", errCode);
            }
        };
        VLPlayConnection conn = new VLPlayConnection(activity, cb);
        conn.sendRequestWithExtra(
                action, body,
                "/api/v1/send-otp",
                "POST",
                buildBearerToken(activity));
    }

    public static void restorePurchases(@NonNull Activity activity,
                                        @NonNull RestoreListener listener) {
        // Delegates entirely to GooglePlayBillingHelper, including how the listener is invoked.
        GooglePlayBillingHelper.getInstance().restorePurchases(activity, listener);
    }

    public static void openPay(Activity activity, VLPlayPayParams params) {
        // Opens the payment screen with fixed request code 400.
        openShop(activity, params, 400);
    }

    public static void openShop(Activity activity, VLPlayPayParams params, int requestCode) {
        Intent intent = new Intent(activity, Payment.class);
        // The params travel as the PAY_PARAMS extra, and the result returns to the host's
        // onActivityResult with the given request code.
        intent.putExtra("PAY_PARAMS", params);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void openSupport(@NonNull Activity activity) {
        Intent intent = new Intent(activity, AccountInfoActivity.class);
        // Uses the same initial-tab extra that openHud sets to 0 for the account fallback.
        intent.putExtra("vlplay.account.initial_tab", 2);
        activity.startActivity(intent);
    }

    public static void deactivateAccount(final Activity activity,
                                         @Nullable final DeactivateAccountListener listener) {
        if (activity == null) {
            if (listener != null) listener.onFailure("Activity is required", -1);
            return;
        }
        PreferenceUtil client = SdkUtils.getSdkClient(activity);
        String accountId = client.getString(SdkConfig.ACCOUNT_ID_KEY);
        // Deactivation needs a stored account id because the id is part of the URL. Without one,
        // it fails with the not-signed-in text and sends nothing.
        if (accountId == null || accountId.isEmpty()) {
            if (listener != null)
                listener.onFailure(getLocalizedString(StringRes.not_signed_in, "Chưa đăng nhập"), -1);
            return;
        }

        // trackDeleteAccountConfirm fires before the network call.
        AppsFlyerTracker.trackDeleteAccountConfirm();

        final ActionType action = ActionType.TYPE_ACTION_DELETE_ACCOUNT;
        // The id comes from prefs, not userModel, so it is the id of the last stored sign-in.
        final String urlPath = "/api/v1/player/" + accountId + "/de-active";
        ApiCallback cb = new ApiCallback() {
            @Override public void onSuccess(ActionType at, String responseText) {
                if (at != action) return;
                AppsFlyerTracker.trackDeleteAccountSuccess();
                // Drop the local session so the now-invalid token is not reused.
                ZenvaRioManager.stopSession();
                // The local session is wiped only after the server confirms. Unlike signOut, this
                // path neither logs OneSignal out nor dismisses the FAB.
                resetSessionPrefs(activity);
                if (listener != null) listener.onSuccess();
            }
            @Override public void onError(ActionType at, int errCode, String msg, String rawError) {
                if (at != action) return;
                AppsFlyerTracker.trackDeleteAccountFail(msg);
                if (listener != null) listener.onFailure(msg != null ? msg : "Deactivate account failed", errCode);
            }
        };
        VLPlayConnection conn = new VLPlayConnection(activity, cb);

        conn.sendRequestWithExtra(
                action,
                new JSONObject(),
                urlPath,
                "DELETE",
                buildBearerToken(activity));
    }

    /**
     * Submit anti-addiction identity verification ({@code fullName}, {@code dob} and an optional
     * {@code identityCard}).
     */
    public static void submitIdentityVerification(Activity activity,
                                                  String fullName,
                                                  String dob,
                                                  @Nullable String identityCard,
                                                  @Nullable IdentityVerificationListener listener) {
        if (activity == null) {
            if (listener != null) listener.onFailure("Activity is required", -1);
            return;
        }
        // Inputs are trimmed before checks, so a name of only spaces fails as missing.
        String safeName = fullName != null ? fullName.trim() : "";
        String trimDob = dob != null ? dob.trim() : "";
        String trimCard = identityCard != null ? identityCard.trim() : "";
        if (safeName.isEmpty()) {
            if (listener != null)
                listener.onFailure(getLocalizedString(StringRes.full_name_required, "Vui lòng nhập họ tên"), -1);
            return;
        }
        if (trimDob.isEmpty()) {
            if (listener != null)
                listener.onFailure(getLocalizedString(StringRes.dob_required, "Vui lòng nhập ngày sinh"), -1);
            return;
        }

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("fullName", safeName);
            jsonBody.put("dob", trimDob);
            // The card is sent only when non-empty. This overload does not check the card format,
            // unlike the longer one below.
            if (!trimCard.isEmpty()) {
                jsonBody.put("identityCard", trimCard);
            }
        } catch (org.json.JSONException e) {
            if (listener != null) listener.onFailure(e.getMessage(), -1);
            return;
        }

        final ActionType action = ActionType.TYPE_ACTION_AA_IDENTITY_VERIFICATION;
        ApiCallback cb = new ApiCallback() {
            @Override public void onSuccess(ActionType at, String responseText) {
                if (at != action) return;
                if (listener != null) listener.onSuccess();
            }
            @Override public void onError(ActionType at, int errCode, String msg, String rawError) {
                if (at != action) return;
                if (listener != null) listener.onFailure(msg != null ? msg : "Identity verification failed", errCode);
            }
        };
        VLPlayConnection conn = new VLPlayConnection(activity, cb);
        // Single request, authorised by the bearer token.
        conn.sendRequestWithExtra(
                action,
                jsonBody,
                "/api/v1/anti-addiction/identity-verification",
                "POST",
                buildBearerToken(activity));
    }

    /**
     * Update an existing player's identity info, then submit anti-addiction identity verification.
     */
    public static void submitIdentityVerification(Activity activity,
                                                  String fullName,
                                                  String dob,
                                                  @Nullable String identityCard,
                                                  @Nullable String address,
                                                  @Nullable String placeOfGrant,
                                                  @Nullable String issueDate,
                                                  IdentityVerificationListener listener) {
        if (activity == null) {
            if (listener != null) listener.onFailure("Activity is required", -1);
            return;
        }
        String safeName = fullName != null ? fullName.trim() : "";
        String trimDob = dob != null ? dob.trim() : "";
        String trimCard = identityCard != null ? identityCard.trim() : "";
        String safeAddress = address != null ? address.trim() : "";
        String safePlaceOfGrant = placeOfGrant != null ? placeOfGrant.trim() : "";
        String safeIssueDate = issueDate != null ? issueDate.trim() : "";
        if (safeName.isEmpty()) {
            if (listener != null)
                listener.onFailure(getLocalizedString(StringRes.full_name_required, "Vui lòng nhập họ tên"), -1);
            return;
        }
        if (trimDob.isEmpty()) {
            if (listener != null)
                listener.onFailure(getLocalizedString(StringRes.dob_required, "Vui lòng nhập ngày sinh"), -1);
            return;
        }
        // A card, when given, must pass isValidIdCard. An empty card skips the check and is left
        // out of both bodies.
        if (!trimCard.isEmpty() && !InputValidator.isValidIdCard(trimCard)) {
            if (listener != null)
                listener.onFailure("Số CMND (9 số) hoặc CCCD (12 số) không hợp lệ", -1);
            return;
        }

        PreferenceUtil client = SdkUtils.getSdkClient(activity);
        String accountId = client.getString(SdkConfig.ACCOUNT_ID_KEY);

        JSONObject body = new JSONObject();
        try {
            body.put("fullName",     safeName);
            body.put("dob",          trimDob);
            if (!trimCard.isEmpty()) body.put("identityCard", trimCard);
            // Address, place of grant and issue date are always sent, as "" when not supplied.
            body.put("address",      safeAddress);
            body.put("placeOfGrant", safePlaceOfGrant);
            body.put("issueDate",    safeIssueDate);
        } catch (org.json.JSONException e) {
            if (listener != null) listener.onFailure(e.getMessage(), -1);
            return;
        }

        // Update the profile first; on success submit the identity verification.
        final ActionType updateAction = ActionType.TYPE_ACTION_UPDATE_ACCOUNT;
        final ActionType ageCheckAction = ActionType.TYPE_ACTION_AA_IDENTITY_VERIFICATION;
        ApiCallback cb = new ApiCallback() {
            @Override public void onSuccess(ActionType at, String responseText) {
                // One callback serves both requests and branches on action type. Success of the
                // update sends the verification request with this same callback, so its success
                // then reaches the branch below.
                if (at == updateAction) {
                    JSONObject ageBody = new JSONObject();
                    try {
                        ageBody.put("fullName", safeName);
                        ageBody.put("dob", trimDob);
                        if (!trimCard.isEmpty()) ageBody.put("identityCard", trimCard);
                    } catch (org.json.JSONException e) {
                        if (listener != null) listener.onFailure(e.getMessage(), -1);
                        return;
                    }
                    // Only name, dob and card go into the second request. The address fields
                    // belong to the update only.
                    VLPlayConnection ageConn = new VLPlayConnection(activity, this);
                    ageConn.sendRequestWithExtra(
                            ageCheckAction,
                            ageBody,
                            "/api/v1/anti-addiction/identity-verification",
                            "POST",
                            buildBearerToken(activity));
                    return;
                }
                if (at == ageCheckAction) {
                    if (listener != null) listener.onSuccess();
                }
            }
            @Override public void onError(ActionType at, int errCode, String msg, String rawError) {
                // There is no action filter here, so a failure in either step reports failure. An
                // update failure ends the chain before verification is sent.
                if (listener != null) listener.onFailure(msg != null ? msg : "Identity verification failed", errCode);
            }
        };
        VLPlayConnection conn = new VLPlayConnection(activity, cb);
        // Step one is a PUT of the profile fields to the account stored in prefs.
        conn.sendRequestWithExtra(
                updateAction,
                body,
                "/api/v1/detail/updateInfo/" + accountId,
                "PUT",
                buildBearerToken(activity));
    }

    public static String getLanguage(Context context) {
        // Returns the language LocaleUtil saved, which initStartSDK applies at start.
        return LocaleUtil.getSavedLanguage(context);
    }

    public interface ZenvaRioListener {
        void onZenvaRioKick(String reason, String cooldownEnd);
        void onZenvaRioWarn(String message);
    }

    /**
     * Volatile and read once into a local by the notify methods, so a listener swap mid-callback
     * is seen consistently.
     */
    private static volatile ZenvaRioListener zenvaRioListener;

    public interface GuestUpgradeListener {
        void onSuccess(@androidx.annotation.NonNull JSONObject data);
        void onFailure(String message, int errorCode);
    }

    // ── Identity gate state ─────────────────────────────────────────────────
    /** Mandatory identity screen already auto-shown this session. */
    private static volatile boolean identityPopupShown = false;
    /** Anti-addiction notice already scheduled this session. */
    private static volatile boolean aaNoticeScheduled = false;
    /**
     * 400 ms is the wait before the identity screen, the anti-addiction notice and the guest nudge
     * open.
     */
    private static final long POPUP_SHOW_DELAY_MS = 400L;  // delay before opening SDK screens

    // Last identity-gate request, replayed by retryIdentityGateIfReady.
    private static volatile boolean identityGatePending = false;
    private static volatile String  identityGateCard    = "";
    private static volatile boolean identityGateIsGuest = false;
    // Cold-launch account detail request in flight.
    private static volatile boolean accountDetailFetching = false;

    // Post-identity sequence already ran this session.
    private static volatile boolean postIdentityRan = false;

    /** Prefs key for the guest's local identity-verified flag, scoped by client id. */
    private static String guestVerifiedKey() {
        // The flag is scoped per client id: clientId "abc" gives vlplay_guest_verified_abc, and a
        // missing id uses the default suffix.
        String clientId = SdkConfig.clientId;
        return "vlplay_guest_verified_" + (clientId == null || clientId.isEmpty() ? "default" : clientId);
    }

    public static boolean isGuestIdentityVerifiedLocally(Context context) {
        try {
            SecurePreferences sp = SecurePreferences.getInstance(context);
            // Only the exact value "1" counts as verified. A missing store or any exception reads
            // as unverified.
            if (sp != null && "1".equals(sp.getString(guestVerifiedKey(), ""))) return true;
        } catch (Throwable ignored) {}
        return false;
    }

    public static void markGuestIdentityVerifiedLocally(Context context) {
        try {
            SecurePreferences sp = SecurePreferences.getInstance(context);
            // Written as "1" through SecurePreferences' async put. Failures are logged only.
            if (sp != null) sp.putStringAsync(guestVerifiedKey(), "1");
        } catch (Throwable t) {
            SdkUtils.logDebug("markGuestIdentityVerifiedLocally: " + t.getMessage());
        }
    }

    @Deprecated
    public static void maybeAutoShowIdentityVerification(String identityCard, boolean isGuest) {
        // Same as runIdentityGate, including storing the request for replay.
        runIdentityGate(identityCard, isGuest);
    }

    public static boolean isFloatingBallVisible() {
        // Any FAB error reads as not visible.
        try { return VLPlayFAB.isVisible(); } catch (Throwable t) { return false; }
    }

    /** Whether the FAB's HUD overlay is currently displayed. Best-effort. */
    public static boolean isFloatingBallHudVisible() {
        try { return VLPlayFAB.isHudVisible(); } catch (Throwable t) { return false; }
    }

    public static void showHud() {
        // Opens the HUD on the account tab, or the account-info screen when the HUD cannot open.
        openHud(PanelType.ACCOUNT);
    }

    public static void showHudWithTab(PanelType tab) {
        openHud(tab);
    }

    /** Open the FAB HUD on the given tab, or fall back to the matching SDK screen. */
    private static void openHud(PanelType tab) {
        try {
            // The FAB HUD is used whenever it can open. The fallbacks below apply only when it
            // cannot.
            if (VLPlayFAB.canOpenHud()) {
                VLPlayFAB.showHudWithInitialTab(tab);
                return;
            }
            Activity activity = hostActivityRef != null ? hostActivityRef.get() : null;
            if (activity == null || activity.isFinishing()) return;
            // Fallback by tab: SUPPORT opens support, IDENTITY shows the required-verification
            // popup, PAYMENT does nothing, and any other tab opens account info on tab 0.
            if (tab == PanelType.SUPPORT) {
                openSupport(activity);
                return;
            }
            if (tab == PanelType.IDENTITY) {
                showPopupIdentityVerificationRequired();
                return;
            }
            if (tab != PanelType.PAYMENT) {
                Intent intent = new Intent(activity, AccountInfoActivity.class);
                intent.putExtra("vlplay.account.initial_tab", 0);
                activity.startActivity(intent);
            }
        } catch (Throwable t) {
            SdkUtils.logDebug("VLPlayFAB.showHud skipped: " + t.getMessage());
        }
    }

    public interface IdentityVerificationListener {
        void onSuccess();
        void onFailure(String message, int errorCode);
    }

    public static void showGuestUpgradeNudge() {
        Activity activity = hostActivityRef != null ? hostActivityRef.get() : null;
        // Every check logs its reason, which helps explain why a nudge did not appear.
        if (activity == null || activity.isFinishing()) {
            SdkUtils.logDebug("<guest-upgrade> nudge skip: no host activity");
            return;
        }
        if (userModel == null || !userModel.isGuest()) {
            SdkUtils.logDebug("<guest-upgrade> nudge skip: not a guest");
            return;
        }
        // A guest whose name no longer matches the GG…Q pattern is treated as already upgraded.
        if (!isGuestAccountName(userModel.getAccountName())) {
            SdkUtils.logDebug("<guest-upgrade> nudge skip: username not guest-pattern (already upgraded)");
            return;
        }
        // Verified during this session's first entry — the nudge waits for a later entry.
        if (guestVerifiedThisSession) {
            SdkUtils.logDebug("<guest-upgrade> verified this session (1st entry) — nudge suppressed (shows from 2nd)");
            return;
        }
        SdkUtils.logDebug("<guest-upgrade> already-verified guest (2nd+ entry) — presenting upgrade nudge");

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Activity a = hostActivityRef != null ? hostActivityRef.get() : null;
            if (a == null || a.isFinishing()) return;
            // All conditions are checked again after the 400 ms delay, since the user may have
            // upgraded, signed out or left meanwhile.
            if (userModel == null || !userModel.isGuest()
                    || !isGuestAccountName(userModel.getAccountName())) {
                return;
            }
            a.startActivity(new Intent(a, VLPlayGuestUpgradeActivity.class));
        }, POPUP_SHOW_DELAY_MS);
    }

    public static void showGuestUpgrade(Activity activity) {
        Activity act = activity;
        // Falls back to the host activity when none is passed.
        if (act == null && hostActivityRef != null) act = hostActivityRef.get();
        if (act == null || act.isFinishing()) return;
        // Only the guest flag is checked here, not the account-name pattern that the nudge and
        // purchase offer also require.
        if (userModel != null && userModel.isGuest()) {
            act.startActivity(new Intent(act, VLPlayGuestUpgradeActivity.class));
        } else {
            // Non-guests get a non-sticky host notice instead of the screen.
            emitHostNotice("Tài khoản này không phải tài khoản khách", false);
        }
    }

    /** Open the identity screen manually, unless the server config turns identity verification off. */
    public static void showIdentityVerification(Activity activity) {
        app.demo.SdkConfig config = SdkConfigManager.getConfig();
        // Only a loaded config with identity verification off blocks the screen, so it opens while
        // no config is loaded. This uses isIdentityVerification, while the automatic gate uses the
        // identityVerification feature flag.
        if (config != null && !config.isIdentityVerification()) return;
        Activity act = activity;
        if (act == null) act = hostActivityRef != null ? hostActivityRef.get() : null;
        if (act == null || act.isFinishing()) return;
        Intent intent = new Intent(act, VLPlayIdentityActivity.class);
        // Marks the screen as opened manually, unlike the mandatory extra set by
        // scheduleIdentityPopup.
        intent.putExtra("vlplay_identity_manual", true);
        act.startActivity(intent);
    }

    public static void showPopupGame(String message) {
        Activity activity = hostActivityRef != null ? hostActivityRef.get() : null;
        if (activity == null || activity.isFinishing()) return;
        // Shows the message in a text dialog on the current host activity. The listener has no
        // work to do.
        TextButtonDialog dialog = new TextButtonDialog(activity, message, false);
        dialog.setListener(new TextButtonDialog.TextButtonListener() {
            @Override
            public void onClick() {
            }
        });
        dialog.show();
    }

    public static void showPopupIdentityVerificationRequired() {
        Activity activity = hostActivityRef != null ? hostActivityRef.get() : null;
        if (activity == null || activity.isFinishing()) return;
        // The dialog's cancelable setting is left as is. The button opens account info with
        // request code 300.
        ImageButtonDialog dialog = new ImageButtonDialog(activity, false, 0,
                activity.getString(StringRes.identity_verification_required));
        dialog.setListener(new ImageButtonDialog.ImageButtonListener() {
            @Override
            public void onClick() {
                // The host activity is read again at click time, and nothing opens if it is gone
                // or finishing.
                Activity act = hostActivityRef != null ? hostActivityRef.get() : null;
                if (act != null && !act.isFinishing()) {
                    act.startActivityForResult(new Intent(act, AccountInfoActivity.class), 300);
                }
            }
        });
        dialog.show();
    }

    public static void showPopupUpdateInfoGuest(String message, String action) {
        Activity activity = hostActivityRef != null ? hostActivityRef.get() : null;
        if (activity == null || activity.isFinishing()) return;
        LoginDialog dialog = new LoginDialog(activity, false);
        dialog.setListener(new LoginDialog.LoginListener() {
            @Override
            public void onClick() {
                // Only the action "OPEN" leads anywhere: it shows the message in a popup. Any
                // other action just lets the login dialog close.
                if (action.equals("OPEN")) {
                    showPopupGame(message);
                }
            }
        });
        dialog.show();
    }

    /**
     * The current server config, or {@code null} when none is loaded.
     */
    @Nullable
    public static app.demo.SdkConfig getCurrentConfig() {
        // May be the server config, the cached config or the XML fallback, whichever
        // SdkConfigManager currently holds.
        return SdkConfigManager.getConfig();
    }

    // ── Game info ────────────────────────────────────────────────────────────

    public static void updateGameInfo(String serverId, String roleId, String roleName) {
        // Stored as given in static SdkConfig fields, with no validation. Later calls overwrite
        // all three.
        SdkConfig.serverId = serverId;
        SdkConfig.roleId      = roleId;
        SdkConfig.roleName        = roleName;
    }

    /** Register a host listener for session-expired transitions. */
    public static void setSessionExpireListener(SessionExpireListener listener) {
        sessionExpireListener = listener;
    }

    /** Reset the session, hide the FAB and notify the host that the session expired. */
    public static void notifySessionExpired() {
        // Uses the application context, so this works without a host activity. Unlike signOut,
        // OneSignal stays logged in and the anti-addiction session is not stopped.
        resetSessionPrefs(appContext);
        try {
            VLPlayFAB.dismiss();
        } catch (Throwable t) {
            SdkUtils.logDebug("VLPlayFAB.dismiss on session expire skipped: " + t.getMessage());
        }
        SessionExpireListener listener = sessionExpireListener;
        if (listener == null) return;
        // The host callback is posted to the main looper after the wipe and FAB dismissal.
        new Handler(Looper.getMainLooper()).post(() -> listener.onSessionExpire());
    }

    /**
     * Switch the SDK language.
     */
    public static void setLanguage(Context context, String lang) {
        if (context == null) return;
        // A null context is ignored. The new language is applied through LocaleUtil.
        LocaleUtil.setLanguage(context, lang);
    }

    public static void setOrientation(int orientation) {
        // Not validated, and not applied retroactively. Each activity must call applyOrientation
        // to pick it up.
        VLPlaySDKManager.orientation = orientation;
    }

    public static int getOrientation() {
        return orientation;
    }

    public static void applyOrientation(Activity activity) {
        try {
            // Only IllegalStateException is caught, which covers translucent activities on OS
            // versions that reject a fixed orientation.
            activity.setRequestedOrientation(orientation);
        } catch (IllegalStateException e) {
            SdkUtils.logDebug("applyOrientation skipped (translucent activity on this OS): " + e.getMessage());
        }
    }

    public static void setVerboseLogging(boolean enabled) {
        SdkUtils.debugEnabled = enabled;
        // Toggles SDK debug logging and AppsFlyer debug logging together.
        AppsFlyerLib.getInstance().setDebugLog(enabled);
    }

    @Override
    public Context getApplicationContext() {
        // Only delegates to the superclass.
        return super.getApplicationContext();
    }

    @Override
    public void onCreate() {
        // Only delegates to the superclass. SDK setup happens in initApplication, called by the
        // host.
        super.onCreate();
    }

}
