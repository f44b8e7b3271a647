/*
 * Hosts the sign-in screen: a tabbed pager of login and signup fragments plus two overlay panels,
 * one for resetting a password with an emailed code and one for confirming a signup email with an
 * eight-digit code. Fragments call back through the listener methods, and the panels' buttons all
 * route through one click handler. Each form builds a JSON body that the connection client posts,
 * and the replies come back through onSuccess and onError, which branch on the action type. Panel
 * switches share one animated transition and are undone by the back key. Pending signup values and
 * two countdown timers live in fields between the request, resend and confirm steps, and are
 * cleared on return, on confirmation or on destroy.
 */
package sdk.vlplay.vn.activity;

import resources.ColorIds;
import resources.DrawableIds;
import resources.ViewIds;
import resources.LayoutIds;
import resources.StringIds;
import resources.StyleIds;

import adapter.LoginPagerAdapter;

import account.LoginTabFragment;
import account.SignupTabFragment;

import api.ApiCallback;

import action.ActionType;

import app.dialog.ImageButtonDialog;
import app.network.VLPlayConnection;
import app.sdk.SdkConfig;
import app.sdk.SdkUtils;
import app.util.LocaleUtil;

import analytics.AppsFlyerTracker;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.transition.ChangeBounds;
import androidx.transition.Fade;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.vlplay.vn.cuscontent.VLPlayMirrorAccessoryBar;
import sdk.vlplay.vn.tracking.VLPlaySDKManager;

public class LoginActivity extends AppCompatActivity implements LoginTabFragment.LoginListener, View.OnClickListener, ApiCallback {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Built in setupViewPager with the tab count, so it exists only after onCreate has added both
     * tabs.
     */
    private LoginPagerAdapter pagerAdapter;

    // Panels
    private ConstraintLayout loginPanel, registerPanel, resetPanel;

    private LinearLayout formContainer;

    private View loginView, registerView, resetView;
    private EditText otpInput;
    private Button confirmOtpButton;
    private TextView subtitleView;
    private TextView resendOtpView;
    private View resetBackButton;
    private View registerBackButton;
    /**
     * True means the new-password field is masked, so the first tap on its icon reveals the text;
     * confirmHidden does the same for the confirmation field.
     */
    private boolean passwordHidden = true;
    private boolean confirmHidden = true;

    private EditText emailInput;
    private Button sendResetButton, resetCountdownButton, resetSubmitButton;
    private ImageView passwordToggleIcon, confirmToggleIcon;
    private EditText codeInput;
    private EditText passwordInput;
    private EditText confirmPasswordInput;
    private TextView messageView;

    /**
     * Drives the countdown that stands in for the send-reset button; it is replaced on each reset
     * request and cancelled only in onDestroy.
     */
    private CountDownTimer otpTimer;

    // Auth client
    private VLPlayConnection authClient;

    /**
     * Must run before the visibility changes it animates, because beginDelayedTransition records
     * the current layout and animates the changes made before the next frame. Fade-out runs 0–120
     * ms, bounds 0–240 ms, and fade-in is delayed to 120–280 ms, so new views appear only after
     * old ones have faded; the set is ordered together and the delay alone staggers them.
     */
    private void beginLayoutTransition() {
        ViewGroup root = findViewById(android.R.id.content);
        // Returns without animating if the content root is missing, and the callers still change
        // visibility.
        if (root == null) return;
        TransitionSet set = new TransitionSet();
        set.setOrdering(TransitionSet.ORDERING_TOGETHER);
        set.addTransition(new Fade(Fade.OUT).setDuration(120));
        set.addTransition(new ChangeBounds().setDuration(240));
        set.addTransition(new Fade(Fade.IN).setDuration(160).setStartDelay(120));
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        TransitionManager.beginDelayedTransition(root, set);
    }

