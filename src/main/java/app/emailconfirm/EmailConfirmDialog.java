/*
 * Shows a code-built dialog that asks for an eight-digit code sent to an email address and reports
 * whether verification succeeded. show creates a fresh instance whose buildDialog lays out the
 * views, creates a VLPlayConnection with a callback, shows the dialog and immediately requests a
 * code. On confirm success the callback dismisses the dialog and runs onConfirmed; on any failure
 * it restores the confirm button and shows an error. A 60-second main-thread countdown gates
 * resending, and the dismiss listener stops it and runs onCancel unless confirmed was set.
 */
package app.emailconfirm;

import app.network.VLPlayConnection;

import action.ActionType;

import api.ApiCallback;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

import appres.DrawableRes;
import appres.StyleIds;

/**
 * Every field is filled by buildDialog and then read by the API callback, the click listeners and
 * the countdown task, so one instance serves one dialog.
 */
public class EmailConfirmDialog {
    private static final int RESEND_DELAY_SECONDS = 60;

    private Dialog dialog;
    private EditText codeInput;
    private Button confirmButton;
    private Button resendButton;
    private TextView errorText;
    private VLPlayConnection apiClient;
    private Handler handler;
    private Runnable countdownTask;
    /**
     * Seconds left before resend is allowed; a resend click only requests a new code while this is
     * zero or less.
     */
    private int countdown;
    /**
     * Set only when a confirm request succeeds; the dismiss listener reads it to decide whether
     * onCancel runs.
     */
    private boolean confirmed = false;

    /**
     * Rounds dp times screen density; for example, 22 dp at density 2.75 gives 60.5, which rounds
     * to 61 px.
     */
    private static int dpToPx(Context ctx, int dp) {
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }

    /** An phan truoc @ cua email, chi giu ky tu dau. */
    private static String maskEmail(String email) {
        if (email == null) return "";
        int at = email.indexOf('@');
        // at is -1 when there is no '@', 0 when '@' comes first and 1 when one character precedes
        // it; all three return the input unmasked. With four characters before '@', only the first
        // is kept, followed by *** and the part from '@' onward.
        if (at <= 1) return email;
        return email.charAt(0) + "***" + email.substring(at);
    }

    // ====================================================================
    // API entry point
    // ====================================================================

    /**
     * Hien dialog xac minh email.
     *
     *  - onConfirmed : goi khi email da duoc xac minh - tuy chon
     *  - onCancel    : goi khi dialog dong ma chua xac minh, hoac khi activity khong dung duoc - tuy chon
     */
    public static void show(
            Activity activity,
            String email,
            Runnable onConfirmed,
            Runnable onCancel) {
        // A null or finishing activity builds no dialog; onCancel, if given, runs synchronously in
        // its place.
        if (activity == null || activity.isFinishing()) {
            if (onCancel != null) onCancel.run();
            return;
        }
        new EmailConfirmDialog().buildDialog(activity, email, onConfirmed, onCancel);
    }

    // ====================================================================
    // Dialog builder
    // ====================================================================

