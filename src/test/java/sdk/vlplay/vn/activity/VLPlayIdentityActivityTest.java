/*
 * Tests the identity screen against the test backend. A player is created and given profile fields
 * through the server API, and the screen is then opened to check that those fields are prefilled.
 * A phone is bound through the bind dialog using the code the backend recorded for it. The form is
 * filled, date pickers included, and the result is checked on the server profile. Dialogs are
 * reached through ShadowDialog's latest dialog. Slow steps are awaited by polling, or by idling
 * the main looper after a click.
 */
package sdk.vlplay.vn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.demo.SdkConfigManager;


import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import res.R;
import testsupport.Await;
import testsupport.Backend;
import testsupport.Player;

/** The identity screen (J32) and its checks: phone bind by code, form validation. */
@RunWith(RobolectricTestRunner.class)
public class VLPlayIdentityActivityTest {

    /**
     * As a JUnit rule, the backend serves each test separately.
     */
    @Rule
    public final Backend backend = Backend.onFreePort();
    private Activity game;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Loads the server config (anti-addiction on) the way the start does. */
    private void loadConfigWithAntiAddiction() throws Exception {
        // The zenvaRio feature flag is switched on in the server's remote config before the fetch,
        // so the loaded config has anti-addiction enabled.
        backend.server().remoteConfig().getJSONObject("features").getJSONObject("zenvaRio").put("enabled", true);
        // A one-element array lets the anonymous callback set a flag that the waiting lambda can
        // read.
        boolean[] loaded = {false};
        SdkConfigManager.fetchConfig(game, backend.server().getClientId(), new SdkConfigManager.ConfigCallback() {
            @Override public void onConfigLoaded(app.demo.SdkConfig config) { loaded[0] = true; }
            // A config error fails the test from inside the callback rather than leaving Await to
            // time out.
            @Override public void onConfigError(String error) { throw new AssertionError(error); }
        });
        Await.until(() -> loaded[0]);
    }