    /**
     * Cancels the resend countdown and clears the stored signup email and pending values, so nothing from
     * an earlier flow is reused.
     */
    private void returnToLogin() {
        // The reset panel also hosts the signup code form, so this is the exit path from code
        // entry; otpTimer is left running here.
        if (resendTimer != null) {
            resendTimer.cancel();
            // A cancelled countdown never reaches onFinish on its own, so it is run here to reset
            // the resend control.
            resendTimer.onFinish();
            resendTimer = null;
        }
        email = null;
        pendingAccountId = null;
        pendingWarning = null;
        beginLayoutTransition();
        resetPanel.setVisibility(View.GONE);
        resetView.setVisibility(View.GONE);
        loginPanel.setVisibility(View.VISIBLE);
        loginView.setVisibility(View.VISIBLE);
    }

    /**
     * Forces the window to fill the screen; it is applied again on configuration change because
     * the window size can be reset then.
     */
    private void applyFullscreenLayout() {
        Window w = getWindow();
        w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyFullscreenLayout();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies when the window decor is built.
        setTheme(StyleIds.loginTheme);
        super.onCreate(savedInstanceState);
        VLPlaySDKManager.applyOrientation(this);
        setFinishOnTouchOutside(false);

        // Fullscreen
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().setStatusBarContrastEnforced(false);
            getWindow().setNavigationBarContrastEnforced(false);
        }
        // Chế độ vẽ vào vùng notch/cutout (API 28+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Short-edges mode lets content draw into a display cutout along the short edges; it
            // is set before setContentView.
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        setContentView(LayoutIds.activityLogin);

        // Do not keep screen on
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Adjust-resize shrinks the window when the keyboard opens, so form fields above it stay
        // visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        loginPanel = findViewById(ViewIds.loginPanel);
        registerPanel = findViewById(ViewIds.registerPanel);
        resetPanel = findViewById(ViewIds.resetPanel);

        formContainer = findViewById(ViewIds.formContainer);

        loginView = findViewById(ViewIds.loginView);
        registerView = findViewById(ViewIds.registerView);
        resetView = findViewById(ViewIds.resetView);
        TextView versionText = findViewById(ViewIds.versionText);
        // The version label is optional in the layout, so a missing view is skipped; the views
        // below are used without checks and must exist.
        if (versionText != null) {
            versionText.setText("v" + SdkConfig.SDK_VERSION);
            versionText.setVisibility(View.VISIBLE);
        }

        // Signup OTP panel
        otpInput = findViewById(ViewIds.otpInput);
        confirmOtpButton = findViewById(ViewIds.confirmOtpButton);
        subtitleView = findViewById(ViewIds.subtitleText);
        resendOtpView = findViewById(ViewIds.resendOtpText);
        resetBackButton = findViewById(ViewIds.resetBackButton);

        // Reset panel views
        emailInput = findViewById(ViewIds.emailInput);
        codeInput = findViewById(ViewIds.codeInput);
        sendResetButton = findViewById(ViewIds.sendResetButton);
        resetCountdownButton = findViewById(ViewIds.resetCountdownButton);
        passwordToggleIcon = findViewById(ViewIds.passwordToggle);
        confirmToggleIcon = findViewById(ViewIds.confirmPasswordToggle);
        passwordInput = findViewById(ViewIds.passwordInput);
        confirmPasswordInput = findViewById(ViewIds.confirmPasswordInput);
        messageView = findViewById(ViewIds.messageText);
        registerBackButton = findViewById(ViewIds.registerBackButton);
        resetSubmitButton = findViewById(ViewIds.resetSubmitButton);

        VLPlayMirrorAccessoryBar.install(this);

        applyFullscreenLayout();

        // Posted to the decor view, so the tracking call runs after the current main-thread work,
        // once the content has been set.
        getWindow().getDecorView().post(() -> AppsFlyerTracker.trackLoginSceneSuccess());

        // Listeners
        sendResetButton.setOnClickListener(this);
        // Every control reports to the onClick dispatcher below, which tells them apart by view
        // id.
        passwordToggleIcon.setOnClickListener(this);
        confirmToggleIcon.setOnClickListener(this);
        registerBackButton.setOnClickListener(this);
        resetSubmitButton.setOnClickListener(this);
        confirmOtpButton.setOnClickListener(this);
        resendOtpView.setOnClickListener(this);
        resetBackButton.setOnClickListener(this);

        // Auth client
        authClient = new VLPlayConnection(this, this);

        tabLayout = findViewById(ViewIds.tabLayout);
        viewPager = findViewById(ViewIds.viewPager);


