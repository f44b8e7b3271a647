/*
 * A round button view that can be dragged. It draws an icon cropped to a circle and turns raw
 * touch input into press, click, drag, drag-end and snap calls on a delegate, using screen
 * coordinates for the button's center. The view never moves itself: the delegate must place it at
 * each reported center. Once a drag ends, a short animation reports positions sliding to the
 * nearer side edge. Touching, dragging and the HUD flag all hold the button at full opacity.
 * Otherwise a timer dims it after four idle seconds. An icon URL is fetched on a background thread
 * and applied on the main thread only if it is still the current URL.
 */
package sdk.vlplay.vn.fab;

import account.ui.UiUtils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class FloatingButton extends View {
    /**
     * Drawn cover-fit inside the circle. When null, only the background disc is drawn.
     */
    private Bitmap iconBitmap;
    /**
     * The last requested URL, with null stored as empty. A background download is applied only
     * while it still equals this.
     */
    private String iconUrl;
    /**
     * While true, the button stays fully opaque and the fade never runs.
     */
    private boolean hudActive;
    private final int size;
    private boolean touching;
    private boolean dragging;
    private float downRawX;
    private float downRawY;
    /**
     * The button's center on screen at press time. Drag positions are this plus the finger's
     * movement, so the finger keeps its offset from the center.
     */
    private float originX;
    private float originY;
    /**
     * Set by longPressRunnable after a 400 ms hold without dragging. It lets any later move start
     * a drag and stops the click on release.
     */
    private boolean longPressed;
    /**
     * Runs the long-press and fade timers on the main looper. Both timers are removed on detach.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int touchSlop;
    private final int margin;
    private final Paint backgroundPaint;
    private final Paint bitmapPaint;
    private final Paint clearPaint;

    public interface Delegate {
        void onClick(FloatingButton button);
        void onPressed(FloatingButton button);
        void onDrag(FloatingButton button, float x, float y);
        void onDragEnd(FloatingButton button, float x, float y);
        void onSnapped(FloatingButton button, float x, float y);
    }

    private Delegate delegate;

    public FloatingButton(Context context) {
        super(context);
        size = UiUtils.dpToPx(context, 56.0F);
        touchSlop = UiUtils.dpToPx(context, 8.0F);
        margin = UiUtils.dpToPx(context, 16.0F);
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(0xFFE8192C);
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clearPaint.setColor(Color.TRANSPARENT);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        setAlpha(1.0F);
        setElevation(UiUtils.dpToPx(context, 6.0F));
        // The fade timer starts at construction, so a button that is never touched dims after 4
        // seconds.
        handler.postDelayed(fadeRunnable, 4000);
        // Load the bundled default icon, if the app provides one
        try {
            // Looks up the drawable by name at run time. An id of 0 means it is absent, and any
            // failure leaves the icon null.
            int resId = context.getResources().getIdentifier(
                    "vlplay_fab_icon",
                    "drawable",
                    context.getPackageName());
            if (resId != 0) {
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
                if (bitmap != null) {
                    iconBitmap = bitmap;
                }
            }
        } catch (Throwable ignored) {}
    }

    public int getSize() {
        return size;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacks(longPressRunnable);
        handler.removeCallbacks(fadeRunnable);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = size / 2.0f;
        canvas.drawCircle(radius, radius, radius, backgroundPaint);
        if (iconBitmap == null) {
            return;
        }
        // Cover scaling takes the larger ratio, so the bitmap fills the square and the overflow is
        // cropped. Example: size 168 with a 200x100 bitmap gives scale max(0.84, 1.68) = 1.68, so
        // 336x168 with offsetX -84 and offsetY 0.
        float scale = Math.max((float) size / iconBitmap.getWidth(), (float) size / iconBitmap.getHeight());
        float scaledWidth = iconBitmap.getWidth() * scale;
        float scaledHeight = iconBitmap.getHeight() * scale;
        float offsetX = (size - scaledWidth) / 2.0f;
        float offsetY = (size - scaledHeight) / 2.0f;
        // The clip to the square and then the circle keeps the scaled bitmap inside the disc.
        // restoreToCount removes both clips.
        int saved = canvas.save();
        canvas.clipRect(0, 0, size, size);
        android.graphics.Path cutout = new android.graphics.Path();
        cutout.addCircle(radius, radius, radius, android.graphics.Path.Direction.CW);
        canvas.clipPath(cutout);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(offsetX, offsetY);
        canvas.drawBitmap(iconBitmap, matrix, bitmapPaint);
        canvas.restoreToCount(saved);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's constraints and is always a square of size pixels.
        setMeasuredDimension(size, size);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Raw screen coordinates are used because the view itself moves while dragging, and
        // view-relative coordinates would shift with it.
        float x = event.getRawX();
        float y = event.getRawY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                touching = true;
                downRawX = x;
                downRawY = y;
                int[] location = new int[2];
                getLocationOnScreen(location);
                originX = location[0] + size / 2.0f;
                originY = location[1] + size / 2.0f;
                dragging = false;
                longPressed = false;
                // After 400 ms, the callback marks a long press only if the finger is still down
                // and no drag has started.
                handler.postDelayed(longPressRunnable, 400);
                updateOpacity(true);
                if (delegate != null) {
                    delegate.onPressed(this);
                }
                // Returning true on the down event claims the gesture, so the move and up events
                // reach this view.
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                float dx = x - downRawX;
                float dy = y - downRawY;
                float distance = (float) Math.sqrt(dx * dx + dy * dy);
                // A drag starts once the finger moves past touchSlop, or on any move after a long
                // press. Removing the timer stops a late long-press scale-up during a drag.
                if (!dragging && (distance > touchSlop || longPressed)) {
                    dragging = true;
                    handler.removeCallbacks(longPressRunnable);
                }
                if (dragging) {
                    // Example: origin (500, 800) with dx 30 and dy -10 gives (530, 790). With
                    // width 1080, size 168 and margin 48, the clamp keeps x within [132, 948].
                    float newX = originX + dx;
                    float newY = originY + dy;
                    float half = size / 2.0f;
                    int[] screen = getScreenSize();
                    float clampedX = clamp(newX, half + margin, screen[0] - half - margin);
                    float clampedY = clamp(newY, half + margin, screen[1] - half - margin);
                    if (delegate != null) {
                        delegate.onDrag(this, clampedX, clampedY);
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_UP: {
                handler.removeCallbacks(longPressRunnable);
                // The flags are copied before they are cleared. The branch below needs the old
                // values, while updateOpacity needs the cleared ones to restart the fade.
                boolean wasDragging = dragging;
                boolean wasLongPress = longPressed;
                touching = false;
                dragging = false;
                longPressed = false;
                int[] location = new int[2];
                // The end point comes from where the delegate actually placed the view, not from
                // the finger.
                getLocationOnScreen(location);
                float centerX = location[0] + size / 2.0f;
                float centerY = location[1] + size / 2.0f;
                // Undoes the 1.1 long-press enlargement.
                animate().scaleX(1.0f).scaleY(1.0f).setDuration(120).start();
                // There are three outcomes. A drag reports its end and snaps. A short press is a
                // click. A long press without a drag reports only a drag end, at the current
                // center, with no click and no snap.
                if (wasDragging) {
                    if (delegate != null) {
                        delegate.onDragEnd(this, centerX, centerY);
                    }
                    animateToEdge(centerX, centerY);
                } else if (!wasLongPress) {
                    if (delegate != null) {
                        delegate.onClick(this);
                    }
                } else if (delegate != null) {
                    delegate.onDragEnd(this, centerX, centerY);
                }
                // touching and dragging are now false, so unless the HUD is active this restarts
                // the 4-second fade timer.
                updateOpacity(true);
                return true;
            }
            // A cancelled gesture gives no click and no snap, and the button stays where it was
            // last dragged. The drag end is reported at the press point, so it only ends the press.
            case MotionEvent.ACTION_CANCEL: {
                handler.removeCallbacks(longPressRunnable);
                if (delegate != null) {
                    delegate.onDragEnd(this, originX, originY);
                }
                touching = false;
                dragging = false;
                longPressed = false;
                animate().scaleX(1.0f).scaleY(1.0f).setDuration(120).start();
                updateOpacity(true);
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    private static float clamp(float value, float min, float max) {
        // The max is applied last, so if the screen is smaller than the button plus margins (min >
        // max), the result is min.
        return Math.max(min, Math.min(max, value));
    }

    private int[] getScreenSize() {
        int width = 0;
        int height = 0;
        try {
            // getRealSize gives the full display size. If anything throws, the resource display
            // metrics are used instead.
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Point point = new Point();
            wm.getDefaultDisplay().getRealSize(point);
            width = point.x;
            height = point.y;
        } catch (Throwable ignored) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        }
        return new int[] {width, height};
    }

    private void animateToEdge(float centerX, float centerY) {
        int[] screen = getScreenSize();
        float half = size / 2.0f;
        // Snaps to the nearer horizontal edge and keeps y. Example: with width 1080, a center x of
        // 400 is below 540, so the target is half + margin on the left.
        float targetX = (centerX < screen[0] / 2.0f) ?
                (half + margin) :
                (screen[0] - half - margin);
        float startX = centerX;
        // Progress runs from 0 to 1 over 250 ms and slows near the end. x is interpolated linearly
        // between startX and targetX, and each frame is reported through onDrag.
        ValueAnimator animator = ValueAnimator.ofFloat(0.0F, 1.0F).setDuration(250);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = (Float) animation.getAnimatedValue();
                float value = startX + (targetX - startX) * t;
                if (delegate != null) {
                    delegate.onDrag(FloatingButton.this, value, centerY);
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (delegate != null) {
                    // Reports the final snapped position. The opacity update that follows restarts
                    // the fade timer.
                    delegate.onSnapped(FloatingButton.this, targetX, centerY);
                }
                updateOpacity(true);
            }
        });
        animator.start();
    }

    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            // The guard skips the enlargement if the finger lifted or a drag began before the
            // timer fired.
            if (touching && !dragging) {
                longPressed = true;
                animate().scaleX(1.1f).scaleY(1.1f).setDuration(120).start();
            }
        }
    };

    private final Runnable fadeRunnable = new Runnable() {
        @Override
        public void run() {
            // The state is checked again when the timer fires, so a press that starts during the
            // wait prevents the fade.
            if (!touching && !dragging && !hudActive) {
                animate().alpha(0.5f).setDuration(300).start();
            }
        }
    };

    private void updateOpacity(boolean animated) {
        // When the button is active, any pending fade is cancelled and full opacity is restored,
        // unless alpha is already about 1. When it is idle, alpha is left alone and the fade is
        // pushed to 4 seconds from now.
        if (touching || dragging || hudActive) {
            handler.removeCallbacks(fadeRunnable);
            if (Math.abs(getAlpha() - 1.0f) < 0.001f) {
                return;
            }
            if (animated) {
                animate().alpha(1.0f).setDuration(300).start();
            } else {
                setAlpha(1.0f);
            }
        } else {
            handler.removeCallbacks(fadeRunnable);
            handler.postDelayed(fadeRunnable, 4000);
        }
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public void setHUDActive(boolean active) {
        // Returning early on an unchanged value avoids restarting the fade timer on repeated
        // calls.
        if (hudActive == active) {
            return;
        }
        hudActive = active;
        updateOpacity(true);
    }

    public void setIconBitmap(Bitmap bitmap) {
        // Sets the icon directly without changing iconUrl, so a download still pending for the
        // current URL can replace it later.
        iconBitmap = bitmap;
        invalidate();
    }

    public void setIconUrlString(String url) {
        String normalized = url != null ? url : "";
        // Asking for the same URL again does nothing, so the download is not repeated.
        if (normalized.equals(iconUrl)) {
            return;
        }
        iconUrl = normalized;
        final int targetSize = size;
        final String loadedUrl = normalized;
        // An empty URL is recorded but keeps the current icon. Because any pending download no
        // longer matches iconUrl, its result is dropped.
        if (normalized.isEmpty()) {
            return;
        }
        // The background thread holds only a weak reference, so it does not keep a removed view
        // alive.
        final WeakReference<FloatingButton> buttonRef = new WeakReference<>(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap decoded = null;
                HttpURLConnection conn = null;
                try {
                    URL u = new URL(loadedUrl);
                    conn = (HttpURLConnection) u.openConnection();
                    // Any failure, such as a timeout, a bad URL or an undecodable body, leaves
                    // decoded null and silently changes nothing.
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(8000);
                    try (InputStream is = conn.getInputStream()) {
                        // Caps the body at 8 MiB. A longer body gives null, and the icon stays as
                        // it was.
                        byte[] data = readStreamLimited(is, (int) (8L * 1024 * 1024));
                        if (data != null) {
                            // Decodes at a reduced sample size near the button's size to limit
                            // memory.
                            decoded = decodeSampledBitmap(data, targetSize, targetSize);
                        }
                    }
                } catch (Throwable ignored) {
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                if (decoded == null) {
                    return;
                }
                final Bitmap result = decoded;
                // The result is applied on the main thread, because iconBitmap and invalidate
                // belong to the UI thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        FloatingButton current = buttonRef.get();
                        if (current == null) {
                            return;
                        }
                        // Ignore results for a URL that has since been replaced
                        if (!loadedUrl.equals(current.iconUrl)) {
                            return;
                        }
                        current.iconBitmap = result;
                        current.invalidate();
                    }
                });
            }
        }).start();
    }

    static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        // Any non-positive dimension or request means no subsampling.
        if (width <= 0 || height <= 0 || reqWidth <= 0 || reqHeight <= 0) {
            return 1;
        }
        int size = 1;
        int halfWidth = width / 2;
        int halfHeight = height / 2;
        // Doubles while both half-dimensions divided by the factor still meet the request, so the
        // decoded image stays at least the requested size. Example: 1000x800 with a request of 168
        // gives 500/400, then 250/200 (still large enough), then 125 < 168, so the result is 4.
        while ((halfWidth / size) >= reqWidth && (halfHeight / size) >= reqHeight) {
            size *= 2;
        }
        return size;
    }

    // Returns null once more than limit bytes have been read.
    static byte[] readStreamLimited(InputStream is, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(64 * 1024);
        byte[] buffer = new byte[16 * 1024];
        int total = 0;
        while (true) {
            int read = is.read(buffer);
            if (read == -1) {
                break;
            }
            total += read;
            // The total is checked before writing, so at most limit bytes are ever buffered.
            // Exactly limit bytes is accepted, and an empty stream gives an empty array.
            if (total > limit) {
                return null;
            }
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static Bitmap decodeSampledBitmap(byte[] data, int reqWidth, int reqHeight) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // The first pass reads only the dimensions. Non-positive results mean the data is not a
        // decodable image.
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = calculateInSampleSize(bounds.outWidth, bounds.outHeight, reqWidth, reqHeight);
        // The second decode can still return null, and the caller treats that the same as a failed
        // download.
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
