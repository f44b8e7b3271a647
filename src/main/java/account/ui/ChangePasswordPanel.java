/*
 * Builds a password-change form in code and drives the two SDK calls behind it: requesting a
 * one-time code and submitting the change. onAttached stores the host dialog and builds every
 * view, so the buttons and fields exist only after it runs. SDK callbacks are posted to a
 * main-looper Handler before they touch any view. The send-code button and the countdown share the
 * countdown and countdownTask fields, and detaching the panel cancels any pending tick. After a
 * successful change the fields are cleared and the FAB is dismissed. The user is then signed out,
 * either after a non-cancelable confirmation dialog or at once when no usable Activity remains.
 */
package account.ui;

import res.StringRes;

import app.sdk.SdkUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import sdk.vlplay.vn.common.UserModel;
import sdk.vlplay.vn.fab.HelpCenterDialog;
import sdk.vlplay.vn.fab.VLPlayFAB;
import sdk.vlplay.vn.tracking.VLPlaySDKManager;

/**
 * Change-password panel shown inside the FAB {@link sdk.vlplay.vn.fab.HelpCenterDialog}.
 *
 * Flow:
 *  1. User taps the send-code button -> the SDK requests a change-password OTP.
 *  2. User fills current/new/confirm password + the OTP, taps the change button.
 *  3. On success the panel shows a confirmation dialog, then signs the user out.
 */
public final class ChangePasswordPanel extends FrameLayout implements Panel {

    /**
     * Grey used by setInfo for status text, while setError switches the same message view back to
     * red.
     */
    private static final int TEXT_SECONDARY  = 0xFF999999;
    private static final int ERROR_RED       = 0xFFE8192C;

    /**
     * Bound to the main looper, so runnables posted from SDK callbacks and countdown ticks run on
     * the UI thread, whichever thread the SDK calls back on.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set only in onAttached; until then it is null, and both button actions return early without
     * doing anything.
     */
    private HelpCenterDialog host;

    private EditText currentPasswordField;
    private EditText newPasswordField;
    private EditText confirmPasswordField;
    private EditText otpField;
    private Button requestOtpButton;
    private Button changeButton;
    private TextView messageView;

    /**
     * Seconds left before the send-code button is enabled again; only startCountdown sets it, and
     * each tick decrements it.
     */
    private long countdown;
    /**
     * Pending tick of the running countdown, or null when none runs; onDetachedFromWindow uses it
     * to cancel the next scheduled tick.
     */
    private Runnable countdownTask;

    public ChangePasswordPanel(Context context) {
        super(context);
        setBackgroundColor(0xFFFFFFFF);
    }

    // -------- Panel ----------------------------------------------------

    @Override public View getView() {
        // The panel is itself the view the host dialog shows.
        return this;
    }

    @Override public void onAttached(HelpCenterDialog dialog) {
        this.host = dialog;
        // The whole view tree is built here rather than in the constructor, so every field below
        // stays null until the panel is attached.
        buildLayout();
    }

    @Override public void refresh() {
        // no-op
    }

    // -------- layout ---------------------------------------------------

