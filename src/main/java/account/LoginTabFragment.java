/*
 * Runs the login tab: it collects account and password input, starts Google, Facebook or Apple
 * sign-in or a guest signup, and posts each credential to the backend through VLPlayConnection,
 * which answers through onSuccess or onError. A successful answer is saved in two places: the SDK
 * client store (tokens, login type, profile fields) and the shared VLPlaySDKManager.userModel. It
 * is then recorded for analytics, and the host activity is finished. onViewCreated reads the
 * stored login type and token back and replays the last successful login with autoLogin set, so
 * analytics can tell automatic attempts from manual ones. User-started attempts (onClick,
 * startLogin) clear autoLogin and guestAccountLogin first.
 */
package account;

import app.applesignin.AppleSignInManager;
import app.applesignin.AppleSignInPayloads;
import app.applesignin.AppleSignInResult;

import app.sdk.JsonUnwrap;
import app.sdk.SdkConfig;
import app.sdk.SdkUtils;

import app.demo.SdkConfigManager;

import app.network.VLPlayConnection;

import facebooklogin.FacebookLoginManager;
import facebooklogin.FacebookLoginResult;

import api.ApiCallback;

import action.ActionType;

import app.dialog.ImageMessageDialog;

import app.util.ResultCodes;

import res.DrawableRes;
import res.IdRes;
import res.LayoutRes;
import res.StringRes;

import analytics.AppsFlyerTracker;
import analytics.AttributionHelper;

import facebook.FacebookAccessTokenHolder;
import facebook.FacebookConfig;
import facebook.FacebookLoginCallback;
import facebook.FacebookLoginError;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.Arrays;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.vlplay.vn.tracking.VLPlaySDKManager;

/**
 * Acts as its own click listener, API callback and Apple sign-in callback, so every apiClient
 * response and Apple redirect returns to this instance. apiClient is created only in
 * onViewCreated, so the login methods depend on the view having been created.
 */
public class LoginTabFragment extends Fragment implements View.OnClickListener, ApiCallback, AppleSignInManager.Callback {

    /**
     * Implemented by the host screen. This class calls onTabRequested with index 1 for the
     * register link and onForgotPasswordRequested for the forgot-password link.
     */
    public interface LoginListener {
        void onTabRequested(int tabIndex);

        void onForgotPasswordRequested();

        void onSocialLoginRequested(String provider);
    }


    /**
     * Replaced on each Facebook attempt. While it is non-null, onActivityResult forwards every
     * activity result to it.
     */
    private FacebookConfig facebookCallbackManager;
    private EditText accountInput;
    private EditText passwordInput;
    private Button loginButton;
    private View rootView;
    private View guestButton;
    private View googleButton;
    private View facebookButton;
    private TextView registerText;
    private TextView forgotPasswordText;

    @Nullable
    private TextView errorText;
    @Nullable
    private ImageView passwordToggle;
    @Nullable
    private View socialSection;
    /**
     * A tap while this is true removes the text transformation, which reveals the password, and
     * sets it to false. A tap while false restores PasswordTransformationMethod and sets it back
     * to true.
     */
    private boolean passwordVisible = true;
    /**
     * Makes the input-focus analytics event fire once per fragment instance, on whichever field
     * gains focus first.
     */
    private boolean focusHandled = false;
    /**
     * username and password are filled with trimmed field text by validateInput. loginWithAccount
     * receives them as arguments rather than reading the fields.
     */
    private String username;
    private String password;
    /**
     * Password waiting for server confirmation. onSuccess writes it to PASSWORD_KEY only for
     * TYPE_ACTION_LOGIN, so it must be set before loginWithAccount runs.
     */
    private String pendingPassword;
    private VLPlayConnection apiClient;
    private LoginListener listener;
    /**
     * Set from loginWithAccount's isGuest argument and cleared by each click or startLogin. When
     * true, onSuccess stores the guest-registration code as LOGIN_TYPE instead of the action's own
     * code.
     */
    private boolean guestAccountLogin = false;

    /** True while a launch auto-login is in flight. */
    private boolean autoLogin = false;

