package sdk.vlplay.vn.activity;

import analytics.AppsFlyerTracker;

import api.ApiCallback;

import app.demo.SdkConfigManager;

import app.sdk.JsonUnwrap;
import app.sdk.SdkUtils;
import app.sdk.SdkConfig;

import app.util.ErrorMessages;

import app.network.VLPlayConnection;

import res.R;
import res.StyleIds;

import validation.InputValidator;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

import sdk.vlplay.vn.common.UserModel;
import sdk.vlplay.vn.tracking.VLPlaySDKManager;

/**
 * Identity verification activity.
 *
 * Flow:
 *   1. User fills in identity form
 *   2. Phone label → tap {@code Liên kết} to open a small phone-bind dialog
 *      (enter phone → receive OTP → enter OTP → done). {@code /account/contact/bind/request}
 *      sends the OTP to Zalo; {@code /account/contact/bind/confirm} verifies it.
 *   3. After dialog success, the phone label auto-updates
 *   4. PUT /detail/updateInfo/{accountId} to save identity
 *   5. POST /anti-addiction/identity-verification to activate AA when the config enables it
 */
public class VLPlayIdentityActivity extends AppCompatActivity implements ApiCallback {

    private EditText nameInput;
    private EditText cardInput;
    private EditText birthDateInput;
    private EditText addressInput;
    private EditText grantPlaceInput;
    private EditText issueDateInput;
    private TextView phoneLabel;
    private Button phoneActionButton;
    private Button submitButton;
    private android.widget.CheckBox confirmCheckBox;

    // Dialog state
    private Dialog dialog;
    private VLPlayConnection requestSender;

    private int birthYear, birthMonth, birthDay;
    private boolean birthDateSet;
    private int issueYear, issueMonth, issueDay;
    private boolean issueDateSet;
    private String fullName;
    private String dob;          // ISO yyyy-MM-dd for AA
    private String identityCard; // empty when the identity card is not required
    private boolean requiresAa;
    /** When true, the user cannot dismiss this screen via the back button or the
     *  in-screen close button — see {@link #onBackPressed()}. */
    private boolean mandatory;
    private boolean guestMode;
    private boolean guestSession;

    /** Bound phone shown on the form. Updated by the phone-bind dialog on success. */
    private String phone = "";

    /** Set once the phone box in the dialog loses focus with text in it; the
     *  phone-input event is then reported once per dialog. */
    private boolean phoneEdited = false;
    /** Set after a successful contact bind within the dialog. When false, closing the
     *  dialog reports a skipped bind. */
    private boolean contactBound = false;
    /** Challenge returned by /account/contact/bind/request, sent back on confirm. */
    private String challengeId = "";
    private String phoneNumber = "";
    private String maskedTarget = "";

    // ── Dialog state (drives the per-step UI swap inside showPhoneDialog) ──
    /** false = enter phone, true = enter OTP from Zalo. The same Dialog
     *  instance shows or hides the views of each step. */
    private boolean otpStep = false;
    private TextView stepTitleView;
    private TextView stepSubtitleView;
    private EditText phoneInput;
    private EditText otpInput;
    private TextView statusView;
    private Button sendOtpButton;
    private Button resendButton;
    private Handler handler;
    private Runnable countdownTask;
    private int countdownSeconds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // MUST happen before any requestSender.sendRequestWithExtra(...) call below.
        requestSender = new VLPlayConnection(this, this);

        // The mandatory extra disables the back button and hides the close button.
        boolean isManual = getIntent() != null && getIntent().getBooleanExtra("vlplay_identity_manual", false);
        mandatory = getIntent() != null && getIntent().getBooleanExtra("vlplay_identity_mandatory", false);
        guestMode = getIntent() != null && getIntent().getBooleanExtra("vlplay_identity_guest_mode", false);
        UserModel userModelForBranch = VLPlaySDKManager.userModel;
        boolean isGuestUser = userModelForBranch != null && userModelForBranch.isGuest();
        // guestMode comes only from the intent, and guestSession also covers a signed-in guest
        // user. Only guestSession is passed to the post-identity sequence.
        guestSession = isGuestUser || guestMode;

        // Manual open by a guest: show the verified notice or the upgrade prompt instead of the form.
        if (isManual && isGuestUser) {
            if (VLPlaySDKManager.isGuestIdentityVerifiedLocally(this)) {
                setContentView(buildVerifiedView());
            } else {
                setContentView(buildGuestUpgradeView());
            }
            // This path returns before the form layout is inflated, so every form view field stays
            // null. Only the card's own buttons are active.
            return;
        }

        setContentView(R.layout.vlplay_activity_identity);

        nameInput = findViewById(R.id.name_input);
        cardInput = findViewById(R.id.card_input);
        birthDateInput = findViewById(R.id.birth_date_input);
        addressInput = findViewById(R.id.address_input);
        grantPlaceInput = findViewById(R.id.grant_place_input);
        issueDateInput = findViewById(R.id.issue_date_input);

        // Hide the identity-card fields when the config does not require them.
        if (!requiresIdCard()) {
            cardInput.setVisibility(View.GONE);
            addressInput.setVisibility(View.GONE);
            grantPlaceInput.setVisibility(View.GONE);
            issueDateInput.setVisibility(View.GONE);
        }

        phoneLabel = findViewById(R.id.phone_label);
        phoneActionButton = findViewById(R.id.phone_action_btn);
        submitButton = findViewById(R.id.submit_btn);

        ageHintView = findViewById(R.id.identity_age_hint);
        confirmCheckBox = findViewById(R.id.identity_confirm_check);

        ImageView closeButton = findViewById(R.id.close_btn);
        // For mandatory case: hide the X. Back is also disabled via onBackPressed.
        // Non-mandatory: X visible + back allowed.
        closeButton.setVisibility(mandatory ? View.GONE : View.VISIBLE);
        if (mandatory) {
            setFinishOnTouchOutside(false);
        }
        closeButton.setOnClickListener(v -> closeIdentity());

        TextView logoutButton = findViewById(R.id.logout_btn);
        // In mandatory mode, signing out is the only way to leave without verifying, because back
        // and the close button are both disabled.
        logoutButton.setVisibility(mandatory ? View.VISIBLE : View.GONE);
        logoutButton.setOnClickListener(v -> signOutAndFinish());

        birthDateInput.setOnClickListener(v -> showDatePicker(true));
        issueDateInput.setOnClickListener(v -> showDatePicker(false));

