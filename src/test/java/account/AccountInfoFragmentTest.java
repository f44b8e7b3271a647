/*
 * Robolectric tests that drive the account centre screen against the Backend rule and check both
 * the widgets and the server state. Each test signs a player up (or in) through Player, using a
 * plain host activity, and sets profile fields by direct server calls. It then opens the centre
 * with open() and clicks and types through view ids. Results are read from the newest non-spinner
 * dialog, from profile details fetched again, or from logging in with old and new credentials,
 * which proves the server changed and not only the screen.
 */
package account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import action.ActionType;
import app.R;
import app.demo.SdkConfigManager;
import app.dialog.LoadingDialog;
import app.sdk.SdkConfig;
import app.sdk.SdkUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import sdk.vlplay.vn.activity.AccountInfoActivity;
import sdk.vlplay.vn.tracking.VLPlaySDKManager;
import testsupport.Await;
import testsupport.Backend;
import testsupport.Player;
import testsupport.Reply;

/** The personal tab of the account centre (J23-J30) and its error paths. */
@RunWith(RobolectricTestRunner.class)
public class AccountInfoFragmentTest {

    /**
     * A fresh backend for each test on a free port; lastCode(address) on its server() gives the
     * code issued for an address, or null until one is requested, and the waits below poll it.
     */
    @Rule
    public final Backend backend = Backend.onFreePort();
    /**
     * Host activity passed as the context to every Player call and sign-up.
     */
    private Activity game;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Returns only after the username field is non-empty, that is after the profile load has
     * reached the form, so later clicks act on a populated screen.
     */
    private AccountInfoActivity open() {
        AccountInfoActivity centre = Robolectric.buildActivity(AccountInfoActivity.class,
                new Intent(game, AccountInfoActivity.class)).setup().get();
        Await.until(() -> !text(centre, R.id.edt_username_stg).isEmpty());
        return centre;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** The latest dialog other than the request spinner. */
    private static Dialog dialog() {
        // Walks from the newest dialog backwards so that a spinner shown after a message does not
        // hide it; null when only LoadingDialog instances, or no dialogs, have been shown.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (!(shown.get(i) instanceof LoadingDialog)) return shown.get(i);
        }
        return null;
    }

    private static String dialogMessage() {
        Dialog d = dialog();
        TextView message = d != null ? d.findViewById(resources.IdRes.dialogMessage) : null;
        // Gives an empty string rather than null when there is no dialog or no message view, so
        // the Await conditions can call equals on it directly.
        return message != null ? message.getText().toString() : "";
    }

