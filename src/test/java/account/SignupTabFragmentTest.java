/*
 * Robolectric tests of the sign-up tab of LoginActivity against the Backend rule. A valid form
 * creates the account and finishes the screen, each invalid field shows its own error without
 * sending, and a taken username shows the server's error. A reply carrying an email routes through
 * the code panel. Tabs are reached with the Screens helpers and the form is filled by signUp(),
 * while send() calls the server directly to set up or verify accounts.
 */
package account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import action.ActionType;
import app.sdk.SdkConfig;
import app.sdk.SdkUtils;
import com.cocos.game.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdk.vlplay.vn.activity.LoginActivity;
import sdk.vlplay.vn.tracking.VLPlaySDKManager;
import testsupport.Await;
import testsupport.Backend;
import testsupport.Player;
import testsupport.Reply;
import testsupport.Screens;

@RunWith(RobolectricTestRunner.class)
public class SignupTabFragmentTest {

    /**
     * A backend on a free port for each test; lastCode reads the codes it issued.
     */
    @Rule
    public final Backend backend = Backend.onFreePort();

    /** The SDK keeps its preferences client in a static field: each test starts signed out. */
    @Before
    public void signedOut() {
        SdkUtils.clearUserSession(RuntimeEnvironment.getApplication());
    }

    private static LoginActivity open() {
        return Screens.open(LoginActivity.class);
    }

    private static SignupTabFragment signupTab(LoginActivity activity) {
        return Screens.fragment(activity, SignupTabFragment.class, "signup tab");
    }

    /**
     * All four inputs are set on every call, so one case's values never carry into the next; the
     * click is what runs validation.
     */
    private static void signUp(View tab, String username, String password, String confirm, boolean terms) {
        ((EditText) tab.findViewById(R.id.et_usn_signup)).setText(username);
        ((EditText) tab.findViewById(R.id.et_pwd_signup)).setText(password);
        ((EditText) tab.findViewById(R.id.et_cf_pwd)).setText(confirm);
        ((CheckBox) tab.findViewById(R.id.chk_terms)).setChecked(terms);
        tab.findViewById(R.id.btn_signup).performClick();
    }

    private static Reply send(LoginActivity activity, String path, JSONObject body) {
        // The register action type is passed whatever the path, including for the login check.
        return Player.call(activity, ActionType.TYPE_ACTION_REGISTER, path, body, "POST", "");
    }

    /** J14: the signup form creates the account on the server and signs it in. */
    @Test
    public void signUpCreatesTheAccountAndSignsIn() throws Exception {
        LoginActivity activity = open();
        // player0101 is ten lower-case letters and digits, within the username rule.
        signUp(signupTab(activity).getView(), "player0101", "secret123", "secret123", true);

        Await.until(activity::isFinishing);
        // The SDK client stores the signed-in username, and the login check confirms that the
        // server has the account.
        assertEquals("player0101", SdkUtils.getSdkClient(activity).getString(SdkConfig.USERNAME_KEY));
        assertTrue(send(activity, "/api/v1/login", new JSONObject().put("username", "player0101").put("password", "secret123")).success);
    }

    /** J14 rules: each invalid field shows its error, and a taken username the server's. */
    @Test
    public void invalidSignupFieldsShowTheirErrors() throws Exception {
        LoginActivity activity = open();
        View tab = signupTab(activity).getView();
        TextView error = tab.findViewById(R.id.tv_signup_error);

        // Each case below is checked right after its click, with no wait, so all are refused
        // locally: an empty username, upper case and symbols, a 5-character password under the
        // minimum of 8, a confirmation that differs by one character, and unchecked terms.
        signUp(tab, "", "secret123", "secret123", true);
        assertEquals(activity.getString(R.string.vlplay_error_emty_3), error.getText().toString());
        signUp(tab, "Bad Name!", "secret123", "secret123", true);
        assertEquals(activity.getString(R.string.vlplay_error_username), error.getText().toString());
        signUp(tab, "player0102", "short", "short", true);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.tv_pwd_error).getVisibility());
        signUp(tab, "player0102", "secret123", "secret124", true);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.iv_cf_error).getVisibility());
        signUp(tab, "player0102", "secret123", "secret123", false);
        assertEquals(activity.getString(R.string.vlplay_tearm), error.getText().toString());

        // The account is created directly, so the form's submission collides with it on the
        // server.
        send(activity, "/api/v1/signup", new JSONObject().put("username", "player0102").put("password", "secret123"));
        signUp(tab, "player0102", "secret123", "secret123", true);
        // The error text was last the terms message; waiting for it to change shows that the
        // server's reply arrived, and the screen stays open.
        Await.until(() -> !error.getText().toString().equals(activity.getString(R.string.vlplay_tearm)));
        assertFalse(activity.isFinishing());
    }

    /**
     * J19: a signup reply that carries an email opens the code panel; a resent code confirms the
     * email (POST /confirm-email) and finishes the sign-in. The stand-in's signup takes no email,
     * so the signup tab gets the stand-in's own reply with the email added.
     */
    @Test
    public void signupEmailCodeConfirmsAndFinishesSignIn() throws Exception {
        LoginActivity activity = open();
        boolean[] signedIn = {false};
        VLPlaySDKManager.setUserSignInListener(new VLPlaySDKManager.UserSignInListener() {
            @Override
            public void onSignInSuccess() {
                signedIn[0] = true;
            }

            @Override
            public void onSignInFail() {
            }
        });
        // Gets a real signup reply, then adds an email under data.player before passing the reply
        // to onSuccess.
        JSONObject reply = new JSONObject(send(activity, "/api/v1/signup",
                new JSONObject().put("username", "player0103").put("password", "secret123")).body);
        reply.getJSONObject("data").getJSONObject("player").put("email", "p103@example.com");

        signupTab(activity).onSuccess(ActionType.TYPE_ACTION_REGISTER, reply.toString());
        // The code panel opens, and its subtitle names the email.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.resetPanel).getVisibility());
        assertTrue(((TextView) activity.findViewById(R.id.subtitleText)).getText().toString().contains("p103@example.com"));
        // Resending requests a code, and the wait on lastCode confirms it exists before it is
        // typed.
        activity.findViewById(R.id.resendOtpText).performClick();
        Await.until(() -> backend.server().lastCode("p103@example.com") != null);
        ((EditText) activity.findViewById(R.id.otpInput)).setText(backend.server().lastCode("p103@example.com"));
        activity.findViewById(R.id.confirmOtpButton).performClick();

        Await.until(activity::isFinishing);
        // The sign-in listener fired as well as the screen finishing.
        assertTrue(signedIn[0]);
    }
}
