/*
 * Drives the sign-up tab. It reads username, password and confirmation, checks them in a fixed
 * order, and posts a register request through VLPlayConnection, with this fragment as the
 * ApiCallback that receives the reply. onViewCreated must run first: it binds the views, wires the
 * clicks and creates the apiClient that submitSignup sends through. On a register success,
 * onSuccess stores tokens and account fields in the SDK client storage and in
 * VLPlaySDKManager.userModel. It then either hands off to LoginActivity's email-code panel or
 * calls the static onLoginSuccess, which notifies listeners, finishes the activity and records
 * tracking events.
 */
package account;

import res.ColorRes;
import res.DrawableRes;
import res.IdRes;
import res.LayoutRes;
import res.StringRes;

import app.sdk.JsonUnwrap;
import app.sdk.SdkConfig;
import app.sdk.SdkUtils;

import app.demo.SdkConfigManager;

import app.network.VLPlayConnection;

import api.ApiCallback;

import action.ActionType;

import analytics.AppsFlyerTracker;
import analytics.AttributionHelper;

import validation.InputValidator;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.vlplay.vn.activity.LoginActivity;
import sdk.vlplay.vn.fab.VLPlayFAB;
import sdk.vlplay.vn.tracking.VLPlaySDKManager;

/**
 * One object both handles every button tap, as the OnClickListener, and receives the result of its
 * own register request, as the ApiCallback passed to VLPlayConnection.
 */
public class SignupTabFragment extends Fragment implements View.OnClickListener, ApiCallback {

    private View rootView;
    private EditText usernameInput, passwordInput, confirmPasswordInput;
    private ImageView passwordToggle, confirmToggle;
    private TextView confirmErrorView, errorText, passwordErrorText, termsText, loginLink;
    private View promoView;
    private CheckBox termsCheckBox;
    private Button signUpButton;
    private View guestButton, googleButton, facebookButton;
    /**
     * Receives tab switches and social or guest login requests. It may stay unset, so every use
     * checks it for null.
     */
    private LoginTabFragment.LoginListener listener;
    private VLPlayConnection apiClient;

    /**
     * Filled with trimmed text by validateInputs and read later by submitSignup for the payload
     * and by onSuccess, which stores the password.
     */
    private String confirmPassword, username, password;
    /**
     * True means the field is masked. The first tap on a toggle therefore takes the reveal branch.
     */
    private boolean confirmHidden = true;
    private boolean passwordHidden = true;
    /**
     * Makes the first-focus tracking event fire at most once per fragment instance, even if the
     * field gains focus again.
     */
    private boolean focusHandled = false;