        // Exactly two tabs are added before setupViewPager, because the adapter takes its page
        // count from getTabCount.
        tabLayout.addTab(tabLayout.newTab());
        tabLayout.addTab(tabLayout.newTab());
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        setupViewPager();
    }

    private void setupViewPager() {
        pagerAdapter = new LoginPagerAdapter(getSupportFragmentManager(), this, tabLayout.getTabCount(), this);
        viewPager.setAdapter(pagerAdapter);
        // The first listener moves the tab indicator when the user swipes; the second forwards the
        // page to selectTab for tracking.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        // Reports the starting page once; with currentSelectedTab at -1, page 0 triggers the
        // login-start event.
        selectTab(viewPager.getCurrentItem());
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // A tab tap animates the layout and then sets the page, which reaches selectTab
                // through onPageSelected; a swipe that selects the tab sets the page it is already
                // on.
                beginLayoutTransition();
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    // ───────────── Navigation ─────────────

    private void showLoginPanel(boolean show) {
        // Swaps the login panel for the panel opened by a forgot-password request: true restores
        // login and false shows the other panel.
        beginLayoutTransition();
        loginPanel.setVisibility(show ? View.VISIBLE : View.GONE);
        loginView.setVisibility(show ? View.VISIBLE : View.GONE);
        registerPanel.setVisibility(show ? View.GONE : View.VISIBLE);
        registerView.setVisibility(show ? View.GONE : View.VISIBLE);

        // On entering that panel, a stale message is hidden and the confirmation field is emptied.
        if (!show) {
            if (messageView != null) messageView.setVisibility(View.GONE);
            if (confirmPasswordInput != null) confirmPasswordInput.setText("");
        }
    }

    // Xử lý QUÊN MẬT KHẨU

    private static final long OTP_RESEND_MS = 60_000;

    /**
     * The local email shadows the signup email field; it comes from the reset form and does not
     * change that field.
     */
    private void requestPasswordReset() {
        String email = emailInput.getText().toString().trim();
        if (messageView != null) messageView.setVisibility(View.GONE);

        // Empty or non-matching input shows the error and sends nothing, and the countdown is not
        // started.
        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showError(getString(StringIds.invalidEmail));
            return;
        }

        // The send button is hidden and the countdown shown before the request goes out, so a
        // second request cannot start during the 60 s; onFinish swaps them back whatever the reply
        // was.
        sendResetButton.setVisibility(View.GONE);
        resetCountdownButton.setVisibility(View.VISIBLE);
        // The cast is exact: 60,000 ms fits in an int.
        startOtpCountdown((int) OTP_RESEND_MS);
        try {
            JSONObject req = new JSONObject();
            req.put("email", email);
            authClient.sendRequest(ActionType.TYPE_ACTION_FORGOT_PASSWORD, req, "/api/v1/request-forgot-password", "POST");
        } catch (JSONException e) {
            SdkUtils.logDebug("LoginActivity: " + e.getMessage());
        }
    }

    // Xử lý confirm OTP
    private String email;
    /**
     * Kept with the account id and warning until the code is confirmed, then passed unchanged to
     * the signup fragment's login-success handler.
     */
    private int pendingCode;
    private String pendingAccountId, pendingWarning;
    private CountDownTimer resendTimer;

    /**
     * Opens the signup OTP panel for the email of a signup reply. The signup fragment's values
     * are kept until the code is confirmed, which finishes the sign-in with them.
     */
    public void showSignupOtp(String email, String accountId, String warning, int code) {
        this.email = email;
        pendingAccountId = accountId;
        pendingWarning = warning;
        pendingCode = code;
        subtitleView.setText(getString(StringIds.signupOtpSubtitle, email));
        beginLayoutTransition();
        loginPanel.setVisibility(View.GONE);
        loginView.setVisibility(View.GONE);
        resetPanel.setVisibility(View.VISIBLE);
        resetView.setVisibility(View.VISIBLE);
    }

    private void resendSignupOtp() {
        String email = this.email;
        // Sends nothing once the email has been cleared, for example after returnToLogin or a
        // confirmed code.
        if (email == null || email.isEmpty()) {
            return;
        }
        try {
            JSONObject req = new JSONObject();
            req.put("email", email);
            authClient.sendRequest(ActionType.TYPE_ACTION_REQUEST_EMAIL, req, "/api/v1/request-confirm-email", "POST");
        } catch (JSONException e) {
            SdkUtils.logDebug("LoginActivity signup OTP request: " + e.getMessage());
        }
    }

    /**
     * The code must be eight digits, which fit in an int (at most 99,999,999); anything else shows
     * the error and sends nothing.
     */
    private void confirmSignupOtp() {
        String codeText = otpInput.getText().toString().trim();
        if (!codeText.matches("[0-9]{8}")) {
            // Invalid input shows a fixed error dialog whose listener does nothing.
            ImageButtonDialog dialog = new ImageButtonDialog(this, true, DrawableIds.iconError, "Mã xác thực phải gồm 8 chữ số");
            dialog.setListener(() -> {
            });
            dialog.show();
            return;
        }
        try {
            JSONObject req = new JSONObject();
            req.put("email", email);
            // The code goes out as a number, so leading zeros are dropped: "00012345" is sent as
            // 12345.
            req.put("code", Integer.parseInt(codeText));
            authClient.sendRequest(ActionType.TYPE_ACTION_CONFIRM_EMAIL, req, "/api/v1/confirm-email", "POST");
        } catch (JSONException | NumberFormatException e) {
            SdkUtils.logDebug("LoginActivity signup OTP confirm: " + e.getMessage());
        }
    }

    private void startResendCountdown() {
        // The earlier timer is cancelled so two countdowns never write to the same label.
        if (resendTimer != null) {
            resendTimer.cancel();
        }
        resendOtpView.setEnabled(false);
        // 30 s in 1 s ticks; the link stays disabled until onFinish restores its text and enables
        // it.
        resendTimer = new CountDownTimer(30000, 1000) {
            public void onTick(long ms) {
                // Integer division truncates, so 29,400 ms left shows as 29.
                long sec = ms / 1000;
                resendOtpView.setText("Gửi lại mã (" + sec + "s)");
            }

            public void onFinish() {
                resendOtpView.setText("Gửi lại mã");
                resendOtpView.setEnabled(true);
            }
        }.start();
    }

    private void startOtpCountdown(int duration) {
        // A new timer is made on each call, and it is cancelled only in onDestroy.
        otpTimer = new CountDownTimer(duration, 1000) {
            @Override
            public void onTick(long ms) {
                // Formats the time left as minutes and seconds, each without the larger unit: at
                // 60,000 ms this gives 1 − 0 minutes and 60 − 60 seconds, "01:00"; at 59,500 ms it
                // gives "00:59".
                String t = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(ms) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(ms)), TimeUnit.MILLISECONDS.toSeconds(ms) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(ms)));
                resetCountdownButton.setText(t);
            }

            @Override
            public void onFinish() {
                resetCountdownButton.setVisibility(View.GONE);
                sendResetButton.setVisibility(View.VISIBLE);
            }
        }.start();
    }

    // Mật Khẩu móc mắt
    private void togglePasswordVisibility() {
        if (passwordHidden) {
            passwordToggleIcon.setImageResource(DrawableIds.iconPasswordVisible);
            // A null transformation shows the text in plain form; the icon and flag change with it
            // so the next tap masks it again.
            passwordInput.setTransformationMethod(null);
            passwordHidden = false;
        } else {
            passwordToggleIcon.setImageResource(DrawableIds.iconPasswordHidden);
            passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            passwordHidden = true;
        }
    }

    private void toggleConfirmPasswordVisibility() {
        if (confirmHidden) {
            confirmToggleIcon.setImageResource(DrawableIds.iconPasswordVisible);
            confirmPasswordInput.setTransformationMethod(null);
            confirmHidden = false;
        } else {
            confirmToggleIcon.setImageResource(DrawableIds.iconPasswordHidden);
            confirmPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            confirmHidden = true;
        }
    }

    private void submitNewPassword() {
        // Both passwords are trimmed before checking, so leading or trailing spaces are never part
        // of the new password.
        String password = passwordInput.getText().toString().trim();
        String confirmPassword = confirmPasswordInput.getText().toString().trim();
        String codeText = codeInput.getText().toString().trim();

        if (messageView != null) messageView.setVisibility(View.GONE);

        // Checks run in order (missing field, under 8 characters, mismatch) and the first failure
        // is the only one shown.
        if (password.isEmpty() || confirmPassword.isEmpty() || codeText.isEmpty()) {
            showError(getString(StringIds.missingFields));
            return;
        }
        if (password.length() < 8) {
            showError(getString(StringIds.passwordTooShort));
            return;
        }
        if (!password.equals(confirmPassword)) {
            showError(getString(StringIds.passwordMismatch));
            return;
        }
        // The email is read back from the reset form without re-checking; it was validated when
        // the code was requested.
        String reqEmail = emailInput.getText().toString().trim();
        try {
            JSONObject req = new JSONObject();
            req.put("email", reqEmail);
            req.put("password", password);
            // Unlike signup confirmation, the reset code is sent as the text typed.
            req.put("code", codeText);
            authClient.sendRequest(ActionType.TYPE_ACTION_FORGOT_PASSWORD_CONFIRM, req, "/api/v1/forgot-password", "POST");
        } catch (JSONException e) {
            SdkUtils.logDebug("LoginActivity: " + e.getMessage());
        }
    }

    /**
     * The error colour is set on each call, since the same message view serves every form.
     */
    private void showError(String msg) {
        if (messageView == null) return;
        messageView.setText(msg);
        messageView.setTextColor(ContextCompat.getColor(this, ColorIds.errorText));
        messageView.setVisibility(View.VISIBLE);
    }

    /**
     * Starts at -1 so the first selectTab call with 0 or 1 always passes the duplicate check.
     */
    private int currentSelectedTab = -1;

    private void selectTab(int position) {
        // Repeat reports for the same page are dropped, so a swipe and a tap that land on one page
        // count once.
        if (currentSelectedTab == position) return;
        currentSelectedTab = position;
        if (position == 0) {
            AppsFlyerTracker.trackLoginStart();
        } else if (position == 1) {
            AppsFlyerTracker.trackRegisterStart();
        }
    }

    // ======================== API Callback ========================

    // --- Tab signup ---

    @Override
    public void onForgotPasswordRequested() {
        // The login fragment's forgot-password request opens the reset form through
        // showLoginPanel(false).
        showLoginPanel(false);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Hides the keyboard when a touch lifts or moves outside the focused text field; the event
        // is still passed on afterwards.
        View v = getCurrentFocus();
        if (v != null && (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE)) {
            // Views whose class name starts with android.webkit are excluded, even when they are
            // EditText instances.
            if (v instanceof EditText && !v.getClass().getName().startsWith("android.webkit.")) {
                int[] scLoc = new int[2];
                v.getLocationOnScreen(scLoc);
                // Moves the raw screen point into the field's parent coordinates: raw x plus the
                // field's left minus its screen x. A touch 10 px left of a field whose left edge
                // is 40 px gives 30, which is under 40 and so counts as outside.
                float x = ev.getRawX() + v.getLeft() - scLoc[0];
                float y = ev.getRawY() + v.getTop() - scLoc[1];
                if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom()) {
                    android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getApplicationWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onSuccess(ActionType actionType, String message) {
        if (actionType == ActionType.TYPE_ACTION_FORGOT_PASSWORD) {
            ImageButtonDialog dialog = new ImageButtonDialog(this, true, DrawableIds.iconSuccess, "Một mã xác thực đã được gửi đến email của bạn");
            dialog.setListener(new ImageButtonDialog.ImageButtonListener() {
                @Override
                public void onClick() {
                }
            });
            dialog.show();
        } else if (actionType == ActionType.TYPE_ACTION_REQUEST_EMAIL) {
            // OTP đã được gửi, không cần xử lý thêm
        } else if (actionType == ActionType.TYPE_ACTION_CONFIRM_EMAIL) {
            // The pending values are copied to locals before the fields are cleared, so the
            // handoff below still gets them.
            String accountId = pendingAccountId;
            String warning = pendingWarning;
            int code = pendingCode;
            if (resendTimer != null) {
                resendTimer.cancel();
                resendTimer = null;
            }
            email = null;
            pendingAccountId = null;
            pendingWarning = null;
            // Hands the saved signup values to the signup fragment's static handler, which
            // completes the sign-in.
            SignupTabFragment.onLoginSuccess(this, accountId, warning, code);
        } else if (actionType == ActionType.TYPE_ACTION_FORGOT_PASSWORD_CONFIRM) {
            ImageButtonDialog dialog = new ImageButtonDialog(this, false, DrawableIds.iconSuccess, "Mật khẩu của bạn đã được cập nhật");
            dialog.setListener(new ImageButtonDialog.ImageButtonListener() {
                @Override
                public void onClick() {
                    // Only after the user taps the dialog are the session and the social-update
                    // flag cleared, every reset field emptied, and the login panel shown.
                    SdkUtils.clearUserSession(LoginActivity.this);
                    VLPlaySDKManager.UPDATE_PASS_SOCIAL = 0;
                    passwordInput.setText("");
                    confirmPasswordInput.setText("");
                    codeInput.setText("");
                    emailInput.setText("");
                    showLoginPanel(true);
                }
            });
            dialog.show();
        }


    }

    @Override
    public void onTabRequested(int position) {
        // Ignored until onCreate has bound the pager.
        if (viewPager != null) {
            viewPager.setCurrentItem(position);
        }
    }

    @Override
    public void onSocialLoginRequested(String email) {
        // Chuyển sang tab Login (tab 0)
        currentSelectedTab = 0;
        if (viewPager != null) viewPager.setCurrentItem(0);
        if (pagerAdapter != null) {
            LoginTabFragment loginFragment = pagerAdapter.getLoginFragment();
            // The login fragment may not exist yet; if so, the login is not started.
            if (loginFragment != null) {
                loginFragment.startLogin(email);
            }
        }
    }

    @Override
    public void onError(ActionType actionType, int errorCode, String errorMessage, String responseBody) {
        // Every failed action shows the server message in a dialog that does nothing on tap; the
        // countdowns and visible panels stay as they are.
        ImageButtonDialog dialog = new ImageButtonDialog(this, true, DrawableIds.iconError, errorMessage);
        dialog.setListener(new ImageButtonDialog.ImageButtonListener() {
            @Override
            public void onClick() {

            }
        });
        dialog.show();

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale wrap happens before super, so every resource the activity loads uses the
        // wrapped configuration.
        super.attachBaseContext(LocaleUtil.wrapContext(newBase));
    }

    // ======================== OnClick ========================

    @Override
    public void onClick(View v) {
        if (v.getId() == ViewIds.registerBackButton) {
            showLoginPanel(true);
        } else if (v.getId() == ViewIds.sendResetButton) {
            requestPasswordReset();
        } else if (v.getId() == ViewIds.passwordToggle) {
            togglePasswordVisibility();
        } else if (v.getId() == ViewIds.confirmPasswordToggle) {
            toggleConfirmPasswordVisibility();
        } else if (v.getId() == ViewIds.resetSubmitButton) {
            submitNewPassword();
        } else if (v.getId() == ViewIds.confirmOtpButton) {
            confirmSignupOtp();
        } else if (v.getId() == ViewIds.resendOtpText) {
            // A tap is ignored while the link is disabled, that is, while a resend countdown is
            // running.
            if (resendOtpView.isEnabled()) {
                resendSignupOtp();
                startResendCountdown();
            }
        } else if (v.getId() == ViewIds.resetBackButton) {
            returnToLogin();
        }
    }

    @Override
    public void onBackPressed() {
        // The reset panel is checked first, so back from code entry returns to login before the
        // other panel or the activity is considered.
        if (resetPanel.getVisibility() == View.VISIBLE) {
            returnToLogin();
        } else if (registerPanel.getVisibility() == View.VISIBLE) {
            showLoginPanel(true);
        } else {
            super.onBackPressed();
        }
    }

    // ======================== Lifecycle ========================

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling both timers stops their ticks from touching the views of a destroyed
        // activity.
        if (otpTimer != null) {
            otpTimer.cancel();
            otpTimer = null;
        }
        if (resendTimer != null) {
            resendTimer.cancel();
            resendTimer = null;
        }
    }

}