    private void buildDialog(
            Activity activity,
            String email,
            Runnable onConfirmed,
            Runnable onCancel) {

        // One callback serves both actions: failures from requesting a code and from confirming
        // one both land in onError and are told apart only by actionType.
        ApiCallback apiCallback = new ApiCallback() {
            @Override
            public void onError(ActionType actionType, int code, String msg, String tag) {
                if (confirmButton != null) {
                    confirmButton.setEnabled(true);
                    confirmButton.setText("Xác nhận");
                }
                // A null or empty server message falls back to a default chosen by action type:
                // the wrong-code text for confirm, and the send-failed text for anything else.
                showError(msg == null || msg.isEmpty()
                        ? (actionType == ActionType.TYPE_ACTION_CONFIRM_EMAIL
                            ? "Mã OTP không đúng. Vui lòng thử lại."
                            : "Không gửi được mã. Vui lòng nhấn Gửi lại mã")
                        : msg);
            }

            @Override
            public void onSuccess(ActionType actionType, String data) {
                // A successful code request needs no handling here, because requestCode already
                // started the countdown when it sent the request.
                if (actionType == ActionType.TYPE_ACTION_CONFIRM_EMAIL) {
                    // confirmed is set before dismiss so that the dismiss listener skips onCancel.
                    confirmed = true;
                    cancelCountdown();
                    if (dialog != null) dialog.dismiss();
                    if (onConfirmed != null) onConfirmed.run();
                }
            }
        };
        apiClient = new VLPlayConnection(activity, apiCallback);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dpToPx(activity, 22);
        root.setPadding(pad, pad, pad, pad);
        root.setBackground(activity.getResources().getDrawable(DrawableRes.bg_dialog_card));

        ImageView closeButton = new ImageView(activity);
        closeButton.setImageResource(DrawableRes.ic_close);
        closeButton.setBackground(activity.getResources().getDrawable(DrawableRes.bg_dialog_close_action));
        closeButton.setPadding(dpToPx(activity, 8), dpToPx(activity, 8), dpToPx(activity, 8), dpToPx(activity, 8));
        LinearLayout.LayoutParams closeLp = new LinearLayout.LayoutParams(
                dpToPx(activity, 32), dpToPx(activity, 32));
        closeLp.gravity = Gravity.END;
        // Closing goes through dismiss, so the dismiss listener handles countdown cleanup and
        // onCancel.
        closeButton.setOnClickListener(v -> {
            if (dialog != null) dialog.dismiss();
        });
        root.addView(closeButton, closeLp);

        TextView title = new TextView(activity);
        title.setText("Xác minh email");
        title.setTextColor(0xFF1A1B2E);
        title.setTextSize(20f);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        TextView subtitle = new TextView(activity);
        subtitle.setText("Nhập mã đã gửi tới " + maskEmail(email) + ".");
        subtitle.setTextColor(0xFF6B7380);
        subtitle.setTextSize(14f);
        subtitle.setGravity(Gravity.CENTER);
        subtitle.setPadding(0, dpToPx(activity, 6), 0, dpToPx(activity, 16));
        root.addView(subtitle);

        codeInput = new EditText(activity);
        codeInput.setHint("Nhập mã 8 số");
        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeInput.setSingleLine(true);
        // Numeric input plus this eight-character limit matches the exact length that confirmCode
        // requires.
        codeInput.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(8) });
        GradientDrawable codeInputBg = new GradientDrawable();
        codeInputBg.setShape(GradientDrawable.RECTANGLE);
        codeInputBg.setColor(0xFFFFFFFF);
        codeInputBg.setCornerRadius(dpToPx(activity, 12));
        codeInputBg.setStroke(dpToPx(activity, 2), 0xFFE8192C);
        codeInput.setBackground(codeInputBg);
        codeInput.setPadding(dpToPx(activity, 16), 0, dpToPx(activity, 16), 0);
        LinearLayout.LayoutParams codeLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(activity, 54));
        root.addView(codeInput, codeLp);

        confirmButton = new Button(activity);
        confirmButton.setAllCaps(false);
        confirmButton.setSingleLine(true);
        confirmButton.setText("Xác nhận");
        confirmButton.setTextColor(0xFFFFFFFF);
        confirmButton.setTextSize(16f);
        confirmButton.setTypeface(null, android.graphics.Typeface.BOLD);
        confirmButton.setBackground(activity.getResources().getDrawable(DrawableRes.bg_dialog_primary_button));
        confirmButton.setStateListAnimator(null);
        LinearLayout.LayoutParams confirmLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(activity, 52));
        confirmLp.topMargin = dpToPx(activity, 18);
        root.addView(confirmButton, confirmLp);
        confirmButton.setOnClickListener(v -> confirmCode(email));

        resendButton = new Button(activity);
        resendButton.setAllCaps(false);
        resendButton.setSingleLine(true);
        resendButton.setTextColor(0xFF6B7380);
        resendButton.setTextSize(14f);
        GradientDrawable resendBg = new GradientDrawable();
        resendBg.setShape(GradientDrawable.RECTANGLE);
        resendBg.setColor(0xFFF0F0F0);
        resendBg.setCornerRadius(dpToPx(activity, 12));
        resendButton.setBackground(resendBg);
        resendButton.setStateListAnimator(null);
        resendButton.setPadding(dpToPx(activity, 16), 0, dpToPx(activity, 16), 0);
        LinearLayout.LayoutParams resendLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(activity, 40));
        resendLp.topMargin = dpToPx(activity, 10);
        root.addView(resendButton, resendLp);
        resendButton.setOnClickListener(v -> {
            // A second guard beside the disabled state set by startCountdown: clicks during the
            // countdown are ignored.
            if (countdown <= 0) {
                requestCode(email);
            }
        });

        errorText = new TextView(activity);
        errorText.setTextSize(13f);
        errorText.setGravity(Gravity.CENTER);
        errorText.setPadding(0, dpToPx(activity, 10), 0, 0);
        root.addView(errorText);

        // Caps the content height at 90% of the screen height through an AT_MOST spec, so tall
        // content scrolls; a 2400 px screen gives a 2160 px cap.
        ScrollView scrollView = new ScrollView(activity) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int maxHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.90f);
                int cappedHeightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
                super.onMeasure(widthMeasureSpec, cappedHeightMeasureSpec);
            }
        };
        scrollView.setVerticalScrollBarEnabled(false);

        scrollView.addView(root);

        // 88% of the screen width; a 1080 px screen gives 950 px after truncating 950.4.
        int dialogWidth = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.88);
        dialog = new Dialog(activity, StyleIds.BalloonDialogStyle);
        dialog.setContentView(scrollView, new ViewGroup.LayoutParams(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Runs on every dismissal, including the close icon and confirm success, and stops pending
        // countdown ticks before deciding on onCancel.
        dialog.setOnDismissListener(d -> {
            cancelCountdown();
            if (!confirmed && onCancel != null) onCancel.run();
        });
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setGravity(Gravity.CENTER);
            dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        codeInput.requestFocus();

        // A code is requested as soon as the dialog opens, which also starts the first resend
        // countdown.
        requestCode(email);
    }

    /**
     * The countdown starts right after sendRequest returns, before the server answers, so a failed
     * send reported through onError still locks resend for 60 seconds. Only an exception thrown
     * synchronously skips the countdown and shows a generic error.
     */
    private void requestCode(String email) {
        try {
            JSONObject req = new JSONObject();
            req.put("email", email);
            apiClient.sendRequest(ActionType.TYPE_ACTION_REQUEST_EMAIL, req, "/api/v1/request-confirm-email", "POST");
            startCountdown();
        } catch (Exception e) {
            showError("Không gửi được mã. Vui lòng thử lại");
        }
    }

    /**
     * Clears any earlier error, then rejects anything that is not exactly eight characters after
     * trimming, before touching the network.
     */
    private void confirmCode(String email) {
        showError("");
        String code = codeInput.getText().toString().trim();
        if (code.length() != 8) {
            showError("Mã xác thực phải gồm 8 chữ số");
            return;
        }
        try {
            JSONObject req = new JSONObject();
            req.put("email", email);
            // The code goes out as a JSON number; eight digits stay below Integer.MAX_VALUE, so
            // parseInt cannot overflow here.
            req.put("code", Integer.parseInt(code));
            // The button stays disabled while the request is pending; onError re-enables it, while
            // success dismisses the dialog instead.
            confirmButton.setEnabled(false);
            confirmButton.setText("Đang xác nhận...");
            apiClient.sendRequest(ActionType.TYPE_ACTION_CONFIRM_EMAIL, req, "/api/v1/confirm-email", "POST");
        } catch (Exception e) {
            confirmButton.setEnabled(true);
            confirmButton.setText("Xác nhận");
            showError("Có lỗi xảy ra. Vui lòng thử lại");
        }
    }

    private void startCountdown() {
        // Removing any earlier task first keeps a resend from leaving two tasks ticking the same
        // counter.
        cancelCountdown();
        countdown = RESEND_DELAY_SECONDS;
        handler = new Handler(Looper.getMainLooper());
        if (resendButton != null) {
            resendButton.setEnabled(false);
        }
        // Trace: the label shows 60s at once, and each tick one second apart lowers the count.
        // After 59 ticks it reads 1s; the 60th tick reaches 0, re-enables the button, resets its
        // text and stops reposting.
        countdownTask = new Runnable() {
            @Override
            public void run() {
                countdown -= 1;
                if (countdown <= 0) {
                    if (resendButton != null) {
                        resendButton.setEnabled(true);
                        resendButton.setText("Gửi lại mã");
                    }
                    return;
                }
                if (resendButton != null) {
                    resendButton.setText("Gửi lại sau " + countdown + "s");
                }
                handler.postDelayed(this, 1000);
            }
        };
        if (resendButton != null) {
            resendButton.setText("Gửi lại sau " + countdown + "s");
        }
        handler.postDelayed(countdownTask, 1000);
    }

    /**
     * Only removes the pending tick; countdown keeps its value and the resend button's state is
     * left as it was.
     */
    private void cancelCountdown() {
        if (handler != null && countdownTask != null) {
            handler.removeCallbacks(countdownTask);
        }
    }

    /**
     * Always paints the text red; an empty string, which confirmCode passes first, clears the
     * message, and null is treated the same way.
     */
    private void showError(String msg) {
        if (errorText != null) {
            errorText.setTextColor(0xFFE8192C);
            errorText.setText(msg == null ? "" : msg);
        }
    }
}