        phoneActionButton.setOnClickListener(v -> showPhoneDialog());
        submitButton.setOnClickListener(v -> submitIdentity());

        // Age hint — only shown when a minimum age is configured.
        updateAgeHint();

        // Seed the phone label from the current user (phone, else mobile).
        UserModel user = VLPlaySDKManager.userModel;
        if (user != null) {
            String existing = !TextUtils.isEmpty(user.getPhone()) ? user.getPhone() : user.getMobile();
            updatePhoneDisplay(existing);
        }

        // Try to pull existing identity from /api/v1/detail so the form pre-populates.
        // Silent failure is OK: form stays empty.
        if (!guestMode) {
            fetchAccountDetail();
        }
    }

    /**
     * GET /api/v1/detail/{accountId} — pulls existing identity data for the current
     * account. Prefills name, address, place of grant and phone if the backend has
     * them. Errors are silent — the form stays empty for the user to fill in.
     */
    private void fetchAccountDetail() {
        String accountId = SdkUtils.getSdkClient(this).getString(SdkConfig.ACCOUNT_ID_KEY);
        // Without a stored account ID no request is made, and the form stays empty.
        if (TextUtils.isEmpty(accountId)) {
            return;
        }
        String token = "Bearer " + SdkUtils.getSdkClient(this).getString(SdkConfig.ACCESS_TOKEN_KEY);
        requestSender.sendRequestWithExtra(
                action.ActionType.TYPE_ACTION_GET_ACCOUNT_DETAIL,
                new JSONObject(),
                "/api/v1/detail/" + accountId,
                "GET",
                token);
    }

    @Override
    public void onBackPressed() {
        // Mandatory mode — back is disabled. User must complete identity verification.
        if (mandatory) return;
        closeIdentity();
    }

    /**
     * finish() only requests the close. The post-identity sequence then starts while this activity
     * is finishing.
     */
    private void closeIdentity() {
        // A mandatory screen that closes still runs the post-identity sequence.
        boolean wasMandatory = mandatory;
        finish();
        if (wasMandatory) {
            VLPlaySDKManager.runPostIdentitySequence(guestSession);
        }
    }

    /**
     * Per-application minimum age (years) from the SDK config, via
     * {@link SdkConfigManager}. Returns 18 when no config is loaded.
     */
    private int getMinAge() {
        // A configured value of 0 or less turns off the minimum-age rule, both in the date picker
        // and in isOldEnough().
        app.demo.SdkConfig cfg = SdkConfigManager.getConfig();
        return cfg != null ? cfg.getMinAge() : 18;
    }

    /**
     * Whether the identity-card fields (identity card, address, place of grant,
     * issue date) are shown and required on submit. True when no config is loaded.
     */
    private boolean requiresIdCard() {
        app.demo.SdkConfig cfg = SdkConfigManager.getConfig();
        return cfg == null || cfg.isIdentityRequireIdCard();
    }

    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    private void showDatePicker(boolean isBirthDate) {
        Calendar cal = Calendar.getInstance();
        // The month arrives 0-based (January = 0), the same as Calendar.MONTH. It is stored as is
        // and only shifted by the formatters.
        DatePickerDialog dp = new DatePickerDialog(this, (view, year, month, day) -> {
            if (isBirthDate) {
                birthYear = year;
                birthMonth = month;
                birthDay = day;
                birthDateSet = true;
                birthDateInput.setText(formatDate(day, month, year));
            } else {
                issueYear = year;
                issueMonth = month;
                issueDay = day;
                issueDateSet = true;
                issueDateInput.setText(formatDate(day, month, year));
            }
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        // Birth date must leave the user at least the minimum age old, so disable any
        // date that is too recent.
        if (isBirthDate) {
            int minAge = getMinAge();
            // The latest selectable birth date is today minus minAge years. With 18, a birth date
            // less than 18 years ago cannot be picked.
            if (minAge > 0) {
                Calendar maxDay = Calendar.getInstance();
                maxDay.add(Calendar.YEAR, -minAge);
                dp.getDatePicker().setMaxDate(maxDay.getTimeInMillis());
            } else {
                dp.getDatePicker().setMaxDate(System.currentTimeMillis());
            }
        } else {
            // Issue date must not be in the future; the 1990..now range and
            // the order against the birth date are checked by checkIssueDate() on submit.
            dp.getDatePicker().setMaxDate(System.currentTimeMillis());
        }
        dp.show();
    }

    private String formatDate(int day, int month, int year) {
        // Converts the month to 1-based. For example, day 5, month 0, year 2000 gives
        // "05/01/2000". Locale.US keeps the digits ASCII on any device locale.
        return String.format(Locale.US, "%02d/%02d/%04d", day, month + 1, year);
    }

    private String formatIsoDate(int day, int month, int year) {
        // Same 0-based month input as formatDate. Day 5, month 0, year 2000 gives "2000-01-05".
        return String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
    }

    /**
     * True if the entered birth date gives an age (counting whether this year's
     * birthday has passed) of at least {@link #getMinAge()} when that is positive,
     * and between 0 and 100.
     */
    private boolean isOldEnough() {
        int minAge = getMinAge();

        Calendar now = Calendar.getInstance();
        // The age is counted in whole years. If this year's birthday has not yet come, one year is
        // taken off. For example, a year difference of 30 with the birth month later in the year
        // gives 29.
        int age = now.get(Calendar.YEAR) - birthYear;
        if (now.get(Calendar.MONTH) < birthMonth
                || (now.get(Calendar.MONTH) == birthMonth && now.get(Calendar.DAY_OF_MONTH) < birthDay)) {
            age--;
        }

        if (minAge > 0 && age < minAge) {
            return false;
        }
        // The 0..100 range applies even when no minimum age is configured. This is called only
        // after birthDateSet is true, because the date fields start at 0.
        return age >= 0 && age <= 100;
    }

    private TextView ageHintView;

    /**
     * Update phone display state in the form. When {@code phone} is empty/null,
     * shows "Chưa liên kết" + "Liên kết". Otherwise shows the number + "Đổi".
     */
    private void updatePhoneDisplay(String phone) {
        // null is treated as unbound. this.phone is what submitIdentity() checks before allowing a
        // submit.
        if (phone == null) phone = "";
        this.phone = phone;
        if (!phone.isEmpty()) {
            phoneLabel.setText(this.phone);
            phoneLabel.setTextColor(Color.BLACK);
            phoneLabel.setTypeface(phoneLabel.getTypeface(), android.graphics.Typeface.NORMAL);
            phoneActionButton.setText("Đổi");
        } else {
            phoneLabel.setText("Chưa liên kết");
            phoneLabel.setTextColor(0xFF9E9EA6);
            phoneActionButton.setText("Liên kết");
        }
    }

    /**
     * Reveal the age-limit hint when a minimum age is configured for this app.
     * Hidden entirely when no age limit applies.
     */
    private void updateAgeHint() {
        // The hint view is optional in the layout, so a missing view is skipped.
        if (ageHintView == null) return;
        int minAge = getMinAge();
        if (minAge > 0) {
            ageHintView.setText("Bạn phải đủ " + minAge + " tuổi để sử dụng ứng dụng này.");
            ageHintView.setVisibility(View.VISIBLE);
        } else {
            ageHintView.setVisibility(View.GONE);
        }
    }

    // ════════════════════════════════════════════════════════════════════════════
    // /account/contact/bind/request + /account/contact/bind/confirm
    // ─────────────────────────────────────────────────────────────────────────────
    // Open a small centered dialog where the player binds a phone number. The same
    // Dialog instance swaps its body in place between two steps via {@link #otpStep}:
    //
    //   Step 1 — enter phone → POST `/request` (sends OTP to Zalo)
    //   Step 2 — enter 6-digit code → POST `/confirm` (resolves challenge)
    //
    // Resend re-POSTs `/request`. After a successful confirm the dialog auto-closes
    // and refreshes {@link #phoneLabel} on the form.
    // ════════════════════════════════════════════════════════════════════════════

    /** Subtitle for the OTP step, naming where the code was sent. */
    private String buildOtpHint() {
        return "Nhập mã đã gửi tới " + maskedTarget + ".\nHãy kiểm tra Zalo để nhận mã OTP.";
    }

    private void showPhoneStep() {
        otpStep = false;
        cancelCountdown();
        if (stepTitleView != null) stepTitleView.setText("Bước 1 / 2 — Nhập số điện thoại");
        if (stepSubtitleView != null) stepSubtitleView.setText(
                "Nhập số điện thoại bạn muốn liên kết. Chúng tôi sẽ gửi mã xác minh qua Zalo.");
        if (statusView != null) statusView.setText("");
        if (phoneInput != null) phoneInput.setVisibility(View.VISIBLE);
        if (otpInput != null) {
            otpInput.setVisibility(View.GONE);
            otpInput.setText("");
        }
        if (resendButton != null) resendButton.setVisibility(View.GONE);
        if (sendOtpButton != null) {
            sendOtpButton.setText("Gửi mã");
            sendOtpButton.setEnabled(true);
        }
    }

    private void showOtpStep() {
        otpStep = true;
        if (stepTitleView != null) stepTitleView.setText("Bước 2 / 2 — Nhập mã");
        if (stepSubtitleView != null) stepSubtitleView.setText(buildOtpHint());
        if (statusView != null) statusView.setText("");
        if (phoneInput != null) phoneInput.setVisibility(View.GONE);
        if (otpInput != null) {
            otpInput.setVisibility(View.VISIBLE);
            otpInput.requestFocus();
        }
        if (resendButton != null) resendButton.setVisibility(View.VISIBLE);
        if (sendOtpButton != null) {
            sendOtpButton.setText("Xác nhận");
            sendOtpButton.setEnabled(true);
        }
        startCountdown();
    }

    /** Sends OTP via Zalo for {@code phone}. Used by both initial send and resend. */
    private void requestContactBind(String phone, boolean isResend) {
        try {
            JSONObject body = new JSONObject();
            body.put("type", "phone");
            body.put("value", phone);
            String token = "Bearer " + SdkUtils.getSdkClient(this).getString(SdkConfig.ACCESS_TOKEN_KEY);
            // A resend leaves the primary button alone, because resendOtp() has already disabled
            // and relabelled the resend button. The catch restores whichever button this call
            // disabled.
            if (!isResend) {
                sendOtpButton.setEnabled(false);
                sendOtpButton.setText("Đang gửi...");
            }
            AppsFlyerTracker.trackRequestSmsCode(phone);
            requestSender.sendRequestWithExtra(
                    action.ActionType.TYPE_ACTION_CONTACT_BIND_REQUEST,
                    body, "/api/v1/account/contact/bind/request", "POST", token);
        } catch (Exception e) {
            if (isResend && resendButton != null) {
                resendButton.setEnabled(true);
                resendButton.setText("Gửi lại mã");
            } else if (!isResend && sendOtpButton != null) {
                sendOtpButton.setEnabled(true);
                sendOtpButton.setText("Gửi mã");
            }
        }
    }

    /**
     * cancelCountdown() first, so a resend never leaves two runnables decrementing the same
     * counter, which would make the countdown run twice as fast. The runnable posts at once and
     * shows 60s down to 1s, one per second, and enables the button on the tick after 1s, about 60
     * s after the start.
     */
    private void startCountdown() {
        cancelCountdown();
        countdownSeconds = 60;
        // Created lazily on the main looper, because the runnable changes views.
        if (handler == null) handler = new Handler(Looper.getMainLooper());
        if (resendButton != null) resendButton.setEnabled(false);
        countdownTask = new Runnable() {
            @Override
            public void run() {
                if (resendButton == null) return;
                if (countdownSeconds <= 0) {
                    resendButton.setEnabled(true);
                    resendButton.setText("Gửi lại mã");
                    return;
                }
                resendButton.setText("Gửi lại sau " + countdownSeconds + "s");
                countdownSeconds--;
                handler.postDelayed(this, 1000);
            }
        };
        handler.post(countdownTask);
    }

    /**
     * Only removes pending ticks. countdownTask is kept, so calling this again is harmless.
     */
    private void cancelCountdown() {
        if (handler != null && countdownTask != null) {
            handler.removeCallbacks(countdownTask);
        }
    }

    private void showError(String msg) {
        if (statusView == null) return;
        statusView.setTextColor(0xFFE8192C);
        statusView.setText(msg == null ? "" : msg);
    }

    private void submitPhoneOrCode() {
        showError("");
        if (!otpStep) {
            // Step 1 → submit phone and request OTP
            String raw = phoneInput.getText().toString().trim();
            if (raw.isEmpty()) {
                showError("Vui lòng nhập giá trị");
                return;
            }
            // Spaces and dashes are stripped, then the country code becomes a leading 0. For
            // example, "+84 912-345-678" becomes "+84912345678" and then "0912345678", and
            // "84912345678" (11 characters) becomes "0912345678". A number starting with 84 is
            // converted only at exactly 11 characters.
            String p = raw.replaceAll("[\\s\\-]", "");
            if (p.startsWith("+84")) {
                p = "0" + p.substring(3);
            } else if (p.startsWith("84") && p.length() == 11) {
                p = "0" + p.substring(2);
            }
            // Exactly 10 digits starting with 0 are accepted.
            if (!p.matches("^0[0-9]{9}$")) {
                showError("Số điện thoại phải gồm 10 chữ số (vd 09xxxxxxxx)");
                return;
            }
            // Stored before the request is sent, because resend, the OTP hint fallback and the
            // form label after confirm all reuse this normalized number.
            phoneNumber = p;
            requestContactBind(p, false);
        } else {
            // Step 2 → submit OTP code
            String code = otpInput.getText().toString().trim();
            if (code.isEmpty()) {
                showError("Vui lòng nhập mã");
                return;
            }
            // The code is not length-checked here. The input filter caps it at 6 characters, and
            // the server decides whether a shorter code is valid.
            try {
                JSONObject body = new JSONObject();
                // challengeId is whatever the last successful /request returned, or "" if its
                // response carried none.
                body.put("challengeId", challengeId);
                body.put("code", code);
                String token = "Bearer " + SdkUtils.getSdkClient(this).getString(SdkConfig.ACCESS_TOKEN_KEY);
                sendOtpButton.setEnabled(false);
                sendOtpButton.setText("Đang xác nhận...");
                AppsFlyerTracker.trackBindCheckSubmit();
                requestSender.sendRequestWithExtra(
                        action.ActionType.TYPE_ACTION_CONTACT_BIND_CONFIRM,
                        body, "/api/v1/account/contact/bind/confirm", "POST", token);
            } catch (Exception e) {
                sendOtpButton.setEnabled(true);
                sendOtpButton.setText("Xác nhận");
            }
        }
    }

    private void resendOtp() {
        // Ignored while disabled, which covers both the running countdown and a resend already in
        // flight.
        if (resendButton == null || !resendButton.isEnabled()) return;
        resendButton.setEnabled(false);
        resendButton.setText("Đang gửi...");
        requestContactBind(phoneNumber, true);
    }

    /**
     * Single dialog because step transitions (phone → OTP) just swap one Dialog's
     * body via {@code showOtpStep()} / {@code showPhoneStep()}.
     *
     *   (a) Step 1 — title + phone input + "Gửi mã" button.
     *       Tapping "Gửi mã" POSTs `/account/contact/bind/request` and on success swaps
     *       to step 2 (OTP).
     *   (b) Step 2 — title + OTP input (phone input is hidden)
     *       + "Xác nhận" button + "Gửi lại mã" with 60s countdown.
     *       POSTs `/account/contact/bind/confirm`. On success we close the dialog and
     *       refresh {@link #phoneLabel}.
     *
     * The close button runs {@link AppsFlyerTracker#trackSkipBind()} when {@link #contactBound}
     * is false.
     */
    private void showPhoneDialog() {
        // These fields outlive the dialog, so each opening starts again from step 1 with no
        // challenge or masked target left over.
        challengeId = "";
        otpStep = false;
        maskedTarget = "";

        boolean isLandscape = getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        // Sizes are in dp and are converted by dpToPx(). Landscape uses the smaller set so the
        // dialog fits the shorter screen height.
        int basePad     = isLandscape ? 16  : 22;
        int titleSize   = isLandscape ? 17  : 20;
        int subSize     = isLandscape ? 12  : 13;
        int hintSize    = isLandscape ? 13  : 14;
        int fieldHeight = isLandscape ? 44  : 54;
        int btnHeight   = isLandscape ? 44  : 52;
        int closeSize   = isLandscape ? 28  : 32;
        int closePad    = isLandscape ? 6   : 8;
        int maxWidthDp  = isLandscape ? 340 : 380;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dpToPx(basePad);
        root.setPadding(pad, pad, pad, pad);

        android.graphics.drawable.Drawable bg = getResources()
                .getDrawable(R.drawable.vlplay_identity_dialog_bg);
        root.setBackground(bg);

        ImageView closeBtn = new ImageView(this);
        closeBtn.setImageResource(R.drawable.vlplay_close_red);
        closeBtn.setBackground(getResources().getDrawable(R.drawable.vlplay_close_bg));
        closeBtn.setPadding(dpToPx(closePad), dpToPx(closePad), dpToPx(closePad), dpToPx(closePad));
        LinearLayout.LayoutParams closeLp = new LinearLayout.LayoutParams(
                dpToPx(closeSize), dpToPx(closeSize));
        closeLp.gravity = Gravity.END;
        // A skipped bind is reported only when no confirm has succeeded in this dialog.
        closeBtn.setOnClickListener(v -> {
            if (!contactBound) {
                AppsFlyerTracker.trackSkipBind();
            }
            dismissDialog();
        });
        root.addView(closeBtn, closeLp);

        TextView title = new TextView(this);
        title.setText("Liên kết Số điện thoại");
        title.setTextColor(0xFF1A1B2E);
        title.setTextSize(titleSize);
        title.setTypeface(null, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        stepTitleView = new TextView(this);
        stepTitleView.setTextColor(0xFF6B7380);
        stepTitleView.setTextSize(subSize);
        stepTitleView.setGravity(Gravity.CENTER);
        stepTitleView.setPadding(0, dpToPx(isLandscape ? 2 : 4), 0, 0);
        root.addView(stepTitleView);

        stepSubtitleView = new TextView(this);
        stepSubtitleView.setTextColor(0xFF6B7380);
        stepSubtitleView.setTextSize(hintSize);
        stepSubtitleView.setGravity(Gravity.CENTER);
        stepSubtitleView.setPadding(0, dpToPx(isLandscape ? 4 : 6), 0, dpToPx(isLandscape ? 10 : 16));
        root.addView(stepSubtitleView);

        // ── Step 1: phone input ──
        phoneInput = new EditText(this);
        phoneInput.setHint("09xxxxxxxx");
        phoneInput.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        phoneInput.setSingleLine(true);
        phoneInput.setBackground(getResources().getDrawable(R.drawable.vlplay_dob_input_bg));
        phoneInput.setPadding(dpToPx(16), 0, dpToPx(16), 0);
        LinearLayout.LayoutParams inputLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(fieldHeight));
        root.addView(phoneInput, inputLp);
        // Report the phone input once, when the box loses focus with text in it.
        phoneInput.setOnFocusChangeListener((v, hasFocus) -> {
            // Reported at most once per dialog opening. phoneEdited is reset just before the
            // dialog is shown.
            if (!hasFocus && !phoneEdited && !phoneInput.getText().toString().trim().isEmpty()) {
                phoneEdited = true;
                AppsFlyerTracker.trackInputPhone();
            }
        });

        // ── Step 2: OTP input (hidden until OTP step) ──
        otpInput = new EditText(this);
        otpInput.setHint("Nhập mã 6 số");
        otpInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        otpInput.setSingleLine(true);
        // Limits the OTP to 6 characters, which matches the "Nhập mã 6 số" hint.
        otpInput.setFilters(new android.text.InputFilter[] {
                new android.text.InputFilter.LengthFilter(6)
        });
        // Red-bordered OTP input
        android.graphics.drawable.GradientDrawable otpBg = new android.graphics.drawable.GradientDrawable();
        otpBg.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
        otpBg.setColor(Color.WHITE);
        otpBg.setCornerRadius(dpToPx(12));
        otpBg.setStroke(dpToPx(2), 0xFFE8192C);
        otpInput.setBackground(otpBg);
        otpInput.setPadding(dpToPx(16), 0, dpToPx(16), 0);
        LinearLayout.LayoutParams otpLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(fieldHeight));
        otpLp.topMargin = dpToPx(isLandscape ? 8 : 12);
        otpInput.setVisibility(View.GONE);
        root.addView(otpInput, otpLp);

        // ── Primary action button (Gửi mã / Xác nhận) ──
        sendOtpButton = new Button(this);
        sendOtpButton.setAllCaps(false);
        sendOtpButton.setSingleLine(true);
        sendOtpButton.setTextColor(Color.WHITE);
        sendOtpButton.setTextSize(isLandscape ? 15 : 16);
        sendOtpButton.setTypeface(null, Typeface.BOLD);
        sendOtpButton.setBackground(getResources().getDrawable(R.drawable.vlplay_btn_bg));
        sendOtpButton.setStateListAnimator(null);
        LinearLayout.LayoutParams sendLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(btnHeight));
        sendLp.topMargin = dpToPx(isLandscape ? 12 : 18);
        root.addView(sendOtpButton, sendLp);
        sendOtpButton.setOnClickListener(v -> submitPhoneOrCode());

        // ── Resend button (visible only in step 2) ──
        resendButton = new Button(this);
        resendButton.setAllCaps(false);
        resendButton.setSingleLine(true);
        resendButton.setTextColor(0xFF6B7380);
        resendButton.setTextSize(isLandscape ? 13 : 14);
        android.graphics.drawable.GradientDrawable resendBg = new android.graphics.drawable.GradientDrawable();
        resendBg.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
        resendBg.setColor(0xFFF0F0F0);
        resendBg.setCornerRadius(dpToPx(12));
        resendButton.setBackground(resendBg);
        resendButton.setStateListAnimator(null);
        resendButton.setPadding(dpToPx(16), 0, dpToPx(16), 0);
        LinearLayout.LayoutParams resendLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, dpToPx(isLandscape ? 36 : 40));
        resendLp.topMargin = dpToPx(isLandscape ? 6 : 10);
        resendButton.setVisibility(View.GONE);
        root.addView(resendButton, resendLp);
        resendButton.setOnClickListener(v -> resendOtp());

        statusView = new TextView(this);
        statusView.setTextSize(isLandscape ? 12 : 13);
        statusView.setGravity(Gravity.CENTER);
        statusView.setPadding(0, dpToPx(isLandscape ? 6 : 10), 0, 0);
        root.addView(statusView);

        // Sets the step 1 texts and visibility before the dialog is shown, so it never opens with
        // empty step labels.
        showPhoneStep();

        android.widget.ScrollView scrollView = new android.widget.ScrollView(this) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Caps the scroll view at 90% of the screen height so the dialog scrolls instead
                // of running off screen. For example, a 2000 px tall screen gives 1800 px.
                int maxHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.9f);
                super.onMeasure(widthMeasureSpec,
                        android.view.View.MeasureSpec.makeMeasureSpec(maxHeight,
                                android.view.View.MeasureSpec.AT_MOST));
            }
        };
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.addView(root);

        // The width is the smaller of the dp maximum and the screen width minus 40 dp. For
        // example, at density 2.0 on a 720 px wide portrait screen, 380 dp is 760 px and 720 − 80
        // is 640, so the width is 640 px.
        int dialogWidth = Math.min(dpToPx(maxWidthDp),
                getResources().getDisplayMetrics().widthPixels - dpToPx(40));

        Dialog d = new Dialog(this, StyleIds.dialogTheme);
        d.setContentView(scrollView, new ViewGroup.LayoutParams(
                dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.dialog = d;
        phoneEdited = false;
        contactBound = false;
        AppsFlyerTracker.trackBindCheckRequired();
        d.show();
        // The width is applied to the window after show(), so the computed width is used instead
        // of the theme's default. ADJUST_RESIZE makes the keyboard shrink the window, so the
        // scroll view can keep the inputs reachable.
        if (d.getWindow() != null) {
            d.getWindow().setLayout(dialogWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            d.getWindow().setGravity(Gravity.CENTER);
            d.getWindow().setSoftInputMode(
                    android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * Stops the countdown before dismissing so no ticks keep running against a closed dialog.
     * Setting dialog to null makes the delayed 1064 handler see that the dialog is gone.
     */
    private void dismissDialog() {
        cancelCountdown();
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    // ── Api callbacks ─────────────────────────────────────────────────────────

    @Override
    public void onSuccess(action.ActionType requestAction, String response) {
        if (requestAction == action.ActionType.TYPE_ACTION_GET_ACCOUNT_DETAIL) {
            // Prefill the form from the account detail, or close when the account
            // is already verified.
            try {
                JSONObject json = new JSONObject(response);
                JSONObject data = json.optJSONObject("data");
                // If the body has no data or no player object, nothing happens and the form stays
                // as the user sees it.
                if (data != null) {
                    JSONObject player = data.optJSONObject("player");
                    if (player != null) {
                        String serverCard = JsonUnwrap.getText(player, "identityCard");
                        // With the identity card required, any empty identityCard means the form
                        // is still needed. Otherwise the form is needed only when the card is
                        // empty and either fullName or dob is empty. For example, card "",
                        // fullName "A", dob "" needs input, while card "", fullName "A", dob set
                        // is treated as already verified.
                        boolean needsInput = requiresIdCard()
                                ? serverCard.isEmpty()
                                : serverCard.isEmpty()
                                        && (JsonUnwrap.getText(player, "fullName").isEmpty()
                                                || JsonUnwrap.getText(player, "dob").isEmpty());
                        if (needsInput) {
                            nameInput.setText(JsonUnwrap.getText(player, "fullName"));
                            addressInput.setText(JsonUnwrap.getText(player, "address"));
                            grantPlaceInput.setText(JsonUnwrap.getText(player, "placeOfGrant"));
                            updatePhoneDisplay(JsonUnwrap.getText(player, "phone"));
                            return;
                        }
                        // Already verified: the screen closes without submitting, and a mandatory
                        // screen still hands control to the post-identity sequence, as
                        // closeIdentity() does.
                        showNotice("Tài khoản của bạn đã hoàn tất xác minh danh tính.");
                        boolean wasMandatory = mandatory;
                        finish();
                        if (wasMandatory) {
                            VLPlaySDKManager.runPostIdentitySequence(guestSession);
                        }
                        return;
                    }
                }
            } catch (Exception e) {
                SdkUtils.logDebug("VLPlayIdentityActivity detail: " + e.getMessage());
            }
        } else if (requestAction == action.ActionType.TYPE_ACTION_UPDATE_ACCOUNT) {
            // Update identity succeeded. When anti-addiction is enabled, activate it
            // next; otherwise we're done.
            if (requiresAa) {
                sendZenvaRioVerification();
            } else {
                onVerificationSuccess();
            }
        } else if (requestAction == action.ActionType.TYPE_ACTION_AA_IDENTITY_VERIFICATION) {
            onVerificationSuccess();
        } else if (requestAction == action.ActionType.TYPE_ACTION_CONTACT_BIND_REQUEST) {
            String masked = "";
            try {
                JSONObject json = new JSONObject(response);
                JSONObject data = json.optJSONObject("data");
                // Cache the challenge for /confirm and the masked target for the OTP step copy.
                if (data != null) {
                    challengeId = data.optString("challengeId", "");
                    masked = data.optString("maskedTarget", "");
                }
            } catch (Exception e) {
                // Unparsable body: continue with the entered number
            }
            AppsFlyerTracker.trackRequestSmsCodeSuccess();
            // Falls back to the entered number when the server gives no masked target or the body
            // cannot be parsed, so the OTP hint always names something.
            maskedTarget = android.text.TextUtils.isEmpty(masked) ? phoneNumber : masked;
            // otpStep tells a first send from a resend. The first success switches the dialog to
            // step 2. A resend keeps the step, refreshes the hint and restarts the 60 s countdown.
            if (!otpStep) {
                showOtpStep();
            } else {
                // Resend → update masked line and reset countdown
                if (stepSubtitleView != null) stepSubtitleView.setText(buildOtpHint());
                startCountdown();
            }
        } else if (requestAction == action.ActionType.TYPE_ACTION_CONTACT_BIND_CONFIRM) {
            // Checked by the dialog's close button, so closing during the 1 s delay after success
            // does not report a skipped bind.
            contactBound = true;
            AppsFlyerTracker.trackBindSuccess();
            AppsFlyerTracker.trackBindCompleted();
            if (statusView != null) {
                statusView.setTextColor(0xFF12B886);
                statusView.setText("Liên kết thành công");
            }
            // Update form label
            updatePhoneDisplay(phoneNumber);
            // The dialog stays open for 1000 ms so "Liên kết thành công" is readable, then
            // dismissDialog() also stops the countdown.
            new Handler(Looper.getMainLooper()).postDelayed(this::dismissDialog, 1000);
        }
    }

    @Override
    public void onError(action.ActionType requestAction, int errorCode, String errorMsg, String urlFailed) {
        // Runs for every failed action, including the contact-bind and detail calls, so a failed
        // identity PUT always lets the user submit again.
        submitButton.setEnabled(true);
        if (requestAction == action.ActionType.TYPE_ACTION_CONTACT_BIND_REQUEST
                || requestAction == action.ActionType.TYPE_ACTION_CONTACT_BIND_CONFIRM) {
            if (sendOtpButton != null) {
                sendOtpButton.setEnabled(true);
                sendOtpButton.setText(otpStep ? "Xác nhận" : "Gửi mã");
            }
            // The resend button is re-enabled only when it is visible and the countdown has ended.
            // While the countdown is still running, the countdown itself re-enables it at zero.
            if (resendButton != null && resendButton.getVisibility() == View.VISIBLE
                    && countdownSeconds <= 0) {
                resendButton.setEnabled(true);
                resendButton.setText("Gửi lại mã");
            }
            // The message shown is the one from ErrorMessages when it has one, else the server's
            // errorMsg, else the generic retry text.
            String display = ErrorMessages.getErrorMessage(this, errorCode, errorMsg);
            String code = String.valueOf(errorCode);
            if (requestAction == action.ActionType.TYPE_ACTION_CONTACT_BIND_REQUEST) {
                AppsFlyerTracker.trackRequestSmsCodeFail(code);
            } else {
                AppsFlyerTracker.trackBindFail(code);
            }
            if (!android.text.TextUtils.isEmpty(display)) {
                errorMsg = display;
            } else if (android.text.TextUtils.isEmpty(errorMsg)) {
                errorMsg = "Có lỗi xảy ra. Vui lòng thử lại";
            }
            showError(errorMsg);
            // Error 1064: drop back to the phone step after 1.5s so the user can
            // request a fresh OTP.
            if (errorCode == 1064) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (dialog != null && dialog.isShowing()) {
                        showPhoneStep();
                    }
                }, 1500);
            }
            return;
        }
        // Only the detail lookup fails silently. Every other action that fails outside the bind
        // dialog reaches the host notice below.
        if (requestAction == action.ActionType.TYPE_ACTION_GET_ACCOUNT_DETAIL) {
            // Silent — form stays empty for user to fill in.
            return;
        }
        showNotice(android.text.TextUtils.isEmpty(errorMsg) ? "Có lỗi xảy ra. Vui lòng thử lại" : errorMsg);
    }

    /**
     * Completes verification: marks a guest as verified locally, notifies the host,
     * closes the screen and, when mandatory, runs the post-identity sequence.
     */
    private void onVerificationSuccess() {
        submitButton.setEnabled(true);
        if (guestSession) {
            VLPlaySDKManager.markGuestIdentityVerifiedLocally(this);
            VLPlaySDKManager.guestVerifiedThisSession = true;
        }
        showNotice("Xác minh thành công!");
        boolean wasMandatory = mandatory;
        boolean wasGuest = guestSession;
        finish();
        if (wasMandatory) {
            VLPlaySDKManager.runPostIdentitySequence(wasGuest);
        }
    }

    private void signOutAndFinish() {
        VLPlaySDKManager.signOut(this, VLPlaySDKManager.getUserSignOutListener());
        finish();
    }

    /** Card asking a guest to upgrade the account before verifying identity. */
    private View buildGuestUpgradeView() {
        FrameLayout root = new FrameLayout(this);
        root.setPadding(dpToPx(20), dpToPx(20), dpToPx(20), dpToPx(20));

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(getResources().getDrawable(R.drawable.vlplay_identity_dialog_bg));
        card.setPadding(dpToPx(22), dpToPx(14), dpToPx(22), dpToPx(24));
        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        cardLp.gravity = Gravity.CENTER;
        root.addView(card, cardLp);

        ImageView closeBtn = new ImageView(this);
        closeBtn.setImageResource(R.drawable.vlplay_close_red);
        closeBtn.setBackground(getResources().getDrawable(R.drawable.vlplay_close_bg));
        closeBtn.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
        LinearLayout.LayoutParams closeLp = new LinearLayout.LayoutParams(dpToPx(32), dpToPx(32));
        closeLp.gravity = Gravity.END;
        // Closing the guest cards only finishes. The post-identity sequence does not run from
        // these screens.
        closeBtn.setOnClickListener(v -> finish());
        card.addView(closeBtn, closeLp);

        TextView icon = new TextView(this);
        icon.setText("\uD83D\uDC64");
        icon.setTextSize(40);
        icon.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        iconLp.topMargin = dpToPx(8);
        card.addView(icon, iconLp);

        TextView message = new TextView(this);
        message.setText("Vui lòng nâng cấp tài khoản khách trước khi xác minh danh tính");
        message.setTextColor(0xFF1A1B2E);
        message.setTextSize(15);
        message.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams messageLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        messageLp.topMargin = dpToPx(14);
        card.addView(message, messageLp);

        Button upgradeButton = new Button(this);
        upgradeButton.setText("Nâng cấp tài khoản");
        upgradeButton.setAllCaps(false);
        upgradeButton.setTextColor(Color.WHITE);
        upgradeButton.setTextSize(16);
        upgradeButton.setTypeface(null, Typeface.BOLD);
        upgradeButton.setBackground(getResources().getDrawable(R.drawable.vlplay_btn_bg));
        LinearLayout.LayoutParams upgradeLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(52));
        upgradeLp.topMargin = dpToPx(24);
        upgradeButton.setOnClickListener(v -> {
            // The upgrade screen replaces this one. This activity finishes rather than waiting for
            // the upgrade result.
            startActivity(new Intent(this, VLPlayGuestUpgradeActivity.class));
            finish();
        });
        card.addView(upgradeButton, upgradeLp);
        return root;
    }

    /** Card telling a guest that the identity is already verified. */
    private View buildVerifiedView() {
        FrameLayout root = new FrameLayout(this);
        root.setPadding(dpToPx(20), dpToPx(20), dpToPx(20), dpToPx(20));

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(getResources().getDrawable(R.drawable.vlplay_identity_dialog_bg));
        card.setPadding(dpToPx(22), dpToPx(14), dpToPx(22), dpToPx(24));
        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        cardLp.gravity = Gravity.CENTER;
        root.addView(card, cardLp);

        ImageView closeBtn = new ImageView(this);
        closeBtn.setImageResource(R.drawable.vlplay_close_red);
        closeBtn.setBackground(getResources().getDrawable(R.drawable.vlplay_close_bg));
        closeBtn.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
        LinearLayout.LayoutParams closeLp = new LinearLayout.LayoutParams(dpToPx(32), dpToPx(32));
        closeLp.gravity = Gravity.END;
        closeBtn.setOnClickListener(v -> finish());
        card.addView(closeBtn, closeLp);

        TextView icon = new TextView(this);
        icon.setText("\u2705");
        icon.setTextSize(40);
        icon.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        iconLp.topMargin = dpToPx(8);
        card.addView(icon, iconLp);

        TextView title = new TextView(this);
        title.setText("Đã xác minh danh tính");
        title.setTextColor(0xFF1A1B2E);
        title.setTextSize(18);
        title.setTypeface(null, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleLp.topMargin = dpToPx(12);
        card.addView(title, titleLp);

        TextView message = new TextView(this);
        message.setText("Tài khoản của bạn đã hoàn tất xác minh danh tính.");
        message.setTextColor(0xFF6B7280);
        message.setTextSize(15);
        message.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams messageLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        messageLp.topMargin = dpToPx(8);
        card.addView(message, messageLp);

        Button closeButton = new Button(this);
        closeButton.setText("Đóng");
        closeButton.setAllCaps(false);
        closeButton.setTextColor(Color.WHITE);
        closeButton.setTextSize(16);
        closeButton.setTypeface(null, Typeface.BOLD);
        closeButton.setBackground(getResources().getDrawable(R.drawable.vlplay_btn_bg));
        LinearLayout.LayoutParams closeButtonLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(52));
        closeButtonLp.topMargin = dpToPx(24);
        closeButton.setOnClickListener(v -> finish());
        card.addView(closeButton, closeButtonLp);
        return root;
    }

    /**
     * This runs only after a successful identity PUT when requiresAa was true. The card is left
     * out when it is empty, which happens when the config does not require it.
     */
    private void sendZenvaRioVerification() {
        // Activate AA on the server after the identity update with
        // fullName + dob + identityCard (when present).
        try {
            JSONObject body = new JSONObject();
            body.put("fullName", fullName);
            body.put("dob", dob);
            if (identityCard != null && !identityCard.isEmpty()) {
                body.put("identityCard", identityCard);
            }

            String token = "Bearer " + SdkUtils.getSdkClient(this).getString(SdkConfig.ACCESS_TOKEN_KEY);
            requestSender.sendRequestWithExtra(
                    action.ActionType.TYPE_ACTION_AA_IDENTITY_VERIFICATION,
                    body,
                    "/api/v1/anti-addiction/identity-verification",
                    "POST",
                    token);
        } catch (Exception e) {
            SdkUtils.logDebug("VLPlayIdentityActivity seedAA: " + e.getMessage());
        }
    }

    /**
     * Validation runs in this fixed order and stops at the first failure, showing one notice:
     * name, identity card (when required), birth date, age, address, place of grant and issue date
     * (when required), bound phone, confirmation box. The card, address and place values are read
     * even when their fields are hidden, but they are only checked and sent when requiresIdCard()
     * is true.
     */
    private void submitIdentity() {
        String name = nameInput.getText().toString().trim();
        String card = cardInput.getText().toString().trim();
        String address = addressInput.getText().toString().trim();
        String grantPlace = grantPlaceInput.getText().toString().trim();

        if (name.isEmpty()) {
            showNotice("Vui lòng nhập đầy đủ thông tin");
            return;
        }
        // Reject names that fail the name-format check.
        if (!InputValidator.isValidFullName(name)) {
            showNotice("Họ tên không hợp lệ. Vui lòng nhập tên thật (chỉ chữ cái và khoảng trắng)");
            return;
        }

        boolean needIdCard = requiresIdCard();
        if (needIdCard) {
            if (card.isEmpty()) {
                showNotice("Vui lòng nhập đầy đủ thông tin");
                return;
            }
            if (!InputValidator.isValidIdCard(card)) {
                showNotice("Số CMND (9 số) hoặc CCCD (12 số) không hợp lệ");
                return;
            }
        }
        if (!birthDateSet) {
            showNotice("Vui lòng nhập đầy đủ thông tin");
            return;
        }
        if (!isOldEnough()) {
            int minAge = getMinAge();
            showNotice(minAge > 0
                    ? "Ngày sinh không hợp lệ. Bạn phải đủ " + minAge + " tuổi để sử dụng ứng dụng này."
                    : "Ngày sinh không hợp lệ.");
            return;
        }
        if (needIdCard) {
            if (address.isEmpty()) {
                showNotice("Vui lòng nhập đầy đủ thông tin");
                return;
            }
            if (grantPlace.isEmpty()) {
                showNotice("Vui lòng nhập đầy đủ thông tin");
                return;
            }
            if (!issueDateSet) {
                showNotice("Vui lòng nhập đầy đủ thông tin");
                return;
            }
            // Issue date must be between 1990 and today and after the birth date.
            int issueCheck = checkIssueDate();
            if (issueCheck == 1) {
                showNotice("Ngày cấp không hợp lệ. Ngày cấp phải từ năm 1990 đến hôm nay");
                return;
            }
            if (issueCheck == 2) {
                showNotice("Ngày cấp phải sau ngày sinh");
                return;
            }
        }
        // A phone must be bound through the dialog first. The label seeded from the user model or
        // the detail response also counts.
        if (phone.isEmpty()) {
            showNotice("Vui lòng liên kết số điện thoại trước khi xác minh");
            return;
        }
        // The checkbox is optional in the layout. When it is absent, this check is skipped.
        if (confirmCheckBox != null && !confirmCheckBox.isChecked()) {
            showNotice("Vui lòng xác nhận thông tin chính xác trước khi tiếp tục");
            return;
        }

        try {
            String isoDob = formatIsoDate(birthDay, birthMonth, birthYear);
            JSONObject body = new JSONObject();
            body.put("fullName", name);
            body.put("dob", isoDob);
            if (needIdCard) body.put("identityCard", card);
            if (needIdCard) {
                body.put("address", address);
                body.put("placeOfGrant", grantPlace);
                body.put("issueDate", formatIsoDate(issueDay, issueMonth, issueYear));
            }

            // The values are stashed here because sendZenvaRioVerification() runs later from the update
            // callback and needs the same name, ISO birth date and card. requiresAa is also fixed
            // at submit time, so a config change after this point does not alter which step
            // follows a successful update.
            this.fullName = name;
            this.dob = isoDob;
            this.identityCard = needIdCard ? card : "";
            app.demo.SdkConfig cfg = SdkConfigManager.getConfig();
            this.requiresAa = cfg != null && cfg.isZenvaRio();
            String accountId = SdkUtils.getSdkClient(this).getString(SdkConfig.ACCOUNT_ID_KEY);
            String token = "Bearer " + SdkUtils.getSdkClient(this).getString(SdkConfig.ACCESS_TOKEN_KEY);
            // Disabled until a callback arrives: onError and onVerificationSuccess
            // re-enable it, and the catch below re-enables it if the body cannot be built. This
            // blocks a second PUT while one is in flight.
            submitButton.setEnabled(false);
            requestSender.sendRequestWithExtra(
                    action.ActionType.TYPE_ACTION_UPDATE_ACCOUNT,
                    body,
                    "/api/v1/detail/updateInfo/" + accountId,
                    "PUT",
                    token);
        } catch (Exception e) {
            submitButton.setEnabled(true);
            SdkUtils.logDebug("VLPlayIdentityActivity submit: " + e.getMessage());
        }
    }

    private void showNotice(String message) {
        VLPlaySDKManager.emitHostNotice(message, false);
    }

    // ── Issue-date validator (dual guard, both 1990..now and > dob) ───────
    // Returns:
    //   0 = ok (in range AND strictly after dob)
    //   1 = issue date is out of range (before 1990 or in the future)
    //   2 = issue date is in range but not strictly after dob
    private int checkIssueDate() {
        Calendar issue = Calendar.getInstance();
        issue.clear();
        issue.set(issueYear, issueMonth, issueDay);

        Calendar min = Calendar.getInstance();
        min.clear();
        min.set(1990, Calendar.JANUARY, 1);

        Calendar now = Calendar.getInstance();

        if (issue.before(min) || issue.after(now)) {
            return 1;
        }

        // An issue date equal to the birth date returns 2. submitIdentity() only calls this after
        // birthDateSet is true.
        if (birthDateSet) {
            Calendar dob = Calendar.getInstance();
            dob.clear();
            dob.set(birthYear, birthMonth, birthDay);
            // issue must be STRICTLY after dob.
            if (!issue.after(dob)) {
                return 2;
            }
        }

        return 0;
    }
}
