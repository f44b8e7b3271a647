/*
 * Shows a one-time service notice as a card pinned to the top of the activity in the foreground.
 * refreshBanner posts loadBanner onto a main-looper handler. loadBanner fetches JSON on a
 * background thread with getJson and posts the result back to applyBannerResponse, which stores
 * the id, title, message and errorType and attaches the card through showBannerIn. Activity
 * lifecycle callbacks track the resumed activity, detach the card when its host pauses and add it
 * again on the next resume. Pressing close sets dismissed and records the id in shared
 * preferences, so later fetches skip the same notice.
 */
package app.banner;

import app.network.ApiConnection;
import app.sdk.SdkConfig;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

import sdk.vlplay.vn.tracking.VLPlaySDKManager;

public final class ServiceBannerManager {
    private static volatile ServiceBannerManager instance;

    /**
     * Main-looper handler. refreshBanner and the fetch thread both post through it, so loadBanner,
     * applyBannerResponse and all view work run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean callbacksRegistered;
    /**
     * Activity that currently hosts the card; removeBannerView clears it together with
     * bannerViewRef. Weak references keep the singleton from holding on to a finished activity.
     */
    private WeakReference<Activity> attachedActivityRef = new WeakReference<>(null);
    private WeakReference<View> bannerViewRef = new WeakReference<>(null);
    /**
     * Last resumed activity, which reattachBanner uses as its target. Only onActivityResumed sets
     * it, so it stays empty until a resume happens after the callbacks are registered.
     */
    private WeakReference<Activity> currentActivityRef = new WeakReference<>(null);

    /**
     * loading blocks a second request while one is in flight. Once close sets dismissed, nothing
     * resets it, so loading and showing stop for the rest of the singleton's life.
     */
    private boolean loading;
    private boolean dismissed;
    /**
     * bannerId is non-null only after applyBannerResponse accepts a response. It gates showing and
     * turns later loadBanner calls into reattach-only.
     */
    private String bannerId;
    private String errorType;
    private String title;
    private String message;

    private ServiceBannerManager() {
    }