    /**
     * Same depth-first match on text or hint as elsewhere, but a view only matches if its own
     * visibility is VISIBLE. Parents are not checked, which is enough to tell the code field apart
     * once it has been revealed.
     */
    static View find(View root, String text) {
        if (root instanceof TextView && root.getVisibility() == View.VISIBLE
                && (text.contentEquals(((TextView) root).getText()) || text.contentEquals(((TextView) root).getHint() == null ? "" : ((TextView) root).getHint()))) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Clicking the date field opens a DatePickerDialog, taken here as the latest dialog. The month
     * is zero-based, as DatePicker expects, so (1990, 4, 12) is saved as 1990-05-12. Idling the
     * looper after the positive click runs the picker's listener before the caller continues.
     */
    private static void pickDate(Activity screen, int field, int year, int month, int day) {
        screen.findViewById(field).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the bind dialog and asks a code for the phone; returns the dialog's views. */
    private static View requestPhoneCode(Activity screen, String phone) {
        // Opens the bind dialog and finds the phone input by its hint. It then waits until the
        // visible code input appears, which happens only after the send request has been answered.
        screen.findViewById(R.id.phone_action_btn).performClick();
        Dialog bind = ShadowDialog.getLatestDialog();
        View root = bind.getWindow().getDecorView();
        ((EditText) find(root, "09xxxxxxxx")).setText(phone);
        find(root, "Gửi mã").performClick();
        Await.until(() -> find(root, "Nhập mã 6 số") != null);
        return root;
    }

    @Test
    public void identityScreenPrefillsBindsAPhoneAndSubmitsTheIdentity() throws Exception {
        Player player = Player.signUp(game, "player3201", "secret123");
        // Profile fields are written directly on the server with the stored token, so the screen
        // has something to prefill.
        Player.callAsStored(game, "/api/v1/detail/updateInfo/" + player.accountId, new JSONObject()
                .put("fullName", "Nguyen Van An").put("address", "Ha Noi").put("placeOfGrant", "Cuc CSQLHC"), "PUT");
        // Only this test loads the config with anti-addiction on; the other tests open the screen
        // without it.
        loadConfigWithAntiAddiction();

        VLPlayIdentityActivity screen = Robolectric.buildActivity(VLPlayIdentityActivity.class).setup().get();
        EditText name = screen.findViewById(R.id.name_input);
        // Prefill arrives asynchronously, so the name field is polled before the other fields are
        // checked.
        Await.until(() -> "Nguyen Van An".contentEquals(name.getText()));
        assertEquals("Ha Noi", ((EditText) screen.findViewById(R.id.address_input)).getText().toString());
        assertEquals("Cuc CSQLHC", ((EditText) screen.findViewById(R.id.grant_place_input)).getText().toString());

        View bind = requestPhoneCode(screen, "0912345678");
        ((EditText) find(bind, "Nhập mã 6 số")).setText(backend.server().lastCode("0912345678"));
        find(bind, "Xác nhận").performClick();
        TextView phone = screen.findViewById(R.id.phone_label);
        // The phone label switches from its unbound text to the number once the bind succeeds.
        Await.until(() -> "0912345678".contentEquals(phone.getText()));

        ((EditText) screen.findViewById(R.id.card_input)).setText("012345678901");
        // Month 4 in the picker is May: 1990-05-12. Likewise month 5 below is June: 2015-06-01.
        pickDate(screen, R.id.birth_date_input, 1990, 4, 12);
        pickDate(screen, R.id.issue_date_input, 2015, 5, 1);
        ((CheckBox) screen.findViewById(R.id.identity_confirm_check)).setChecked(true);
        screen.findViewById(R.id.submit_btn).performClick();

        // Waiting on either a finish or a toast avoids hanging if the submit fails; the asserts
        // below then require both.
        Await.until(() -> screen.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Xác minh thành công!", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        JSONObject profile = player.detail(game);
        assertEquals("012345678901", profile.getString("identityCard"));
        assertEquals("1990-05-12", profile.getString("dob"));
        assertEquals("2015-06-01", profile.getString("issueDate"));
        assertEquals("0912345678", profile.getString("phone"));
        // Exactly one verification reached the server for this submit.
        assertEquals(1, backend.server().identityVerifications());
    }

    @Test
    public void aWrongBindCodeIsShownAndThePhoneStaysUnbound() throws Exception {
        Player player = Player.signUp(game, "player3202", "secret123");
        VLPlayIdentityActivity screen = Robolectric.buildActivity(VLPlayIdentityActivity.class).setup().get();

        View bind = requestPhoneCode(screen, "0987654321");
        String code = backend.server().lastCode("0987654321");
        ((EditText) find(bind, "Nhập mã 6 số")).setText(code.equals("000000") ? "111111" : "000000");
        find(bind, "Xác nhận").performClick();

        Await.until(() -> find(bind, "Mã xác thực không đúng") != null);
        // The confirm button stays enabled so the user can retry with another code.
        assertTrue(find(bind, "Xác nhận").isEnabled());
        assertEquals("Chưa liên kết", ((TextView) screen.findViewById(R.id.phone_label)).getText().toString());
        // The server profile's phone stays empty, not merely the label.
        assertEquals("", player.detail(game).getString("phone"));
    }

    @Test
    public void theFormRefusesABadCardNumberAndAnUnboundPhone() throws Exception {
        Player player = Player.signUp(game, "player3203", "secret123");
        Player.callAsStored(game, "/api/v1/detail/updateInfo/" + player.accountId, new JSONObject()
                .put("fullName", "Tran Thi Binh").put("address", "Da Nang").put("placeOfGrant", "Cuc CSQLHC"), "PUT");
        VLPlayIdentityActivity screen = Robolectric.buildActivity(VLPlayIdentityActivity.class).setup().get();
        EditText name = screen.findViewById(R.id.name_input);
        Await.until(() -> "Tran Thi Binh".contentEquals(name.getText()));
        ((EditText) screen.findViewById(R.id.card_input)).setText("12345");
        pickDate(screen, R.id.birth_date_input, 1995, 2, 3);
        pickDate(screen, R.id.issue_date_input, 2016, 2, 3);
        screen.findViewById(R.id.submit_btn).performClick();
        // Idling lets the posted toast appear before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Số CMND (9 số) hoặc CCCD (12 số) không hợp lệ", ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.card_input)).setText("123456789");
        screen.findViewById(R.id.submit_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Vui lòng liên kết số điện thoại trước khi xác minh", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }
}