    /**
     * Pre-order depth-first collection, so list indexes follow layout order: fields(d).get(0) is
     * the first EditText in the dialog.
     */
    private static <T extends View> List<T> views(View root, Class<T> type, List<T> found) {
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) views(((ViewGroup) root).getChildAt(i), type, found);
        }
        return found;
    }

    private static List<EditText> fields(Dialog d) {
        return views(d.getWindow().getDecorView(), EditText.class, new ArrayList<>());
    }

    /**
     * Logs in directly against the server, bypassing the screen; tests use its success flag or
     * code to see which password the server now accepts.
     */
    private Reply login(String username, String password) throws Exception {
        return Player.call(game, ActionType.TYPE_ACTION_LOGIN, "/api/v1/login",
                new JSONObject().put("username", username).put("password", password), "POST", "");
    }

    private void setProfile(Player p, JSONObject fields) {
        // Uses the stored session; asserting success here makes a failed setup fail the test at
        // this step instead of later.
        assertTrue(Player.callAsStored(game, "/api/v1/detail/updateInfo/" + p.accountId, fields, "PUT").success);
    }

    /** Change-password panel filled in, the code requested by its button (J24's first half). */
    private AccountInfoActivity changePasswordPanelWithCode(Player p, String email) throws Exception {
        // The email is set on the profile before the centre opens. The wait on lastCode confirms
        // that the send-code button issued a code for that address before the password fields are
        // typed. Callers type the code into edt_otp themselves.
        setProfile(p, new JSONObject().put("email", email));
        AccountInfoActivity centre = open();
        click(centre, R.id.tv_change_pw);
        click(centre, R.id.btn_send_mail);
        Await.until(() -> backend.server().lastCode(email) != null);
        type(centre, R.id.edt_current_password, "secret123");
        type(centre, R.id.edt_new_password, "newsecret456");
        type(centre, R.id.edt_confirm_password, "newsecret456");
        return centre;
    }

    // ── one test per job ──────────────────────────────────────────────────

    @Test
    public void profileFromTheServerFillsTheForm() throws Exception {
        Player p = Player.signUp(game, "player0201", "secret123");
        setProfile(p, new JSONObject().put("fullName", "Tran Thi Binh").put("dob", "1995-03-15"));

        AccountInfoActivity centre = open();

        assertEquals("player0201", text(centre, R.id.edt_username_stg));
        assertEquals("Tran Thi Binh", text(centre, R.id.edt_full_name_stg));
        // The server's 1995-03-15 is shown day first, as 15-03-1995.
        assertEquals("15-03-1995", text(centre, R.id.edt_dob_stg));
    }

    @Test
    public void profileFieldsSentAsNullShowEmpty() throws Exception {
        Player.signUp(game, "player0202", "secret123");
        AccountInfoActivity centre = open();
        // The fragment is found in the support manager so that a reply can be fed to onSuccess
        // directly, with JSON nulls the server is not made to send.
        AccountInfoFragment form = null;
        for (androidx.fragment.app.Fragment f : centre.getSupportFragmentManager().getFragments()) {
            if (f instanceof AccountInfoFragment) form = (AccountInfoFragment) f;
        }

        form.onSuccess(ActionType.TYPE_ACTION_GET_ACCOUNT_DETAIL, "{\"data\":{\"player\":{\"username\":\"player0202\","
                + "\"email\":null,\"phone\":null,\"fullName\":null,\"gender\":null}}}");

        // Nulls show as empty text, not the word null, and the email field stays editable.
        assertEquals("", text(centre, R.id.edt_email_stg_1));
        assertTrue(centre.findViewById(R.id.edt_email_stg_1).isEnabled());
        assertEquals("", text(centre, R.id.edt_phone_stg));
        assertEquals("", text(centre, R.id.edt_full_name_stg));
    }

    @Test
    public void passwordIsChangedWithTheCodeSentByEmail() throws Exception {
        Player p = Player.signUp(game, "player0202", "secret123");
        AccountInfoActivity centre = changePasswordPanelWithCode(p, "p0202@mail.test");
        type(centre, R.id.edt_otp, backend.server().lastCode("p0202@mail.test"));

        click(centre, R.id.btn_submit);

        Await.until(() -> dialogMessage().equals("Bạn đã thay đổi mật khẩu thành công"));
        // Only the new password logging in proves the change reached the server.
        assertTrue(login("player0202", "newsecret456").success);
    }

    @Test
    public void socialAccountSetsAPassword() throws Exception {
        Player p = Player.signIn(game, ActionType.TYPE_ACTION_LOGIN_GOOGLE, "/api/v1/google/signup",
                new JSONObject().put("token", "google-id-token-0203"));
        // The static flag is set before open(), so the centre is built with it at 0 whatever an
        // earlier test left.
        VLPlaySDKManager.UPDATE_PASS_SOCIAL = 0;
        AccountInfoActivity centre = open();

        click(centre, R.id.tv_set_pw);
        type(centre, R.id.edt_new_social_password, "socialpass1");
        type(centre, R.id.edt_confirm_social_password, "socialpass1");
        click(centre, R.id.btn_change_password);

        Await.until(() -> dialogMessage().equals("Mật khẩu của bạn đã được cập nhật thành công"));
        assertTrue(login(p.username, "socialpass1").success);
    }

    @Test
    public void profileAndIdentityAreSavedAndVerified() throws Exception {
        // Switches both features on in the server's remote config, then fetches it so the SDK
        // holds the new values before the centre opens; the error callback does nothing, which
        // leaves the wait unsatisfied.
        JSONObject features = backend.server().remoteConfig().getJSONObject("features");
        features.put("identityVerification", true).put("zenvaRio", new JSONObject().put("enabled", true));
        boolean[] loaded = {false};
        SdkConfigManager.fetchConfig(game, backend.server().getClientId(), new SdkConfigManager.ConfigCallback() {
            @Override public void onConfigLoaded(app.demo.SdkConfig c) { loaded[0] = true; }
            @Override public void onConfigError(String m) { }
        });
        Await.until(() -> loaded[0]);
        Player p = Player.signUp(game, "player0204", "secret123");
        // The dates are preset on the profile, so only the text fields are typed.
        setProfile(p, new JSONObject().put("dob", "1990-05-10").put("issueDate", "2015-01-02"));
        AccountInfoActivity centre = open();

        click(centre, R.id.tv_join_email);
        type(centre, R.id.edt_full_name_stg, "Nguyen Van An");
        // Twelve digits, one of the two lengths that InputValidator's ID card rule accepts.
        type(centre, R.id.edt_id_card_stg, "012345678901");
        type(centre, R.id.edt_address_stg, "12 Le Loi, Ha Noi");
        type(centre, R.id.edt_place_of_grant_stg, "Ha Noi");
        click(centre, R.id.btn_verify_now);

        Await.until(() -> dialogMessage().equals("Cập nhật thông tin thành công"));
        // Fetched again from the server, so the values checked are the stored ones, not the
        // form's.
        JSONObject player = p.detail(game);
        assertEquals("Nguyen Van An", player.getString("fullName"));
        assertEquals("012345678901", player.getString("identityCard"));
        assertEquals("12 Le Loi, Ha Noi", player.getString("address"));
    }

    @Test
    public void deleteAccountRemovesItOnTheServerAndEndsTheSession() throws Exception {
        Player.signUp(game, "player0205", "secret123");
        AccountInfoActivity centre = open();

        click(centre, R.id.tv_del_account);
        // Confirms the prompt opened by the delete link.
        dialog().findViewById(resources.IdRes.okButton).performClick();

        Await.until(centre::isFinishing);
        // Credentials of the removed account now get code 1005 from the login call.
        assertEquals(1005, login("player0205", "secret123").code);
        // The locally stored access token is cleared as well.
        assertTrue(SdkUtils.getSdkClient(game).getString(SdkConfig.ACCESS_TOKEN_KEY).isEmpty());
    }

    @Test
    public void logoutEndsTheSessionOnTheServerAndHere() throws Exception {
        Player.signUp(game, "player0206", "secret123");
        // Read before logout so it can be replayed afterwards; the replay must get code 1001,
        // which is checked against the server rather than the device.
        String refresh = SdkUtils.getSdkClient(game).getString(SdkConfig.REFRESH_TOKEN_KEY);
        AccountInfoActivity centre = open();

        click(centre, R.id.tv_logout);
        dialog().findViewById(resources.IdRes.okButton).performClick();

        Await.until(centre::isFinishing);
        assertTrue(SdkUtils.getSdkClient(game).getString(SdkConfig.ACCESS_TOKEN_KEY).isEmpty());
        assertEquals(1001, Player.call(game, ActionType.TYPE_ACTION_REFRESH_TOKEN, "/api/v1/auth/refresh-token",
                new JSONObject().put("refreshToken", refresh), "POST", "").code);
    }

    @Test
    public void phoneIsVerifiedWithTheSmsCode() throws Exception {
        Player p = Player.signUp(game, "player0207", "secret123");
        AccountInfoActivity centre = open();

        click(centre, R.id.tv_verify_phone);
        // The phone dialog is an AlertDialog: its first field takes the number, the neutral button
        // requests the SMS code, the second field takes that code and the positive button
        // confirms.
        AlertDialog phoneDialog = (AlertDialog) dialog();
        // Ten digits, matching the phone rule.
        fields(phoneDialog).get(0).setText("0912345678");
        phoneDialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Await.until(() -> backend.server().lastCode("0912345678") != null);
        fields(phoneDialog).get(1).setText(backend.server().lastCode("0912345678"));
        phoneDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Await.until(() -> dialogMessage().equals("Xác thực số điện thoại thành công"));
        assertEquals("0912345678", p.detail(game).getString("phone"));
    }

    @Test
    public void guestIsUpgradedWithAConfirmedEmailBySdkCall() throws Exception {
        Player p = Player.signUpGuest(game);
        boolean[] upgraded = {false};

        VLPlaySDKManager.upgradeGuestAccount(game, "upgraded01", "secret123", "up01@mail.test",
                new VLPlaySDKManager.GuestUpgradeListener() {
                    @Override public void onSuccess(JSONObject data) { upgraded[0] = true; }
                    @Override public void onFailure(String message, int code) { }
                });
        // Taken straight after the call, so the confirmation dialog must already be showing when
        // upgradeGuestAccount returns.
        Dialog confirm = dialog();
        Await.until(() -> backend.server().lastCode("up01@mail.test") != null);
        fields(confirm).get(0).setText(backend.server().lastCode("up01@mail.test"));
        // The confirm button is picked by its label text, since the dialog is searched without an
        // id.
        for (Button b : views(confirm.getWindow().getDecorView(), Button.class, new ArrayList<>())) {
            if ("Xác nhận".equals(b.getText().toString())) b.performClick();
        }

        Await.until(() -> upgraded[0]);
        JSONObject player = p.detail(game);
        assertEquals("upgraded01", player.getString("username"));
        assertEquals("up01@mail.test", player.getString("email"));
        // The upgrade turned the guest into a normal account with the new username and the
        // confirmed email.
        assertFalse(player.getBoolean("isGuest"));
    }

    // ── faults ────────────────────────────────────────────────────────────

    @Test
    public void guestUpgradedByTheDialogKeepsAWorkingSession() throws Exception {
        Player p = Player.signUpGuest(game);
        AccountInfoActivity centre = open();

        click(centre, R.id.tv_upgrade);
        AlertDialog upgrade = (AlertDialog) dialog();
        // Field order of the upgrade dialog: username first, then password.
        fields(upgrade).get(0).setText("upgraded02");
        fields(upgrade).get(1).setText("secret123");
        upgrade.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Await.until(() -> dialogMessage().equals("Nâng cấp tài khoản thành công"));
        assertEquals("upgraded02", p.detail(game).getString("username"));
    }

    @Test
    public void wrongEmailCodeLeavesThePasswordUnchanged() throws Exception {
        Player p = Player.signUp(game, "player0210", "secret123");
        AccountInfoActivity centre = changePasswordPanelWithCode(p, "p0210@mail.test");
        String code = backend.server().lastCode("p0210@mail.test");
        // Picks a code that differs from the real one in its first digit: a real 912345 gets
        // 100000, and any other code gets 999999.
        type(centre, R.id.edt_otp, code.startsWith("9") ? "100000" : "999999");

        click(centre, R.id.btn_submit);

        // Waits for a dialog whose message is non-empty and lacks the excluded prefix, so that a
        // dialog left by the code request does not end the wait.
        Await.until(() -> dialog() != null && !dialogMessage().isEmpty()
                && !dialogMessage().startsWith("Một mã xác thực"));
        // The old password still works, so the server rejected the change.
        assertTrue(login("player0210", "secret123").success);
    }

    @Test
    public void mismatchedNewPasswordsAreRefusedBeforeSending() throws Exception {
        Player.signUp(game, "player0211", "secret123");
        AccountInfoActivity centre = open();
        click(centre, R.id.tv_change_pw);
        type(centre, R.id.edt_current_password, "secret123");
        type(centre, R.id.edt_new_password, "newsecret456");
        type(centre, R.id.edt_confirm_password, "newsecret457");
        // A placeholder code; the mismatch is caught before the code is used.
        type(centre, R.id.edt_otp, "123456");

        click(centre, R.id.btn_submit);

        // Asserted right after the click with no wait, so the mismatch is refused synchronously,
        // before any request is sent.
        assertEquals("Mật khẩu mới không trùng khớp", dialogMessage());
        assertTrue(login("player0211", "secret123").success);
    }
}