    private final int mode = 1;
    private static final OkHttpClient httpClient = new OkHttpClient();


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(LayoutRes.fragment_login_tab, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Activity act = getActivity();
        // Without a host activity nothing is bound, so neither listeners nor auto-login are set up
        // for this view.
        if (act == null) return;

        // Loại bỏ background đen mặc định của Dialog
        act.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Bind views
        accountInput = view.findViewById(IdRes.edt_account);
        passwordInput = view.findViewById(IdRes.edt_password);
        guestButton = view.findViewById(IdRes.btn_guest);
        socialSection = view.findViewById(IdRes.layout_social);
        facebookButton = view.findViewById(IdRes.btn_facebook);
        googleButton = view.findViewById(IdRes.btn_google);
        loginButton = view.findViewById(IdRes.btn_login);
        passwordToggle = view.findViewById(IdRes.img_password_toggle);
        registerText = view.findViewById(IdRes.txt_register);
        forgotPasswordText = view.findViewById(IdRes.txt_forgot_password);

        errorText = view.findViewById(IdRes.txt_error);

        // Set listener
        guestButton.setOnClickListener(this);
        facebookButton.setOnClickListener(this);
        googleButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        passwordToggle.setOnClickListener(this);
        registerText.setOnClickListener(this);
        forgotPasswordText.setOnClickListener(this);

        app.demo.SdkConfig cfg = SdkConfigManager.getConfig();
        // The social section is shown when no config is loaded or when the config allows guest
        // login, and hidden otherwise.
        boolean showSocial = cfg == null || cfg.isGuestLogin();

        if (socialSection != null) {
            socialSection.setVisibility(showSocial ? View.VISIBLE : View.GONE);
        }

        // Responses to every request sent through this client come back to onSuccess and onError
        // on this fragment.
        apiClient = new VLPlayConnection(act, this);
        // The Apple redirect (AppleCallbackActivity) reaches this tab. Nothing here builds the
        // authorize request, so no state is expected.
        AppleSignInManager.register(this, null);
        // LOGIN_TYPE holds the action code written by onSuccess after the last successful login.
        // Each branch below replays that kind of login with the credential saved then. For
        // example, if Facebook last succeeded, the stored value equals TYPE_ACTION_LOGIN_FB's code
        // and the saved access token is sent again. If nothing matches, the form stays for manual
        // input.
        String typeConn = SdkUtils.getSdkClient(act).getString("LOGIN_TYPE");
        SdkUtils.logDebug("TypeConnection: " + typeConn);
        if (typeConn != null && typeConn.equals(String.valueOf(ActionType.TYPE_ACTION_LOGIN_GOOGLE.getCode()))) {
            String token = SdkUtils.getSdkClient(act).getString("LOGIN_GOOGLE_TOKEN");
            // The ID token was saved by handleGoogleSignInResult. An empty token skips auto-login
            // and leaves the form in place.
            if (!token.isEmpty()) {
                autoLogin = true;
                AppsFlyerTracker.trackAutoLoginStart("google");
                loginWithGoogle(token);
            }
        } else if (typeConn != null && typeConn.equals(String.valueOf(ActionType.TYPE_ACTION_LOGIN_FB.getCode()))) {
            String token = SdkUtils.getSdkClient(act).getString("LOGIN_FACEBOOK_TOKEN");
            if (!token.isEmpty()) {
                autoLogin = true;
                AppsFlyerTracker.trackAutoLoginStart("facebook");
                loginWithFacebook(token);
            }
        } else if (typeConn != null && typeConn.equals(String.valueOf(ActionType.TYPE_ACTION_LOGIN_APPLE.getCode()))) {
            String code = SdkUtils.getSdkClient(act).getString("LOGIN_APPLE_TOKEN");
            if (!code.isEmpty()) {
                autoLogin = true;
                AppsFlyerTracker.trackAutoLoginStart("apple");
                // Only the authorization code is stored between launches, so the identity token
                // and full name go out as null on this replay.
                loginWithApple(code, null, null);
            }
        } else if (typeConn != null && (typeConn.equals(String.valueOf(ActionType.TYPE_ACTION_LOGIN.getCode())) || typeConn.equals(String.valueOf(ActionType.TYPE_ACTION_REGISTER.getCode())))) {
            // Account login and registration codes both replay as a password login.
            // pendingPassword is loaded here so a successful reply writes the same password back
            // to PASSWORD_KEY.
            String uname = SdkUtils.getSdkClient(act).getString(SdkConfig.USERNAME_KEY);
            pendingPassword = SdkUtils.getSdkClient(act).getString(SdkConfig.PASSWORD_KEY);
            if (uname != null && !uname.isEmpty()) {
                autoLogin = true;
                AppsFlyerTracker.trackAutoLoginStart("account");
                loginWithAccount(uname, pendingPassword, false);
            }
        } else if (typeConn != null && typeConn.equals(String.valueOf(ActionType.TYPE_ACTION_REGISTER_GUEST.getCode()))) {
            // A stored guest type starts a new guest signup rather than reusing the saved guest
            // username and password.
            autoLogin = true;
            AppsFlyerTracker.trackAutoLoginStart("guest");
            registerGuest();
        }


        // Shared by both inputs so that only the first focus gain on either field sends the input
        // analytics event.
        View.OnFocusChangeListener sharedFocusListener = (v, hasFocus) -> {
            if (hasFocus && !focusHandled) {
                focusHandled = true;
                AppsFlyerTracker.trackLoginInputAccount();
            }
        };
        accountInput.setOnFocusChangeListener(sharedFocusListener);
        passwordInput.setOnFocusChangeListener(sharedFocusListener);

        // This replaces the shared listener set on the password field just above. It therefore
        // calls the shared listener itself to keep the one-shot event, then asks for the soft
        // keyboard.
        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    // EditText is focused
                    SdkUtils.logDebug("Pass Focus");
                    sharedFocusListener.onFocusChange(view, true);

                    showKeyboard(getActivity(),passwordInput);

                } else {
                    // EditText lost focus
                    SdkUtils.logDebug("Pass Lost focus");
                }
            }
        });
    }

    public void setListener(LoginListener l) {
        listener = l;
    }

    @Override
    public void onClick(View view) {
        // Any tap counts as a manual action, so later results are reported as manual logins and
        // not as a guest-typed login.
        guestAccountLogin = false;
        autoLogin = false;
        if (view.getId() == IdRes.btn_google) {
            AppsFlyerTracker.trackThirdLoginClicked("google");
            // Reports the missing client ID to analytics before startGoogleLogin's own check,
            // which only logs.
            String googleClientId = SdkConfig.googleClientId;
            if (googleClientId == null || googleClientId.isEmpty()) {
                AppsFlyerTracker.trackThirdLoginCallbackFail("google", "missing_client_id");
                return;
            }
            startGoogleLogin();

        } else if (view.getId() == IdRes.btn_facebook) {
            AppsFlyerTracker.trackThirdLoginClicked("facebook");
            // Đăng xuất phiên Facebook cũ trước để luôn mở flow consent.
            if (FacebookAccessTokenHolder.getCurrent() != null) {
                FacebookLoginManager.getInstance().logOut();
            }

            startFacebookLogin();

        } else if (view.getId() == IdRes.btn_guest) {
            if (getActivity() != null) {
                registerGuest();
            }
        } else if (view.getId() == IdRes.txt_register) {
            // Switch to register tab
            if (listener != null) {
                // Index 1 is the value passed for the register tab.
                listener.onTabRequested(1);
            }
        } else if (view.getId() == IdRes.txt_forgot_password) {
            // Switch to forgot password tab
            if (listener != null) {
                listener.onForgotPasswordRequested();
            }
        } else if (view.getId() == IdRes.btn_login) {
            AppsFlyerTracker.trackLoginSubmit();
            // validateInput also fills username and password. It returns false with the error text
            // already shown when the input is rejected.
            if (validateInput()) {
                // Password lưu vào pref chỉ SAU khi server xác nhận
                // thành công — không persist đại ở đây, tránh lưu password sai lên máy.
                pendingPassword = password;
                // isGuest is false, so a successful reply stores TYPE_ACTION_LOGIN's code as
                // LOGIN_TYPE.
                loginWithAccount(username, password, false);
            }
        } else if (view.getId() == IdRes.img_password_toggle) {
            // Toggle password visibility
            if (passwordVisible) {
                // Shown state: the transformation is removed so the typed characters are readable.
                passwordToggle.setImageResource(DrawableRes.ic_password_shown);
                passwordInput.setTransformationMethod(null);
                passwordVisible = false;
            } else {
                passwordToggle.setImageResource(DrawableRes.ic_password_hidden);
                passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                passwordVisible = true;
            }
        }
    }

    /**
     * SHOW_IMPLICIT requests the keyboard without forcing it. If the input service is unavailable,
     * nothing happens.
     */
    public void showKeyboard(Context context, EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    // Launch Facebook Login
    void startFacebookLogin() {
        AppsFlyerTracker.trackThirdLoginInvoked("facebook");
        // A fresh manager per attempt, kept in the field so onActivityResult can route the
        // Facebook result back to it. The login asks for the email and gaming_profile permissions.
        facebookCallbackManager = FacebookConfig.Factory.create();
        FragmentActivity act = getActivity();
        if (act == null) return;

        FacebookLoginManager.getInstance().logIn(act,
                facebookCallbackManager,
                Arrays.asList("email", "gaming_profile"));
        FacebookLoginManager.getInstance().registerCallback(facebookCallbackManager, new FacebookLoginCallback<FacebookLoginResult>() {
            @Override
            public void onSuccess(@NonNull FacebookLoginResult result) {
                final String accessToken = result.getAccessToken().getToken();
                Activity act = getActivity();
                if (act == null) return;

                // The token is stored under LOGIN_FACEBOOK_TOKEN so onViewCreated can replay it on
                // the next launch once LOGIN_TYPE records a Facebook success.
                SdkUtils.getSdkClient(getActivity()).putString("LOGIN_FACEBOOK_TOKEN", accessToken);
                AppsFlyerTracker.trackThirdLoginCallbackSuccess("facebook");
                loginWithFacebook(accessToken);
            }

            @Override
            public void onCancel() {
                // A cancel only records analytics. No request is sent and no error text is shown.
                AppsFlyerTracker.trackThirdLoginCallbackFail("facebook", "user_cancelled");
            }

            @Override
            public void onError(@NonNull FacebookLoginError error) {
                SdkUtils.logDebug("Login Unsuccess:" + error.toString());
                AppsFlyerTracker.trackThirdLoginCallbackFail("facebook", error.toString());
            }
        });
    }

    // Launch Google Sign-In
    void startGoogleLogin() {
        AppsFlyerTracker.trackThirdLoginInvoked("google");
        FragmentActivity act = getActivity();
        if (act == null) return;

        // Returns without any analytics event, unlike the callers' own client-ID checks.
        String clientId = SdkConfig.googleClientId;
        if (clientId == null || clientId.isEmpty()) {
            SdkUtils.logDebug("Google login skipped: GOOGLE_CLIENT_ID empty");
            return;
        }
        SdkUtils.logDebug("GOOGLE_CLIENT_ID:" + SdkConfig.googleClientId);
        // Asks for email and an ID token issued for the configured client ID. The ID token is the
        // credential loginWithGoogle posts.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(SdkConfig.googleClientId)
                .build();
        GoogleSignInClient client = GoogleSignIn.getClient(act, gso);
        // Signing out first clears the cached account so the account picker appears on every
        // attempt. The picker starts only after sign-out completes and only if the fragment is
        // still attached.
        client.signOut().addOnCompleteListener(act, task -> {
            if (getActivity() == null) return;

            Intent signInIntent = client.getSignInIntent();
            // Request code 1 must match the check in onActivityResult, otherwise the Google result
            // is never handled.
            startActivityForResult(signInIntent, 1);
        });
    }

    // Handle result from Facebook/Google Sign-In
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (facebookCallbackManager != null) {
            // Every result is passed to the Facebook manager first. Only request code 1 is then
            // treated as a Google result.
            facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        }

        if (requestCode == 1) { // RC_SIGN_IN
            SdkUtils.logDebug("RC_GOOGLE_SIGN_IN");
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleGoogleSignInResult(task);
        }

    }

    private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in failed or was cancelled, which sends
            // control to the catch block with a status code.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            if (getActivity() == null) return;
            String idToken = account.getIdToken();
            if (idToken != null && !idToken.isEmpty()) {
                // Saved for launch auto-login. Only the token's length is logged, never its value.
                SdkUtils.getSdkClient(getActivity()).putString("LOGIN_GOOGLE_TOKEN", idToken);
                SdkUtils.logDebug("id token received, length=" + idToken.length());
                AppsFlyerTracker.trackThirdLoginCallbackSuccess("google");
                loginWithGoogle(idToken);
            } else {
                SdkUtils.logDebug("Google sign-in returned account but ID token is empty");
                AppsFlyerTracker.trackThirdLoginCallbackFail("google", "empty_id_token");
            }
        } catch (ApiException e) {
            // The status code goes to analytics for every failure, and into the host notice for
            // every code except the cancellation code.
            int code = e.getStatusCode();
            SdkUtils.logDebug("signInResult:failed code=" + code + " msg=" + e.getMessage());
            AppsFlyerTracker.trackThirdLoginCallbackFail("google", "code=" + code);
            if (code != 12501) {
                // 12501 = SIGN_IN_CANCELLED — user dismissed the picker, no notice.
                VLPlaySDKManager.emitHostNotice("Google sign-in failed (code " + code + ")", false);
            }
        }
    }

    /**
     * Posts a body of the form {"token": idToken, "system": {...}} plus attribution data. The
     * reply arrives in onSuccess or onError tagged TYPE_ACTION_LOGIN_GOOGLE.
     */
    private void loginWithGoogle(String idToken) {
        JSONObject jInfo = new JSONObject();
        JSONObject jSystem = buildSystemInfo();
        try {
            jInfo.put("token", idToken);
            jInfo.put("system", jSystem);
            AttributionHelper.attachAttribution(getActivity(), jInfo);
            // A JSONException from building the body is only logged, so no request is sent and no
            // error is shown.
            apiClient.sendRequest(ActionType.TYPE_ACTION_LOGIN_GOOGLE, jInfo, "/api/v1/google/signup", "POST");
        } catch (JSONException e) {
            SdkUtils.logDebug("LoginTabFragment: " + e.getMessage());
        }
    }

    /**
     * Called with the Apple sign-in result, either valid or with an error.
     */
    @Override
    public void onResult(AppleSignInResult result) {
        // A null result and an invalid one are both failures. The reported reason falls back to
        // "unknown" when either the result or its error is null.
        if (result == null || !result.isValid()) {
            String err = result != null && result.error != null ? result.error : "unknown";
            SdkUtils.logDebug("Apple sign-in failed: " + err);
            AppsFlyerTracker.trackThirdLoginCallbackFail("apple", err);
            // The manager drops its callback after each result: stay ready for the next redirect.
            AppleSignInManager.register(this, null);
            return;
        }
        AppsFlyerTracker.trackThirdLoginCallbackSuccess("apple");
        // The identity token and full name come from the redirect and are passed along with the
        // code to build the request body.
        loginWithApple(result.authorizationCode, result.identityToken, result.fullName);
    }

    private void loginWithApple(String authorizationCode, String identityToken, String fullName) {
        try {
            Activity act = getActivity();
            if (act != null) {
                // Stored on both manual and replayed attempts. The code is kept even if the server
                // later rejects it, though LOGIN_TYPE changes only on success.
                SdkUtils.getSdkClient(act).putString("LOGIN_APPLE_TOKEN", authorizationCode);
            }
            JSONObject jInfo = AppleSignInPayloads.buildAppleLoginBody(
                    identityToken, authorizationCode, fullName, buildSystemInfo());
            AttributionHelper.attachAttribution(getActivity(), jInfo);
            // The reply is tagged TYPE_ACTION_LOGIN_APPLE. onError re-registers with the Apple
            // manager for it, so a retry still reaches this tab.
            apiClient.sendRequest(ActionType.TYPE_ACTION_LOGIN_APPLE, jInfo, "/api/v1/apple/signup", "POST");
        } catch (JSONException e) {
            SdkUtils.logDebug("LoginTabFragment apple: " + e.getMessage());
        }
    }

    /**
     * Same request shape as Google: the Facebook access token under "token" plus the system block
     * and attribution, posted to the Facebook signup path.
     */
    private void loginWithFacebook(String accessToken) {
        try {
            JSONObject jInfo = new JSONObject();
            JSONObject jSystem = buildSystemInfo();

            jInfo.put("token", accessToken);
            jInfo.put("system", jSystem);
            AttributionHelper.attachAttribution(getActivity(), jInfo);

            apiClient.sendRequest(ActionType.TYPE_ACTION_LOGIN_FB, jInfo, "/api/v1/facebook/signup", "POST");

        } catch (JSONException e) {
            SdkUtils.logDebug("LoginTabFragment: " + e.getMessage());
        }
    }

    /**
     * Builds the device and client description that every request sends under "system". If a put
     * throws, the catch stops further filling and the partly built object is still returned.
     */
    private JSONObject buildSystemInfo() {
        JSONObject jSystem = new JSONObject();
        try {
            jSystem.put("clientId", SdkConfig.clientId);
            jSystem.put("clientSecret", SdkConfig.clientSecret);
            jSystem.put("deviceType", "mobile");
            jSystem.put("deviceModel", SdkConfig.deviceModel);
            jSystem.put("manufacturer", SdkConfig.manufacturer);
            jSystem.put("systemVersion", SdkConfig.osVersion);
            jSystem.put("clientIP", SdkConfig.clientIp);
            jSystem.put("sdkVersion", SdkConfig.SDK_VERSION);

            Context context = getActivity();
            if (context != null) {
                // When the fragment is detached, bundleID is left out and the rest of the block is
                // still sent.
                jSystem.put("bundleID", context.getPackageName());

            }

            jSystem.put("gameVersion", SdkConfig.GAME_VERSION);
            jSystem.put("operatingSystem", "ANDROID");
        } catch (JSONException e) {
            SdkUtils.logDebug("LoginTabFragment: " + e.getMessage());
        }
        return jSystem;
    }

    /**
     * Handles only the five login actions. It saves the session, fills the shared user model,
     * records analytics, finishes the host and may show the game-status popup. Missing data,
     * player or gameInfo makes it return quietly with the host left open.
     */
    @Override
    public void onSuccess(ActionType actionT, String json) {
        if (actionT == ActionType.TYPE_ACTION_LOGIN || actionT == ActionType.TYPE_ACTION_REGISTER_GUEST
                || actionT == ActionType.TYPE_ACTION_LOGIN_FB || actionT == ActionType.TYPE_ACTION_LOGIN_GOOGLE || actionT == ActionType.TYPE_ACTION_LOGIN_APPLE) {
            try {
                Activity activity = getActivity();
                if (activity == null) return;
                // Written before the body is parsed, so this login type is stored even when a
                // later check returns early.
                SdkUtils.getSdkClient(activity).putString("LOGIN_TYPE", String.valueOf(actionT.getCode()));
                if (guestAccountLogin) {
                    SdkUtils.getSdkClient(activity).putString("LOGIN_TYPE", String.valueOf(ActionType.TYPE_ACTION_REGISTER_GUEST.getCode()));
                }
                JSONObject jResponse = new JSONObject(json);
                JSONObject data = jResponse.optJSONObject("data");
                if (data == null) return;

                // player and tokens are read through JsonUnwrap, while gameInfo and notification
                // are read directly from data.
                JSONObject player = JsonUnwrap.getPlayerObject(data);
                JSONObject gameInfo = data.optJSONObject("gameInfo");
                JSONObject tokens = JsonUnwrap.getTokensObject(data);
                JSONObject notification = data.optJSONObject("notification");

                if (player == null || gameInfo == null) return;

                String accessToken = tokens.optString("accessToken");
                String refreshToken = tokens.optString("refreshToken");
                String accountName = player.optString("username");
                // String.valueOf of opt turns a numeric id of 42 into "42", and a missing id into
                // "null".
                String accountId = String.valueOf(player.opt("id"));
                String email = player.optString("email", "");
                String phone = player.optString("phone", "");
                boolean isUpdatePass = player.optBoolean("isUpdatePassword");

                // Save session
                SdkUtils.getSdkClient(activity).putString(SdkConfig.ACCESS_TOKEN_KEY, accessToken);
                SdkUtils.getSdkClient(activity).putString(SdkConfig.REFRESH_TOKEN_KEY, refreshToken);
                SdkUtils.getSdkClient(activity).putString(SdkConfig.USERNAME_KEY, accountName);
                SdkUtils.getSdkClient(activity).putString(SdkConfig.ACCOUNT_ID_KEY, accountId);
                AttributionHelper.recordBoundAccount(activity, accountId);
                SdkUtils.getSdkClient(activity).putString(SdkConfig.EMAIL_KEY, email);
                // UPDATE_PASS_SOCIAL ends as 1 for account and guest logins. For Google, Facebook
                // and Apple it follows the server's isUpdatePassword flag, for example false gives
                // 0.
                if (actionT == ActionType.TYPE_ACTION_LOGIN) {
                    VLPlaySDKManager.UPDATE_PASS_SOCIAL = 1;
                    SdkUtils.getSdkClient(activity).putString(SdkConfig.PASSWORD_KEY, pendingPassword);
                }
                if (actionT == ActionType.TYPE_ACTION_LOGIN_GOOGLE || actionT == ActionType.TYPE_ACTION_LOGIN_FB || actionT == ActionType.TYPE_ACTION_LOGIN_APPLE) {
                    VLPlaySDKManager.UPDATE_PASS_SOCIAL = isUpdatePass ? 1 : 0;
                }


                VLPlaySDKManager.userModel.setAccessToken(accessToken);
                VLPlaySDKManager.userModel.setRefreshToken(refreshToken);
                VLPlaySDKManager.userModel.setAccountId(accountId);
                VLPlaySDKManager.userModel.setAccountName(accountName);
                VLPlaySDKManager.userModel.setEmail(email);
                VLPlaySDKManager.userModel.setPhone(phone);
                VLPlaySDKManager.userModel.setUpdatePassword(isUpdatePass);
                // The guest flag is set only for the guest-registration action, even when
                // LOGIN_TYPE was overwritten through guestAccountLogin.
                VLPlaySDKManager.userModel.setGuest(actionT == ActionType.TYPE_ACTION_REGISTER_GUEST);

                // Game status
                String msg = getString(StringRes.msg_game_unavailable);
                if (notification != null) {
                    if (notification.has("msg")) {
                        msg = notification.optString("msg");
                    }
                }
                boolean gameState = gameInfo.optBoolean("gameState");
                int status = gameInfo.optInt("status");

                // Profile completeness
                String fullName = player.optString("fullName", "");
                String identityCard = player.optString("identityCard", "");
                String profilePhone = player.optString("phone", "");
                // The profile counts as incomplete if any of the three fields is empty. For
                // example, fullName "An", identityCard "" and phone "090" gives true.
                boolean profileMissing = fullName.isEmpty()
                        || identityCard.isEmpty()
                        || profilePhone.isEmpty();
                VLPlaySDKManager.userModel.setNeedUpdateProfile(profileMissing);

                boolean isGuest = VLPlaySDKManager.userModel.isGuest();
                // isGuest is read back from userModel, so setGuest above must run before this
                // call.
                VLPlaySDKManager.completePostSignIn(activity, accountId, identityCard, isGuest);

                // Record login success by type
                recordLoginType(actionT, accountId);

                // Special handling for guest login
                if (actionT == ActionType.TYPE_ACTION_REGISTER_GUEST) {
                    VLPlaySDKManager.UPDATE_PASS_SOCIAL = 1;
                    // The guest username and the server-returned password are kept under separate
                    // guest keys, apart from the regular account keys.
                    SdkUtils.getSdkClient(activity).putString(SdkConfig.USERNAME_GUEST_KEY, accountName);
                    String userPass = player.optString("password");
                    SdkUtils.getSdkClient(activity).putString(SdkConfig.PASSWORD_GUEST_KEY, userPass);
                }

                Activity host = getActivity();
                if (host != null) {
                    // The host is finished before the popup, so the popup is shown by
                    // VLPlaySDKManager and not by this screen.
                    host.finish();
                }
                // The popup appears only when both checks fail. For example, gameState false with
                // status 0 shows msg, while status 1 or gameState true shows nothing.
                if (!gameState && status != 1) {
                    VLPlaySDKManager.showPopupGame(msg);
                }

            } catch (JSONException e) {
                SdkUtils.logDebug("LoginTabFragment: " + e.getMessage());
            }
        }
    }

    /**
     * Records the failure for the matching login type. It then either shows a session-expired
     * dialog, or tells the sign-in listener and shows the message inline.
     */
    @Override
    public void onError(ActionType actionType, int code, String mes, String body) {
        SdkUtils.logDebug("Error: " + mes);
        if (actionType == ActionType.TYPE_ACTION_LOGIN) {
            AppsFlyerTracker.trackLoginFail(mes);
            if (autoLogin) AppsFlyerTracker.trackAutoLoginFail("account", mes);
        } else if (actionType == ActionType.TYPE_ACTION_LOGIN_GOOGLE) {
            AppsFlyerTracker.trackThirdLoginCallbackFail("google", mes);
            if (autoLogin) AppsFlyerTracker.trackAutoLoginFail("google", mes);
        } else if (actionType == ActionType.TYPE_ACTION_LOGIN_FB) {
            AppsFlyerTracker.trackThirdLoginCallbackFail("facebook", mes);
            if (autoLogin) AppsFlyerTracker.trackAutoLoginFail("facebook", mes);
        } else if (actionType == ActionType.TYPE_ACTION_LOGIN_APPLE) {
            AppsFlyerTracker.trackThirdLoginCallbackFail("apple", mes);
            if (autoLogin) AppsFlyerTracker.trackAutoLoginFail("apple", mes);
            // The screen stays open, so the next Apple redirect must reach this tab again.
            AppleSignInManager.register(this, null);
        } else if (actionType == ActionType.TYPE_ACTION_REGISTER_GUEST) {
            AppsFlyerTracker.trackLoginFail(mes);
        }

        // Analytics above are recorded even when detached, but no dialog or error text is shown
        // without a host.
        if (getActivity() == null) return;

        // For an expired session, both dialog buttons clear the stored session and report failure.
        // Other codes report failure at once and keep the session.
        if (code == ResultCodes.CODE_SESSION_EXPIRED) {
            ImageMessageDialog dialog = new ImageMessageDialog(getActivity(),false, DrawableRes.img_notice,getString(StringRes.dialog_sign_out_message));
            dialog.setListener(new ImageMessageDialog.ImageMessageListener() {
                @Override
                public void onCancel() {
                    dialog.dismiss();
                    notifySignInFailed();
                }

                @Override
                public void onClick() {
                    dialog.dismiss();
                    notifySignInFailed();
                }
            });
            dialog.show();
        } else {
            if (VLPlaySDKManager.getUserSignInListener() != null)
                VLPlaySDKManager.getUserSignInListener().onSignInFail();
            showError(mes);
        }
    }
    /**
     * Clears the stored session before telling the listener, so a listener that reacts sees no
     * saved tokens.
     */
    private void notifySignInFailed() {
        Activity act = getActivity();
        if (act == null) return;
        SdkUtils.clearUserSession(act);
        if (VLPlaySDKManager.getUserSignInListener() != null) {
            VLPlaySDKManager.getUserSignInListener().onSignInFail();
        }
    }

    /*========================== Internal/Private Methods =====================*/

    /**
     * Records a successful login by action type.
     */
    private void recordLoginType(ActionType type, String loginId) {
        // The account ID is set as the analytics user before any event is recorded. Action types
        // without a name mapping return after this call.
        AppsFlyerTracker.setCustomerUserId(loginId);
        String primaryType = null;
        if (type == ActionType.TYPE_ACTION_LOGIN) {
            primaryType = "account";
        } else if (type == ActionType.TYPE_ACTION_REGISTER_GUEST) {
            primaryType = "guest";
        } else if (type == ActionType.TYPE_ACTION_LOGIN_GOOGLE) {
            primaryType = "google";
        } else if (type == ActionType.TYPE_ACTION_LOGIN_FB) {
            primaryType = "facebook";
        } else if (type == ActionType.TYPE_ACTION_LOGIN_APPLE) {
            primaryType = "apple";
        }
        if (primaryType == null) return;
        boolean isSocial = "google".equals(primaryType)
                || "facebook".equals(primaryType)
                || "apple".equals(primaryType);
        // A replay records only auto-login success. A manual social login records third-party
        // completion. A manual account or guest login records both success and completion. For
        // example, a manual Google login sends trackThirdLoginCompleted("google") and then
        // trackLoginSuccessFinal("google", false).
        if (autoLogin) {
            AppsFlyerTracker.trackAutoLoginSuccess(primaryType);
        } else if (isSocial) {
            // Manual third-party login.
            AppsFlyerTracker.trackThirdLoginCompleted(primaryType);
        } else {
            // Manual password / guest login.
            AppsFlyerTracker.trackLoginSuccess(primaryType);
            AppsFlyerTracker.trackLoginCompleted(primaryType);
        }
        // Runs for every mapped type, always with false as the second argument.
        AppsFlyerTracker.trackLoginSuccessFinal(primaryType, false);
    }

    /**
     * Validates user input before API call
     */
    private boolean validateInput() {
        // Both values are trimmed and saved to the fields even when validation then fails.
        username = accountInput.getText().toString().trim();
        password = passwordInput.getText().toString().trim();
        if (username.isEmpty() || password.isEmpty()) {
            showError(getString(StringRes.error_empty_fields));
            return false;
        }

        // The length is checked after trimming. For example, "  abc1234 " becomes "abc1234", which
        // is 7 characters and is rejected.
        if (password.length() < 8) {
            showError(getString(StringRes.error_password_too_short));
            return false;
        }

        // Clears any earlier message only when both checks pass.
        hideError();
        return true;
    }

    /**
     * Prepares and sends login request to VLPlayConnection
     */
    private void loginWithAccount(String username, String password, boolean isGuest) {
        // Set before the request so onSuccess can read it when the reply arrives.
        guestAccountLogin = isGuest;
        try {
            JSONObject jInfo = new JSONObject();
            JSONObject jSystem = buildSystemInfo();

            jInfo.put("username", username);
            jInfo.put("password", password);
            jInfo.put("system", jSystem);
            AttributionHelper.attachAttribution(getActivity(), jInfo);

            // Sent with TYPE_ACTION_LOGIN, so onSuccess stores pendingPassword on success.
            apiClient.sendRequest(ActionType.TYPE_ACTION_LOGIN, jInfo, "/api/v1/login", "POST");
        } catch (JSONException e) {
            SdkUtils.logDebug("LoginTabFragment: " + e.getMessage());
        }
    }

    /**
     * Displays error message
     */
    private void showError(String message) {
        // When the layout has no error view, messages are dropped silently.
        if (errorText == null) return;
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
    }

    /**
     * Hides error message
     */
    private void hideError() {
        if (errorText != null) {
            errorText.setVisibility(View.GONE);
        }
    }

    /**
     * Handles guest login
     */
    private void registerGuest() {
        // Builds the guest body with the device's Android ID as fingerprint, then defers sending
        // until attribution is ready. Attribution is attached at send time, so it reflects
        // whatever is available when the runnable runs.
        try {
            Activity act = getActivity();
            JSONObject jInfo = new JSONObject();
            JSONObject jSystem = buildSystemInfo();
            String androidId = SdkUtils.getAndroidId(act);
            jSystem.put("fingerprint", androidId);
            jInfo.put("system", jSystem);

            // Send the signup once attribution is ready.
            Runnable sendSignup = () -> {
                // Skip if the host activity went away while waiting.
                if (act != null && (act.isFinishing() || act.isDestroyed())) {
                    SdkUtils.logDebug("LoginTabFragment: guest signup dropped — host is gone");
                    return;
                }
                AttributionHelper.attachAttribution(act, jInfo);
                apiClient.sendRequest(ActionType.TYPE_ACTION_REGISTER_GUEST, jInfo,
                        "/api/v1/signup/guest", "POST");
            };
            // The runnable captures act and jInfo, and checks at run time whether the host is
            // finishing or destroyed.
            AttributionHelper.runWhenAttributed(act, sendSignup);
        } catch (JSONException e) {
            SdkUtils.logDebug("LoginTabFragment: " + e.getMessage());
        }
    }

    /** Starts a login of the given type ("google", "facebook" or "guest"). */
    public void startLogin(String type) {
        // Entry point for code outside the layout. It mirrors the google, facebook and guest
        // branches of onClick, and any other type string does nothing beyond clearing the two
        // flags.
        guestAccountLogin = false;
        autoLogin = false;
        if ("google".equals(type)) {
            AppsFlyerTracker.trackThirdLoginClicked("google");
            String googleClientId = SdkConfig.googleClientId;
            if (googleClientId == null || googleClientId.isEmpty()) {
                AppsFlyerTracker.trackThirdLoginCallbackFail("google", "missing_client_id");
                return;
            }
            startGoogleLogin();
        } else if ("facebook".equals(type)) {
            AppsFlyerTracker.trackThirdLoginClicked("facebook");
            if (FacebookAccessTokenHolder.getCurrent() != null) {
                FacebookLoginManager.getInstance().logOut();
            }
            startFacebookLogin();
        } else if ("guest".equals(type)) {
            if (getActivity() != null) registerGuest();
        }
    }

}
