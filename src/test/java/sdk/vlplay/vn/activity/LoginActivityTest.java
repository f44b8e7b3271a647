/*
 * Drives the SDK's login screen and its related screens against the test backend. It covers
 * account, guest, Google, Facebook and Apple sign-in, password reset, auto-login, sign-out and the
 * keyboard accessory bar. Each test starts signed out, because the SDK keeps its session in shared
 * preferences across tests. Screens are opened directly or from the intent another screen started.
 * Success is detected by the screen finishing and by what SdkUtils has stored. Accounts are
 * created through Player.call, with the bearer token where a request needs one.
 */
package sdk.vlplay.vn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.net.ServerSocket;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import account.LoginTabFragment;
import action.ActionType;
import app.demo.SdkConfigManager;
import app.network.ApiConnection;
import app.sdk.SdkConfig;
import app.sdk.SdkUtils;
import com.cocos.game.AppActivity;
import com.cocos.game.JsJavaBridge;
import com.cocos.game.R;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import facebooklogin.FacebookLoginManager;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import sdk.vlplay.vn.cuscontent.VLPlayMirrorAccessoryBar;
import sdk.vlplay.vn.tracking.VLPlaySDKManager;
import testsupport.Await;
import testsupport.Backend;
import testsupport.Player;
import testsupport.Reply;
import testsupport.Screens;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Rule
    public final Backend backend = Backend.onFreePort();

    /** The SDK keeps its preferences client in a static field: each test starts signed out. */
    @Before
    public void signedOut() {
        SdkUtils.clearUserSession(RuntimeEnvironment.getApplication());
    }

    private static LoginActivity open() {
        // Screens.open builds the login screen as the tests below find it, and loginTab reads the
        // fragment's root view.
        return Screens.open(LoginActivity.class);
    }

    private static View loginTab(LoginActivity activity) {
        return Screens.fragment(activity, LoginTabFragment.class, "login tab").getView();
    }

    /**
     * Reads a key from the SDK's stored client. After sign-out the tests expect an empty string,
     * not null.
     */
    private static String stored(Activity activity, String key) {
        return SdkUtils.getSdkClient(activity).getString(key);
    }

    private Reply send(Activity activity, String path, JSONObject body, String method, String auth) {
        // Every request goes out with TYPE_ACTION_REGISTER, whatever the path.
        return Player.call(activity, ActionType.TYPE_ACTION_REGISTER, path, body, method, auth);
    }

    /**
     * Fills both fields and clicks login. The tab's own checks run first, and a request follows
     * only if they pass.
     */
    private static void login(View tab, String username, String password) {
        ((EditText) tab.findViewById(R.id.edt_account)).setText(username);
        ((EditText) tab.findViewById(R.id.edt_password)).setText(password);
        tab.findViewById(R.id.btn_login).performClick();
    }

    /** J12: the login screen the game's "login" opens signs in; the session is stored and the game gets pfLogin. */
    @Test
    public void accountLoginStoresTheSessionAndTheGameGetsPfLogin() throws Exception {
        AppActivity game = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Called after the activity is set up, so the SDK's server URL is this backend's.
        backend.pointSdkHere();
        send(game, "/api/v1/signup", new JSONObject().put("username", "player0001").put("password", "secret123"), "POST", "");
        // The init call reaches the bridge first. Clearing the bridge's evaluated list afterwards
        // means the pfLogin search below only sees messages sent after login.
        JsJavaBridge.callPlatformFunc("{\"func\":\"clinetInit\"}");
        CocosJavascriptJavaBridge.clear();
        JsJavaBridge.callPlatformFunc("{\"func\":\"login\"}");
        // Idling the main looper runs the posted work, so the login screen's start intent is
        // recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(game).getNextStartedActivity();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, started).setup().get();

        login(loginTab(activity), "player0001", "secret123");

        Await.until(activity::isFinishing);
        String token = stored(activity, SdkConfig.ACCESS_TOKEN_KEY);
        assertFalse(token.isEmpty());
        // Takes the first evaluated JS message containing "pfLogin|" and requires it to carry the
        // stored token in its JSON. An empty string fails with the messages shown.
        String pfLogin = CocosJavascriptJavaBridge.getEvaluated().stream().filter(m -> m.contains("pfLogin|")).findFirst().orElse("");
        assertTrue(pfLogin, pfLogin.contains("\"token\":\"" + token + "\""));
        assertEquals("player0001", stored(activity, SdkConfig.USERNAME_KEY));
    }

    /** J12 rules: empty fields and a short password show their errors; a wrong password shows the server's. */
    @Test
    public void invalidLoginFieldsShowTheirErrors() throws Exception {
        LoginActivity activity = open();
        View tab = loginTab(activity);
        TextView error = tab.findViewById(R.id.txt_error);

        // An empty username gives the empty-fields error. "short" has five characters and gives
        // the too-short error. Both are shown locally, without a request.
        login(tab, "", "secret123");
        assertEquals(activity.getString(R.string.error_empty_fields), error.getText().toString());
        login(tab, "player0001", "short");
        assertEquals(activity.getString(R.string.error_password_too_short), error.getText().toString());
        login(tab, "nobody0001", "secret123");
        // A known user with a wrong password passes the local checks. The error text changing away
        // from the too-short message shows the server's reply arrived, and the screen stays open.
        Await.until(() -> !error.getText().toString().equals(activity.getString(R.string.error_password_too_short)));
        assertFalse(activity.isFinishing());
    }

    /** J13: guest login signs up a guest and keeps its generated credentials. */
    @Test
    public void guestLoginSignsUpAGuest() {
        LoginActivity activity = open();
        loginTab(activity).findViewById(R.id.btn_guest).performClick();
        // The guest signup waits up to 1.5 s for the AppsFlyer verdict.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        Await.until(activity::isFinishing);
        // The guest username is stored both as the current username and under the guest key, and a
        // generated password is kept.
        assertEquals(stored(activity, SdkConfig.USERNAME_KEY), stored(activity, SdkConfig.USERNAME_GUEST_KEY));
        assertFalse(stored(activity, SdkConfig.PASSWORD_GUEST_KEY).isEmpty());
        assertTrue(VLPlaySDKManager.userModel.isGuest());
    }

    /** J15: Google's reply reaches the login tab, which signs in through /google/signup. */
    @Test
    public void googleLoginSignsInWithTheIdToken() {
        LoginActivity activity = open();
        // Loads the remote config with no callback. Its Google client id arrives asynchronously,
        // and the Google button needs it, so the id is awaited.
        SdkConfigManager.fetchConfig(activity, backend.server().getClientId(), null);
        Await.until(() -> !SdkConfig.googleClientId.isEmpty());

        loginTab(activity).findViewById(R.id.btn_google).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The activity started by the button click is answered with an OK result carrying the id
        // token, as if Google had replied.
        Intent picker = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, GoogleSignIn.resultIntent("google-id-token-1"));

        Await.until(activity::isFinishing);
        // Accounts made through Google sign-in get usernames starting with "gg". LOGIN_TYPE holds
        // the action's numeric code as a string.
        assertTrue(stored(activity, SdkConfig.USERNAME_KEY).startsWith("gg"));
        assertEquals(String.valueOf(ActionType.TYPE_ACTION_LOGIN_GOOGLE.getCode()), stored(activity, "LOGIN_TYPE"));
    }

    /** J16: Facebook's reply reaches the login tab, which signs in through /facebook/signup. */
    @Test
    public void facebookLoginSignsInWithTheAccessToken() {
        LoginActivity activity = open();
        loginTab(activity).findViewById(R.id.btn_facebook).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent login = shadowOf(activity).getNextStartedActivity();
        // The Facebook login activity is answered with an OK result holding the access token. The
        // token is then stored under LOGIN_FACEBOOK_TOKEN.
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, FacebookLoginManager.resultIntent("fb-token-1"));

        Await.until(activity::isFinishing);
        assertTrue(stored(activity, SdkConfig.USERNAME_KEY).startsWith("fb"));
        assertEquals("fb-token-1", stored(activity, "LOGIN_FACEBOOK_TOKEN"));
    }

    /**
     * J17: Apple's redirect reaches AppleCallbackActivity, which hands it to the login tab; /apple/signup signs in,
     * also after a cancelled redirect on the same screen.
     */
    @Test
    public void appleRedirectSignsIn() throws Exception {
        LoginActivity activity = open();
        // A cancelled redirect reaches the open login screen, which must stay open.
        Robolectric.buildActivity(AppleCallbackActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("vlplay://apple-callback?error=user_cancelled_authorize"))).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        // a redirect whose sign-in request cannot reach the server
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        ApiConnection.setServerUrl("http://127.0.0.1:" + closed.getLocalPort());
        Robolectric.buildActivity(AppleCallbackActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("vlplay://apple-callback?id_token=apple-id-0&code=apple-code-0&state=s0"))).setup();
        // The failed request must show the tab's error text. The screen then takes a third
        // redirect once the SDK points at the backend again.
        Await.until(() -> loginTab(activity).findViewById(R.id.txt_error).getVisibility() == View.VISIBLE);
        backend.pointSdkHere();
        Robolectric.buildActivity(AppleCallbackActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("vlplay://apple-callback?id_token=apple-id-1&code=apple-code-1&state=s1"))).setup();

        Await.until(activity::isFinishing);
        // Apple accounts get usernames starting with "ap".
        assertTrue(stored(activity, SdkConfig.USERNAME_KEY).startsWith("ap"));
        // The account is the one of that identity token: signing in with it again finds it.
        Reply again = send(activity, "/api/v1/apple/signup", new JSONObject().put("token", "apple-id-1"), "POST", "");
        assertEquals(stored(activity, SdkConfig.ACCOUNT_ID_KEY),
                String.valueOf(new JSONObject(again.body).getJSONObject("data").getJSONObject("player").get("id")));
    }

    /** J18: "Quên mật khẩu?" opens the reset form; a mailed code sets a new password that then logs in. */
    @Test
    public void forgotPasswordSetsANewPassword() throws Exception {
        LoginActivity activity = open();
        JSONObject data = new JSONObject(send(activity, "/api/v1/signup",
                new JSONObject().put("username", "player0002").put("password", "secret123"), "POST", "").body).getJSONObject("data");
        // The reset form mails a code to this address, so the account needs an email. It is set
        // with the signup's access token.
        send(activity, "/api/v1/detail/updateInfo/" + data.getJSONObject("player").get("id"), new JSONObject().put("email", "p2@example.com"),
                "PUT", "Bearer " + data.getJSONObject("tokens").getString("accessToken"));

        loginTab(activity).findViewById(R.id.txt_forgot_password).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.registerPanel).getVisibility());
        ((EditText) activity.findViewById(R.id.emailInput)).setText("p2@example.com");
        activity.findViewById(R.id.sendResetButton).performClick();
        // The backend records the last code sent to each address. Polling it shows the send
        // request finished, and gives the code to type in.
        Await.until(() -> backend.server().lastCode("p2@example.com") != null);
        ((EditText) activity.findViewById(R.id.codeInput)).setText(backend.server().lastCode("p2@example.com"));
        ((EditText) activity.findViewById(R.id.passwordInput)).setText("newsecret1");
        ((EditText) activity.findViewById(R.id.confirmPasswordInput)).setText("newsecret1");
        activity.findViewById(R.id.resetSubmitButton).performClick();
        // Success is detected by any shown dialog whose message view has the password-updated
        // text.
        Await.until(() -> ShadowDialog.getShownDialogs().stream().map(d -> (TextView) d.findViewById(R.id.dialogMessage))
                .anyMatch(m -> m != null && "Mật khẩu của bạn đã được cập nhật".equals(m.getText().toString())));

        // Logging in with the new password proves the reset took effect on the server.
        assertTrue(send(activity, "/api/v1/login", new JSONObject().put("username", "player0002").put("password", "newsecret1"), "POST", "").success);
    }

    /** The other link of the login tab, "Tạo tài khoản", opens the signup tab. */
    @Test
    public void registerLinkOpensTheSignupTab() {
        LoginActivity activity = open();
        loginTab(activity).findViewById(R.id.txt_register).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Page 1 of the view pager is the signup tab, and the reset panel stays hidden.
        assertEquals(1, ((androidx.viewpager.widget.ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals(View.GONE, activity.findViewById(R.id.registerPanel).getVisibility());
    }

    /** J20: the next login screen replays the stored account login on its own. */
    @Test
    public void autoLoginReplaysTheStoredLogin() throws Exception {
        LoginActivity first = open();
        send(first, "/api/v1/signup", new JSONObject().put("username", "player0003").put("password", "secret123"), "POST", "");
        login(loginTab(first), "player0003", "secret123");
        Await.until(first::isFinishing);
        String firstToken = stored(first, SdkConfig.ACCESS_TOKEN_KEY);

        LoginActivity next = open();

        // The second screen finishes with no input by replaying the stored login. A new access
        // token and the same stored username show a fresh login happened.
        Await.until(next::isFinishing);
        assertNotEquals(firstToken, stored(next, SdkConfig.ACCESS_TOKEN_KEY));
        assertEquals("player0003", stored(next, SdkConfig.USERNAME_KEY));
    }

    /** J21: signing out from an SDK screen (the identity screen's sign-out) clears the stored session. */
    @Test
    public void signOutFromAnSdkScreenClearsTheSession() throws Exception {
        LoginActivity activity = open();
        send(activity, "/api/v1/signup", new JSONObject().put("username", "player0004").put("password", "secret123"), "POST", "");
        login(loginTab(activity), "player0004", "secret123");
        Await.until(activity::isFinishing);

        VLPlayIdentityActivity identity = Robolectric.buildActivity(VLPlayIdentityActivity.class,
                new Intent().putExtra("vlplay_identity_mandatory", true)).setup().get();
        identity.findViewById(R.id.logout_btn).performClick();

        assertTrue(identity.isFinishing());
        assertTrue(stored(identity, SdkConfig.ACCESS_TOKEN_KEY).isEmpty());
        assertTrue(stored(identity, SdkConfig.USERNAME_KEY).isEmpty());
        assertTrue(stored(identity, "LOGIN_TYPE").isEmpty());
        assertEquals("", VLPlaySDKManager.userModel.getAccessToken());
    }

    /** J52: the accessory bar mirrors the focused field while the keyboard is up. */
    @Test
    public void accessoryBarMirrorsTheFocusedField() {
        LoginActivity activity = open();
        VLPlayMirrorAccessoryBar bar = activity.findViewById(R.id.vlplay_mirror_accessory_bar);
        EditText account = loginTab(activity).findViewById(R.id.edt_account);
        // Dispatches insets with the IME shown, so the screen acts as if the keyboard were up. The
        // bar only mirrors text while it is.
        ViewCompat.dispatchApplyWindowInsets(activity.findViewById(android.R.id.content),
                new WindowInsetsCompat.Builder().setVisible(WindowInsetsCompat.Type.ime(), true).build());

        account.requestFocus();
        account.setText("player0005");

        assertEquals(View.VISIBLE, bar.getVisibility());
        // The bar's first child is the mirror field. It copies both the focused field's text and
        // its hint.
        assertEquals("player0005", ((EditText) bar.getChildAt(0)).getText().toString());
        assertEquals(account.getHint(), ((EditText) bar.getChildAt(0)).getHint());
    }
}