    public static synchronized ServiceBannerManager getInstance() {
        if (instance == null) instance = new ServiceBannerManager();
        return instance;
    }

    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
        @Override public void onActivityStarted(Activity activity) {}
        @Override public void onActivityResumed(Activity activity) {
            currentActivityRef = new WeakReference<>(activity);
            // Each resume retargets the card, so after navigation it moves to the new foreground
            // activity.
            if (bannerId != null && !dismissed) {
                showBannerIn(activity);
            }
        }
        @Override public void onActivityPaused(Activity activity) {
            // Only a pause of the host activity detaches the card; pauses of other activities
            // leave it in place.
            if (attachedActivityRef.get() == activity) {
                removeBannerView();
            }
        }
        @Override public void onActivityStopped(Activity activity) {}
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        @Override public void onActivityDestroyed(Activity activity) {}
    };

    /**
     * Returns null instead of throwing when the SDK manager has no context or its call fails, so
     * callers simply skip their work.
     */
    private Context getAppContext() {
        try {
            Context ctx = VLPlaySDKManager.getSdkApplicationContext();
            if (ctx == null) return null;
            return ctx.getApplicationContext();
        } catch (Throwable ignored) {
            return null;
        }
    }

    private void reattachBanner() {
        Activity active = currentActivityRef.get();
        if (active != null) showBannerIn(active);
    }

    private void showBannerIn(Activity activity) {
        // Finishing or destroyed activities are skipped so no view is added to a window that is
        // going away.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        if (bannerId == null || dismissed) return;

        View existing = bannerViewRef.get();
        // Repeated resumes of the same host return here instead of stacking a second card.
        if (attachedActivityRef.get() == activity && existing != null && existing.isAttachedToWindow()) {
            return;
        }

        // Removing first keeps at most one card across activities, because the old card leaves its
        // previous host before the new one is added.
        removeBannerView();
        ViewGroup contentRoot = activity.findViewById(android.R.id.content);
        if (contentRoot == null) return;

        View banner = buildBannerView(activity);
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // Width is 460dp, capped at the screen width minus 12dp per side. At density 2 on a 720px
        // screen that is min(920, 720 - 48) = 672px.
        int width = Math.min(dpToPx(activity, 460), screenWidth - dpToPx(activity, 12) * 2);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                width,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL
        );
        params.topMargin = dpToPx(activity, 16);

        contentRoot.addView(banner, params);
        attachedActivityRef = new WeakReference<>(activity);
        bannerViewRef = new WeakReference<>(banner);
    }

    /**
     * Builds a new card on every call from the current errorType, title and message fields, so
     * those fields must be set before showBannerIn runs.
     */
    private View buildBannerView(Activity activity) {
        FrameLayout outer = new FrameLayout(activity);

        GradientDrawable accentShape = new GradientDrawable();
        accentShape.setShape(GradientDrawable.RECTANGLE);
        accentShape.setColor(0xFFE8192C);
        accentShape.setCornerRadius(dpToPx(activity, 16));

        GradientDrawable base = new GradientDrawable();
        base.setShape(GradientDrawable.RECTANGLE);
        base.setColor(0xFFFFFFFF);
        base.setCornerRadius(dpToPx(activity, 16));
        // Math.max keeps the hairline border at least 1px where 1dp truncates to 0, for example at
        // density 0.75.
        base.setStroke(Math.max(1, dpToPx(activity, 1)), 0x0F000000);

        // White card inset on the left so a strip of the accent color shows through
        LayerDrawable background = new LayerDrawable(new Drawable[]{accentShape, base});
        background.setLayerInset(1, dpToPx(activity, 4), 0, 0, 0);
        outer.setBackground(background);
        outer.setElevation(dpToPx(activity, 10));

        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.TOP);
        // The 44dp right padding leaves room for the close button, which is 24dp wide with a 10dp
        // margin, so the text never runs under it.
        row.setPadding(dpToPx(activity, 20), dpToPx(activity, 14), dpToPx(activity, 44), dpToPx(activity, 14));
        outer.addView(row, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        View accent = new WarningIconView(activity);
        GradientDrawable accentBg = new GradientDrawable();
        accentBg.setShape(GradientDrawable.OVAL);
        accentBg.setColor(0xFFE8192C);
        accent.setBackground(accentBg);
        LinearLayout.LayoutParams accentParams = new LinearLayout.LayoutParams(
                dpToPx(activity, 32),
                dpToPx(activity, 32)
        );
        accentParams.rightMargin = dpToPx(activity, 12);
        row.addView(accent, accentParams);

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        row.addView(content, new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
        ));

        // The red pill badge is added only when the response supplied a non-empty errorType.
        if (!TextUtils.isEmpty(errorType)) {
            TextView errorBadge = new TextView(activity);
            errorBadge.setText(errorType);
            errorBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            errorBadge.setTextColor(0xFFE8192C);
            errorBadge.setTypeface(errorBadge.getTypeface(), Typeface.BOLD);
            int hp = dpToPx(activity, 8);
            int vp = dpToPx(activity, 2);
            errorBadge.setPadding(hp, vp, hp, vp);

            GradientDrawable errorBg = new GradientDrawable();
            errorBg.setShape(GradientDrawable.RECTANGLE);
            // The same red as the accent, at 0x1A alpha, about 10% opacity.
            errorBg.setColor(0x1AE8192C);
            // A radius far larger than the badge height gives fully rounded ends.
            errorBg.setCornerRadius(dpToPx(activity, 50));
            errorBadge.setBackground(errorBg);
            errorBadge.setSingleLine(true);
            errorBadge.setGravity(Gravity.CENTER);

            LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            badgeParams.bottomMargin = dpToPx(activity, 6);
            content.addView(errorBadge, badgeParams);
        }

        TextView titleText = new TextView(activity);
        titleText.setText(TextUtils.isEmpty(title) ? "" : title);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        titleText.setTextColor(0xFF1A1A1A);
        titleText.setTypeface(titleText.getTypeface(), Typeface.BOLD);
        content.addView(titleText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        TextView messageText = new TextView(activity);
        messageText.setText(TextUtils.isEmpty(message) ? "" : message);
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        messageText.setTextColor(0xFF666666);
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        messageParams.topMargin = dpToPx(activity, 2);
        content.addView(messageText, messageParams);

        TextView close = new TextView(activity);
        close.setText("×");
        close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        close.setTextColor(0xFF666666);
        close.setIncludeFontPadding(false);
        close.setGravity(Gravity.CENTER);
        GradientDrawable closeBg = new GradientDrawable();
        closeBg.setShape(GradientDrawable.OVAL);
        closeBg.setColor(0xFFF0F0F0);
        close.setBackground(closeBg);
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(
                dpToPx(activity, 24),
                dpToPx(activity, 24),
                Gravity.END | Gravity.TOP
        );
        closeParams.topMargin = dpToPx(activity, 10);
        closeParams.rightMargin = dpToPx(activity, 10);
        close.setClickable(true);
        close.setFocusable(true);
        // The accessibility label is localized: a language code starting with vi gets the
        // Vietnamese word, and every other language gets Close.
        String lang = Locale.getDefault().getLanguage();
        boolean isVi = lang != null && lang.startsWith("vi");
        close.setContentDescription(isVi ? "Đóng" : "Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCloseClicked();
            }
        });
        outer.addView(close, closeParams);

        return outer;
    }

    // Draws a white warning triangle with an exclamation mark on a 24-unit grid
    private static final class WarningIconView extends View {
        private final Paint strokePaint;
        private final Paint fillPaint;

        WarningIconView(Context context) {
            super(context);
            // Makes sure onDraw is called for this plain View.
            setWillNotDraw(false);
            strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint.setColor(0xFFFFFFFF);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            strokePaint.setStrokeJoin(Paint.Join.ROUND);
            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setColor(0xFFFFFFFF);
            fillPaint.setStyle(Paint.Style.FILL);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Assumes a square view and scales the 24-unit icon into its central half. For a 32dp
            // view at density 2 (64px), scale is 64*0.5/24 ≈ 1.33 and origin is 16, so the icon
            // spans 16 to 48px.
            float size = getWidth();
            float scale = size * 0.5f / 24f;
            float origin = size * 0.25f;
            // The stroke is 2 grid units, which is about 2.7px in that example.
            strokePaint.setStrokeWidth(2f * scale);

            Path triangle = new Path();
            float cx = origin + 12f * scale;
            float top = origin + 3f * scale;
            float left = origin + 2f * scale;
            float right = origin + 22f * scale;
            float bottom = origin + 20f * scale;
            triangle.moveTo(cx, top);
            triangle.lineTo(left, bottom);
            triangle.lineTo(right, bottom);
            triangle.close();
            canvas.drawPath(triangle, strokePaint);

            // Exclamation bar from unit 8 to unit 13, plus a filled dot at 16.5, both on the
            // triangle's vertical centre line.
            canvas.drawLine(cx, origin + 8f * scale, cx, origin + 13f * scale, strokePaint);
            canvas.drawCircle(cx, origin + 16.5f * scale, 1.2f * scale, fillPaint);
        }
    }

    /**
     * Leaves the view hierarchy untouched when no card exists, but always resets both references.
     */
    private void removeBannerView() {
        View banner = bannerViewRef.get();
        if (banner != null) {
            ViewParent parent = banner.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(banner);
            }
        }
        attachedActivityRef = new WeakReference<>(null);
        bannerViewRef = new WeakReference<>(null);
    }

    private void loadBanner() {
        // Dismissal or an in-flight request stops everything. Once a banner is known it is only
        // shown again, never fetched again.
        if (loading || dismissed) return;
        if (bannerId != null) {
            reattachBanner();
            return;
        }

        // A missing context, client id or API key returns before loading is set, so a later
        // refreshBanner can try again.
        Context context = getAppContext();
        if (context == null) return;

        final String clientId = SdkConfig.clientId;
        if (clientId == null || clientId.isEmpty()) return;

        final String apiKey = ApiConnection.getApiKey();
        if (apiKey == null || apiKey.isEmpty()) return;

        // Callbacks are registered before the request so resumed activities are tracked.
        // callbacksRegistered limits registration to once.
        registerLifecycleCallbacks(context);

        // loading is set before the base URL check and reset on that early return.
        loading = true;
        final String baseUrl = ApiConnection.getBaseUrl();
        if (baseUrl == null || baseUrl.isEmpty()) {
            loading = false;
            return;
        }
        final String url = baseUrl + "/api/v1/notification/" + clientId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Network work runs off the main thread. The result, null included, is always
                // posted back, so applyBannerResponse always clears loading.
                final JSONObject response = getJson(url, apiKey);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        applyBannerResponse(response);
                    }
                });
            }
        }, "vlsdk-service-banner").start();
    }

    /**
     * Returns null for any status outside 200 to 299 and for any exception, including malformed
     * JSON. Callers treat null as no banner.
     */
    private static JSONObject getJson(String url, String apiKey) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // The 15-second connect and read timeouts bound how long loading stays true.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("x-api-key", apiKey);
            connection.setRequestProperty("Accept", "application/json");

            int status = connection.getResponseCode();
            if (status < HttpURLConnection.HTTP_OK || status >= HttpURLConnection.HTTP_MULT_CHOICE) {
                return null;
            }

            StringBuilder body = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            // Lines are joined without separators, which does not change the parsed JSON.
            while ((line = reader.readLine()) != null) {
                body.append(line);
            }
            reader.close();
            return new JSONObject(body.toString());
        } catch (Throwable ignored) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Converts dp to pixels with the context's display metrics and truncates toward zero. For
     * example, 1dp at density 1.5 gives 1px.
     */
    private static int dpToPx(Context context, int dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                context.getResources().getDisplayMetrics()
        );
    }

    private void registerLifecycleCallbacks(Context context) {
        if (callbacksRegistered) return;
        Context appCtx = context.getApplicationContext();
        // Only an Application context can register the callbacks. Otherwise the flag stays false
        // and the next load tries again.
        if (appCtx instanceof Application) {
            ((Application) appCtx).registerActivityLifecycleCallbacks(lifecycleCallbacks);
            callbacksRegistered = true;
        }
    }

    /**
     * Public entry point. Posting defers loadBanner to the main thread, so any thread may call
     * this.
     */
    public static void refreshBanner() {
        ServiceBannerManager.getInstance().handler.post(new Runnable() {
            @Override
            public void run() {
                ServiceBannerManager.getInstance().loadBanner();
            }
        });
    }

    /**
     * Seen state is stored per banner id, so a new id from the server still shows after earlier
     * notices were closed.
     */
    private static boolean hasSeenBanner(Context context, String id) {
        return getPreferences(context).getBoolean("vlsdk_seen_banner_" + id, false);
    }

    private static void markBannerSeen(Context context, String id) {
        getPreferences(context).edit().putBoolean("vlsdk_seen_banner_" + id, true).apply();
    }

    private void onCloseClicked() {
        // dismissed is set before removal so a later resume cannot put the card back.
        dismissed = true;
        Context context = getAppContext();
        if (context != null && bannerId != null) {
            markBannerSeen(context, bannerId);
        }
        removeBannerView();
    }

    private void applyBannerResponse(JSONObject json) {
        loading = false;
        // loading is cleared first so a rejected response still allows another refresh. Only
        // statusCode exactly 0 is accepted; a missing code reads as -1 and is rejected.
        if (json == null || json.optInt("statusCode", -1) != 0) return;
        JSONObject data = json.optJSONObject("data");
        if (data == null) return;

        String id = data.optString("_id", "");
        String nextTitle = data.optString("title", "");
        String nextMessage = data.optString("message", "");
        String nextErrorType = data.optString("errorType", "");
        // id, title and message are required; errorType may be empty and only controls the badge.
        if (id.isEmpty() || nextTitle.isEmpty() || nextMessage.isEmpty()) return;

        Context context = getAppContext();
        // Without a context the seen check is skipped and the banner is shown.
        if (context != null && hasSeenBanner(context, id)) return;

        bannerId = id;
        errorType = nextErrorType;
        title = nextTitle;
        message = nextMessage;
        // Fields are assigned before reattachBanner because buildBannerView reads them.
        reattachBanner();
    }

    /**
     * All seen flags share one private preferences file.
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("vlsdk_service_banner", Context.MODE_PRIVATE);
    }
}