    private void buildLayout() {
        ScrollView scroll = new ScrollView(getContext());
        // Fill-viewport lets the form stretch to the scroll view's height when it is shorter than
        // the screen, and scroll when the keyboard or a small screen leaves too little room.
        scroll.setFillViewport(true);
        addView(scroll, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = UiUtils.dpToPx(getContext(), 20);
        int padV = UiUtils.dpToPx(getContext(), 16);
        root.setPadding(pad, padV, pad, padV);
        scroll.addView(root, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Fixed height in pixels shared by the three password rows, so the fields line up with the
        // 44dp code row.
        final int fieldH = UiUtils.dpToPx(getContext(), 44);

        // Current password
        UiFactory.InputHolder curHolder = UiFactory.createInput(getContext(), getContext().getString(StringRes.current_password_hint), true);
        currentPasswordField = curHolder.input;
        // The first row gets no top margin; the rows after it are spaced 12dp apart.
        addRowWithHeight(root, curHolder.container, 0, fieldH);

        // New password
        UiFactory.InputHolder newHolder = UiFactory.createInput(getContext(), getContext().getString(StringRes.new_password_hint), true);
        newPasswordField = newHolder.input;
        addRowWithHeight(root, newHolder.container, UiUtils.dpToPx(getContext(), 12), fieldH);

        // Confirm new password
        UiFactory.InputHolder confirmHolder = UiFactory.createInput(getContext(), getContext().getString(StringRes.confirm_password_hint), true);
        confirmPasswordField = confirmHolder.input;
        addRowWithHeight(root, confirmHolder.container, UiUtils.dpToPx(getContext(), 12), fieldH);

        // OTP + Send button (inline)
        LinearLayout otpRow = new LinearLayout(getContext());
        otpRow.setOrientation(LinearLayout.HORIZONTAL);
        otpRow.setGravity(Gravity.CENTER_VERTICAL);

        UiFactory.InputHolder otpHolder = UiFactory.createInput(getContext(), getContext().getString(StringRes.otp_hint), false);
        otpField = otpHolder.input;
        // A numeric keyboard is requested here, but changePassword still validates the text with
        // Integer.parseInt.
        otpField.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Zero width with weight 1 makes the code field take all width left after the wrap-content
        // send button and its 12dp gap.
        LinearLayout.LayoutParams oLp = new LinearLayout.LayoutParams(
                0, UiUtils.dpToPx(getContext(), 44), 1f);
        otpRow.addView(otpHolder.container, oLp);

        requestOtpButton = UiFactory.createSecondaryButton(getContext(), getContext().getString(StringRes.send_code));
        LinearLayout.LayoutParams sLp = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, UiUtils.dpToPx(getContext(), 44));
        sLp.leftMargin = UiUtils.dpToPx(getContext(), 12);
        otpRow.addView(requestOtpButton, sLp);
        requestOtpButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                requestOtp();
            }
        });
        addRow(root, otpRow, UiUtils.dpToPx(getContext(), 12));

        // Inline message (errors / status)
        messageView = new TextView(getContext());
        messageView.setTextColor(ERROR_RED);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        // Hidden until setError or setInfo gives it text.
        messageView.setVisibility(View.GONE);
        addRow(root, messageView, UiUtils.dpToPx(getContext(), 8));

        // Change button
        changeButton = UiFactory.createPrimaryButton(getContext(), getContext().getString(StringRes.change_password));
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                changePassword();
            }
        });
        addRow(root, changeButton, UiUtils.dpToPx(getContext(), 16));
    }

    private void addRow(LinearLayout parent, View child, int topMargin) {
        // Same as addRowWithHeight but lets the child size its own height.
        addRowWithHeight(parent, child, topMargin, LayoutParams.WRAP_CONTENT);
    }

    private void addRowWithHeight(LinearLayout parent, View child, int topMargin, int height) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, height);
        lp.topMargin = topMargin;
        parent.addView(child, lp);
    }

    // -------- request OTP ---------------------------------------------

    private void requestOtp() {
        final Activity activity = host != null ? host.getHostActivity() : null;
        // No host or no host Activity means the SDK cannot be called, so the tap is ignored
        // without a message.
        if (activity == null) return;

        // The email is only checked for presence here; it is not passed to the SDK request below.
        String email = getSignedInEmail();
        if (email == null) {
            setError(getContext().getString(StringRes.email_missing_error));
            return;
        }

        setError(null);
        // Disabled until a callback arrives, so repeated taps cannot send overlapping requests;
        // only a non-1017 failure or the end of the countdown enables it again.
        requestOtpButton.setEnabled(false);

        VLPlaySDKManager.requestChangePasswordOtp(activity,
                new VLPlaySDKManager.OTPRequestListener() {
                    @Override public void onFailure(final String errMsg, final int errCode) {
                        handler.post(new Runnable() { @Override public void run() {
                            // Code 1017 is handled like a success: it starts the same countdown,
                            // but shows the otp_already_sent text instead of otp_sent.
                            if (errCode == 1017) {
                                // Error 1017 starts the countdown instead of re-enabling the button.
                                startCountdown();
                                setInfo(getContext().getString(StringRes.otp_already_sent));
                            } else {
                                requestOtpButton.setEnabled(true);
                                // The SDK's own message is preferred; an empty or null message
                                // falls back to the generic otp_request_failed string.
                                setError(!TextUtils.isEmpty(errMsg)
                                        ? errMsg
                                        : getContext().getString(StringRes.otp_request_failed));
                            }
                        }});
                    }

                    @Override public void onSuccess() {
                        handler.post(new Runnable() { @Override public void run() {
                            startCountdown();
                            setInfo(getContext().getString(StringRes.otp_sent));
                        }});
                    }
                });
    }

    /**
     * Counts down 60 seconds on the send-code button, showing the remaining seconds,
     * then re-enables it and restores its text.
     */
    private void startCountdown() {
        // Worked example: the first run shows "60s" and drops the count to 59, and each later run
        // a second apart shows one less, down to "1s". The run after that sees 0 and restores the
        // button, about 60 seconds after the start.
        countdown = 60L;
        countdownTask = new Runnable() {
            @Override public void run() {
                if (countdown <= 0) {
                    requestOtpButton.setEnabled(true);
                    requestOtpButton.setText(getContext().getString(StringRes.send_code));
                    countdownTask = null;
                    return;
                }
                requestOtpButton.setText(countdown + "s");
                countdown--;
                handler.postDelayed(this, 1000);
            }
        };
        // The first tick runs at once, not after a delay, so the label changes as soon as the
        // countdown starts.
        countdownTask.run();
    }

    // -------- change password ------------------------------------------

    private void changePassword() {
        final Activity activity = host != null ? host.getHostActivity() : null;
        if (activity == null) return;

        // Values are trimmed by readText, so "  secret  " is sent as "secret", and input made only
        // of spaces counts as empty.
        final String currentPwd = readText(currentPasswordField);
        final String newPwd     = readText(newPasswordField);
        String confirmPwd = readText(confirmPasswordField);
        String otpStr     = readText(otpField);

        // Checks run in this order and stop at the first failure. For example, a new password
        // "abc1234" has 7 characters and is rejected as too short before the confirm field is
        // looked at.
        if (currentPwd.isEmpty()) {
            setError(getContext().getString(StringRes.current_password_empty));
            return;
        }
        if (newPwd.length() < 8) {
            setError(getContext().getString(StringRes.password_too_short));
            return;
        }
        if (!newPwd.equals(confirmPwd)) {
            setError(getContext().getString(StringRes.password_mismatch));
            return;
        }
        if (otpStr.isEmpty()) {
            setError(getContext().getString(StringRes.otp_empty));
            return;
        }
        int otp;
        try {
            // Input such as "12a", or a number too large for an int, throws here and is shown as
            // otp_invalid rather than sent to the SDK.
            otp = Integer.parseInt(otpStr);
        } catch (NumberFormatException e) {
            setError(getContext().getString(StringRes.otp_invalid));
            return;
        }

        setError(null);
        // Disabled while the request is in flight; both callbacks enable it again.
        changeButton.setEnabled(false);

        VLPlaySDKManager.changePassword(activity, currentPwd, newPwd, otp,
                new VLPlaySDKManager.ChangePasswordListener() {
                    @Override public void onFailure(final String errMsg, int errCode) {
                        handler.post(new Runnable() { @Override public void run() {
                            changeButton.setEnabled(true);
                            setError(!TextUtils.isEmpty(errMsg)
                                    ? errMsg
                                    : getContext().getString(StringRes.change_password_failed));
                        }});
                    }

                    @Override public void onSuccess() {
                        handler.post(new Runnable() { @Override public void run() {
                            changeButton.setEnabled(true);
                            // Wipe sensitive fields before showing the confirmation dialog
                            currentPasswordField.setText("");
                            newPasswordField.setText("");
                            confirmPasswordField.setText("");
                            otpField.setText("");

                            // The Activity is fetched again inside the success callback, since it
                            // may have finished while the request was running.
                            Activity ctx = host != null ? host.getHostActivity() : null;

                            // Close the FAB before showing the confirmation dialog.
                            VLPlayFAB.dismiss();

                            // Skip the dialog if the activity is gone or finishing.
                            if (ctx == null || ctx.isFinishing() || ctx.isDestroyed()) {
                                SdkUtils.logDebug("VLPlayFABAccountSecurity: no host Activity, dialog skipped");
                                // Sign-out still runs here without the dialog, passing ctx as it
                                // is, which may be null.
                                signOut(ctx);
                                return;
                            }

                            // Not cancelable, so back or outside taps cannot close it; sign-out
                            // starts only when the user presses OK.
                            new AlertDialog.Builder(ctx)
                                    .setTitle(ctx.getString(StringRes.change_password_success_title))
                                    .setMessage(ctx.getString(StringRes.change_password_success_message))
                                    .setCancelable(false)
                                    .setPositiveButton(StringRes.ok,
                                            new DialogInterface.OnClickListener() {
                                                @Override public void onClick(DialogInterface d, int w) {
                                                    signOut(ctx);
                                                }
                                            })
                                    .show();
                        }});
                    }
                });
    }

    // -------- helpers --------------------------------------------------

    /**
     * Email of the signed-in user, or null when there is no user or no email.
     */
    private String getSignedInEmail() {
        // Reads the SDK's shared static user model, which is null when no user is stored.
        UserModel userModel = VLPlaySDKManager.userModel;
        if (userModel == null) return null;
        if (TextUtils.isEmpty(userModel.getEmail())) return null;
        return userModel.getEmail();
    }

    private void signOut(Activity activity) {
        // Hands the SDK its own sign-out listener, so what follows sign-out is decided by the SDK.
        VLPlaySDKManager.signOut(activity, VLPlaySDKManager.getUserSignOutListener());
    }

    private String readText(EditText field) {
        // A null Editable gives "", so callers can call isEmpty and length without a null check.
        return field.getText() == null ? "" : field.getText().toString().trim();
    }

    private void setError(String msg) {
        // The colour is reset first because setInfo may have left the view grey.
        messageView.setTextColor(ERROR_RED);
        // Null or empty text hides the line and clears it; callers use setError(null) to clear any
        // old message before a new request.
        if (TextUtils.isEmpty(msg)) {
            messageView.setVisibility(View.GONE);
            messageView.setText("");
        } else {
            messageView.setText(msg);
            messageView.setVisibility(View.VISIBLE);
        }
    }

    private void setInfo(String msg) {
        messageView.setTextColor(TEXT_SECONDARY);
        messageView.setText(msg);
        // Same rule as setError: empty text hides the line.
        messageView.setVisibility(TextUtils.isEmpty(msg) ? View.GONE : View.VISIBLE);
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (countdownTask != null) {
            // Removes the queued tick so the countdown stops changing the send-code button once
            // the panel leaves the window.
            handler.removeCallbacks(countdownTask);
            countdownTask = null;
        }
    }
}