    /**
     * Builds the agreement text under the confirm-password field, with clickable
     * terms and privacy links.
     */
    private void setupTermsText(Activity activity) {
        String prefix = getString(StringRes.vlplay_have_read_and);
        String terms = getString(StringRes.vlplay_menu_terms);
        String middle = getString(StringRes.vlplay_and);
        String privacy = getString(StringRes.vlplay_privacy_short);

        String full = prefix + terms + middle + privacy;
        SpannableString spannable = new SpannableString(full);

        // Offsets follow the order of concatenation, and span ends are exclusive. For example,
        // with a prefix of 10 chars, terms of 6, middle of 4 and privacy of 7, the terms span
        // covers 10 to 16 and the privacy span covers 20 to 27.
        int termsStart = prefix.length();
        int termsEnd = termsStart + terms.length();
        int privacyStart = termsEnd + middle.length();
        int privacyEnd = privacyStart + privacy.length();

        int primary = ContextCompat.getColor(activity, ColorRes.vl_play_form_link);

        // Terms link: colored, bold and clickable.
        spannable.setSpan(new ForegroundColorSpan(primary), termsStart, termsEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new StyleSpan(Typeface.BOLD), termsStart, termsEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The ClickableSpan opens the page on tap. Its updateDrawState keeps the base styling from
        // super and then turns the underline off.
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                openUrl("https://www.portal.example/vi/terms");
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        }, termsStart, termsEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Privacy link: colored, bold and clickable.
        spannable.setSpan(new ForegroundColorSpan(primary), privacyStart, privacyEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new StyleSpan(Typeface.BOLD), privacyStart, privacyEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                openUrl("https://www.portal.example/vi/privacy");
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        }, privacyStart, privacyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        termsText.setText(spannable);
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpans, so the
        // links would not respond.
        termsText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void setListener(LoginTabFragment.LoginListener l) {
        this.listener = l;
    }

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater,
                                          android.view.ViewGroup container,
                                          android.os.Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutRes.vl_play_fragment_signup_tab, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull android.view.View view, @Nullable android.os.Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Activity activity = getActivity();
        // With no host activity the method stops here, so no listeners, terms text or apiClient
        // are set up.
        if (activity == null) return;

        activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Must come before the listener wiring below, because the view fields stay null until
        // initViews assigns them.
        initViews(view);

        // Setup click listeners
        signUpButton.setOnClickListener(this);
        passwordToggle.setOnClickListener(this);
        confirmToggle.setOnClickListener(this);
        loginLink.setOnClickListener(this);
        googleButton.setOnClickListener(this);
        facebookButton.setOnClickListener(this);
        guestButton.setOnClickListener(this);

        app.demo.SdkConfig config = SdkConfigManager.getConfig();
        // A missing config counts as guest login enabled, so the promo view is shown in that case.
        boolean guestLoginEnabled = config == null || config.isGuestLogin();
        if (promoView != null)
            promoView.setVisibility(guestLoginEnabled ? android.view.View.VISIBLE : android.view.View.GONE);

        // Track the first focus on the username field
        usernameInput.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && !focusHandled) {
                focusHandled = true;
                AppsFlyerTracker.trackRegisterInputAccount();
            }
        });

        setupTermsText(activity);

        // Created last and given this fragment as callback, so register responses arrive in
        // onSuccess or onError.
        apiClient = new VLPlayConnection(activity, this);
    }

    private void initViews(@NonNull android.view.View view) {
        usernameInput = view.findViewById(IdRes.et_usn_signup);
        passwordInput = view.findViewById(IdRes.et_pwd_signup);
        confirmPasswordInput = view.findViewById(IdRes.et_cf_pwd);
        passwordErrorText = view.findViewById(IdRes.tv_pwd_error);
        confirmErrorView = view.findViewById(IdRes.iv_cf_error);
        errorText = view.findViewById(IdRes.tv_signup_error);
        termsText = view.findViewById(IdRes.tv_terms);
        loginLink = view.findViewById(IdRes.link_login);
        passwordToggle = view.findViewById(IdRes.toggle_pwd_signup);
        confirmToggle = view.findViewById(IdRes.pwd_toggle_cf_signup);
        termsCheckBox = view.findViewById(IdRes.chk_terms);
        signUpButton = view.findViewById(IdRes.btn_signup);
        googleButton = view.findViewById(IdRes.btn_google);
        facebookButton = view.findViewById(IdRes.btn_fb);
        guestButton = view.findViewById(IdRes.btn_guest);
        promoView = view.findViewById(IdRes.promo_view);
    }

    /**
     * Returns at the first failed check, in this order: all fields filled, username rule, password
     * rule, matching confirmation, terms accepted. It also stores the trimmed values in the
     * fields, so "  bob " is kept as "bob".
     */
    private boolean validateInputs() {
        username = usernameInput.getText().toString().trim();
        password = passwordInput.getText().toString().trim();
        confirmPassword = confirmPasswordInput.getText().toString().trim();

        // Hides the previous errors first, so only the error from this run stays visible.
        clearErrors();

        if (username.isEmpty() || password.isEmpty() || confirmPassword.isEmpty()) {
            showError(getString(StringRes.vlplay_error_emty_3));
            return false;
        }

        if (!InputValidator.isValidUsername(username)) {
            showError(getString(StringRes.vlplay_error_username));
            return false;
        }

        if (!InputValidator.isValidPassword(password)) {
            // A weak password is shown on the password field itself, not in the shared error line.
            showPasswordError(true); // Only show on the password field
            return false;
        }

        // Both values are already trimmed, so "abc123 " and "abc123" count as equal.
        if (!password.equals(confirmPassword)) {
            showConfirmError(true);
            return false;
        }

        if (!termsCheckBox.isChecked()) {
            showError(getString(StringRes.vlplay_tearm));
            return false;
        }

        return true;
    }

    private void clearErrors() {
        if (errorText != null) errorText.setVisibility(View.GONE);
        if (confirmErrorView != null) confirmErrorView.setVisibility(View.GONE);
        // Clearing also restores the normal input background and sets the hint text to the success
        // color.
        showPasswordError(false); // Clear password error specifically
    }

    private void showPasswordError(boolean show) {
        // Does nothing until initViews has bound both views.
        if (passwordInput == null || passwordErrorText == null) return;

        passwordInput.setBackgroundResource(show ? DrawableRes.vl_play_bg_input_error : DrawableRes.vl_play_bg_input);
        passwordErrorText.setVisibility(show ? View.VISIBLE : View.GONE);

        Activity activity = getActivity();
        if (activity != null) {
            // The color changes even when hiding, so the text takes the success color whenever it
            // is shown later.
            int color = ContextCompat.getColor(activity, show ? ColorRes.vl_play_error : ColorRes.vl_play_success);
            passwordErrorText.setTextColor(color);
        }
    }

    private void showConfirmError(boolean show) {
        if (confirmErrorView != null)
            confirmErrorView.setVisibility(show ? View.VISIBLE : View.GONE);
        if (confirmPasswordInput != null)
            confirmPasswordInput.setBackgroundResource(show ? DrawableRes.vl_play_bg_input_error : DrawableRes.vl_play_bg_input);
    }

    private void showError(String message) {
        // All general errors share this one TextView, so a new message replaces the old one.
        if (errorText == null) return;
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
    }

    private void togglePasswordVisibility() {
        // A null transformation shows the password as plain text. Restoring
        // PasswordTransformationMethod masks it again.
        if (passwordHidden) {
            passwordToggle.setImageResource(DrawableRes.vl_play_ic_show);
            passwordInput.setTransformationMethod(null);
            passwordHidden = false;
        } else {
            passwordToggle.setImageResource(DrawableRes.vl_play_ic_hide);
            passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            passwordHidden = true;
        }
    }

    private void toggleConfirmVisibility() {
        if (confirmHidden) {
            confirmToggle.setImageResource(DrawableRes.vl_play_ic_show);
            confirmPasswordInput.setTransformationMethod(null);
            confirmHidden = false;
        } else {
            confirmToggle.setImageResource(DrawableRes.vl_play_ic_hide);
            confirmPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            confirmHidden = true;
        }
    }

    private void notifySocialLogin(String provider) {
        if (listener != null) {
            listener.onSocialLoginRequested(provider);
        }
    }

    @Override
    public void onClick(android.view.View v) {
        // Dispatches on view id, since one listener serves every clickable view.
        int id = v.getId();

        if (id == IdRes.btn_signup) {
            // Tracked before validation, so attempts that fail validation are counted as submits
            // too.
            AppsFlyerTracker.trackRegisterSubmit();
            if (validateInputs()) {
                submitSignup();
            }
        } else if (id == IdRes.toggle_pwd_signup) {
            togglePasswordVisibility();
        } else if (id == IdRes.pwd_toggle_cf_signup) {
            toggleConfirmVisibility();
        } else if (id == IdRes.link_login) {
            // Switch to the login tab
            if (listener != null) listener.onTabRequested(0);
        } else if (id == IdRes.btn_google) {
            // Only the provider name is forwarded. The listener carries out the actual login.
            notifySocialLogin("google");
        } else if (id == IdRes.btn_fb) {
            notifySocialLogin("facebook");
        } else if (id == IdRes.btn_guest) {
            notifySocialLogin("guest");
        }
    }

    /**
     * Builds a payload with username, password and a nested "system" object of client and device
     * fields, then lets AttributionHelper add attribution data. A JSONException is only logged: no
     * request is sent and no error is shown.
     */
    private void submitSignup() {
        Context context = getActivity();
        if (context == null) return;

        try {
            JSONObject payload = new JSONObject();
            JSONObject systemInfo = new JSONObject();

            payload.put("username", username);
            payload.put("password", password);

            systemInfo.put("clientId", SdkConfig.clientId);
            systemInfo.put("clientSecret", SdkConfig.clientSecret);
            systemInfo.put("deviceType", "mobile");
            systemInfo.put("deviceModel", SdkConfig.deviceModel);
            systemInfo.put("manufacturer", SdkConfig.manufacturer);
            systemInfo.put("systemVersion", SdkConfig.osVersion);
            systemInfo.put("clientIP", SdkConfig.clientIp);
            systemInfo.put("sdkVersion", SdkConfig.SDK_VERSION);
            systemInfo.put("bundleID", context.getPackageName());
            systemInfo.put("gameVersion", SdkConfig.GAME_VERSION);
            systemInfo.put("operatingSystem", "ANDROID");

            payload.put("system", systemInfo);
            AttributionHelper.attachAttribution(context, payload);

            // Tagged with the register action type, which onSuccess and onError use to filter the
            // responses meant for them.
            apiClient.sendRequest(ActionType.TYPE_ACTION_REGISTER, payload, "/api/v1/signup", "POST");
        } catch (JSONException e) {
            SdkUtils.logDebug("SignupTabFragment: " + e.getMessage());
        }
    }

    @Override
    public void onSuccess(ActionType actionType, String data) {
        // Ignores responses for any other action sent through this callback.
        if (actionType != ActionType.TYPE_ACTION_REGISTER) return;
        try {
            // The useful content sits under a top-level "data" object. If it is missing, the
            // method returns without any UI change.
            JSONObject jObject = new org.json.JSONObject(data).optJSONObject("data");
            if (jObject == null) return;

            JSONObject gameInfo = jObject.optJSONObject("gameInfo");
            JSONObject player = JsonUnwrap.getPlayerObject(jObject);
            JSONObject tokens = JsonUnwrap.getTokensObject(jObject);
            // Both gameInfo and player must be present. Otherwise nothing is stored and the user
            // stays on the form.
            if (gameInfo == null || player == null) return;

            String accessToken = tokens.optString("accessToken");
            String refreshToken = tokens.optString("refreshToken");
            String accountName = player.optString("username");
            // String.valueOf on opt turns a numeric id into text. A missing id becomes the text
            // "null".
            String accountId = String.valueOf(player.opt("id"));
            String email = player.optString("email");

            // All storing and navigation need a live activity. If the fragment is detached, the
            // parsed values are dropped.
            if (getActivity() != null) {
                String phone = player.optString("phone", "");

                // Stores the register action's code as the login type, next to the tokens and
                // account fields written below.
                SdkUtils.getSdkClient(getActivity()).putString("LOGIN_TYPE", String.valueOf(actionType.getCode()));
                SdkUtils.getSdkClient(getActivity()).putString(SdkConfig.ACCESS_TOKEN_KEY, accessToken);
                SdkUtils.getSdkClient(getActivity()).putString(SdkConfig.REFRESH_TOKEN_KEY, refreshToken);
                SdkUtils.getSdkClient(getActivity()).putString(SdkConfig.USERNAME_KEY, accountName);
                SdkUtils.getSdkClient(getActivity()).putString(SdkConfig.ACCOUNT_ID_KEY, accountId);
                AttributionHelper.recordBoundAccount(getActivity(), accountId);
                SdkUtils.getSdkClient(getActivity()).putString(SdkConfig.EMAIL_KEY, email);
                // This is the trimmed password kept by validateInputs when the form was submitted.
                SdkUtils.getSdkClient(getActivity()).putString(SdkConfig.PASSWORD_KEY, password);
                VLPlaySDKManager.UPDATE_PASS_SOCIAL = 1;

                VLPlaySDKManager.userModel.setAccessToken(accessToken);
                VLPlaySDKManager.userModel.setRefreshToken(refreshToken);
                VLPlaySDKManager.userModel.setAccountId(accountId);
                VLPlaySDKManager.userModel.setAccountName(accountName);
                VLPlaySDKManager.userModel.setEmail(email);
                VLPlaySDKManager.userModel.setPhone(phone);

                String warning = gameInfo.optString("msg");
                // optInt returns 0 when "status" is missing, and onLoginSuccess shows the message
                // as a popup only when the code is 0.
                int code = gameInfo.optInt("status");
                // 1. Read profile fields from the response
                String fullName = player.optString("fullName", "");
                String identityCard = player.optString("identityCard", "");
                // For example, fullName "A", identityCard "" and phone "09" give needUpdate true,
                // because one field is empty.
                String phoneCheck = player.optString("phone", "");

                // 2. The profile needs an update if any of these fields is empty
                boolean needUpdate = fullName.isEmpty() || identityCard.isEmpty() || phoneCheck.isEmpty();

                // 3. Save to the model
                VLPlaySDKManager.userModel.setNeedUpdateProfile(needUpdate);

                // An account with an email first confirms it in LoginActivity's code panel, which
                // then finishes the sign-in.
                if (!email.isEmpty() && getActivity() instanceof LoginActivity) {
                    ((LoginActivity) getActivity()).showSignupOtp(email, accountId, warning, code);
                } else {
                    // Taken when the account has no email or the host is not LoginActivity, so
                    // sign-in completes at once.
                    onLoginSuccess(getActivity(), accountId, warning, code);
                }
            }

        } catch (JSONException e) {
            SdkUtils.logDebug("SignupTabFragment: " + e.getMessage());
        }
    }

    @Override
    public void onError(ActionType actionType, int statusCode, String message, String errorData) {
        // Errors are handled only for register requests while the fragment is attached.
        if (getActivity() != null && actionType == ActionType.TYPE_ACTION_REGISTER) {
            SdkUtils.logDebug("Error: " + message);
            // Tracks the failure and tells the sign-in listener before showing the server message
            // in the shared error line.
            AppsFlyerTracker.trackRegisterFail(message);
            if (VLPlaySDKManager.getUserSignInListener() != null)
                VLPlaySDKManager.getUserSignInListener().onSignInFail();
            showError(message);
        }
    }

    /**
     * Any exception from startActivity, such as no app to handle the view intent, is logged and
     * the tap does nothing.
     */
    private void openUrl(String url) {
        Activity ctx = getActivity();
        if (ctx == null) return;
        try {
            ctx.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url)));
        } catch (Exception e) {
            SdkUtils.logDebug("SignupTabFragment openUrl: " + e.getMessage());
        }
    }

    /**
     * Static, with the activity passed in, so it does not depend on a fragment instance. Steps run
     * in this order: notify the listener, refresh the FAB config, then, if an activity is given,
     * set the external user id, request notification permission and finish. After that it starts a
     * session, runs the identity gate, may show the popup and records tracking.
     */
    public static void onLoginSuccess(Activity activity, String accountId, String warning, int code) {
        if (VLPlaySDKManager.getUserSignInListener() != null)
            VLPlaySDKManager.getUserSignInListener().onSignInSuccess();
        // Re-fetch the FAB config now that the user is signed in.
        try {
            // Catching Throwable keeps a config failure from stopping the remaining sign-in steps.
            VLPlayFAB.applyConfigFromCMS();
        } catch (Throwable t) {
            SdkUtils.logDebug("VLPlayFAB.applyConfigFromCMS post-login skipped: " + t.getMessage());
        }
        if (activity != null) {
            // Bind the stored account id as the OneSignal external user id,
            // before finish() while the activity is still alive.
            String storedAccountId = SdkUtils.getSdkClient(activity)
                    .getString(SdkConfig.ACCOUNT_ID_KEY);
            // Reads the id back from storage. A null value is passed on as an empty string.
            VLPlaySDKManager.setOneSignalExternalUserId(storedAccountId != null ? storedAccountId : "");

            VLPlaySDKManager.requestPostNotificationsPermissionIfNeeded(activity);
            // Runs after the steps that need a live activity.
            activity.finish();
        }
        VLPlaySDKManager.startZenvaRioSession();
        VLPlaySDKManager.runIdentityGate("", false);
        // For example, status 0 with msg "x" shows the popup, while status 1 or an empty msg shows
        // nothing.
        if (code == 0)
            if (warning != null && !warning.isEmpty())
                VLPlaySDKManager.showPopupGame(warning);

        // These calls run even when activity is null, so tracking does not depend on finishing the
        // screen.
        AppsFlyerTracker.setCustomerUserId(accountId);
        AppsFlyerTracker.trackRegisterSuccess();
        AppsFlyerTracker.trackRegisterCompleted();
    }
}
