/*
 * Robolectric tests that open the help-centre dialog on chosen tabs and drive its account and
 * identity panels against a backend on a free port. Each test signs a player up first. It then
 * builds the dialog through open, which shows it, idles the main looper and returns the latest
 * dialog's decor view for view searches. The account test uses the same submit button twice, first
 * for the address and then for the code the server recorded for it. It then checks both the
 * server's detail reply and the text the panel shows.
 */
package sdk.vlplay.vn.fab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import account.ui.GuestPromptView;
import account.ui.PanelType;
import action.ActionType;
import account.ui.ContactFlowView;
import res.StringRes;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import sdk.vlplay.vn.tracking.VLPlaySDKManager;
import testsupport.Await;
import testsupport.Backend;
import testsupport.Player;
import testsupport.Reply;

@RunWith(RobolectricTestRunner.class)
public class HelpCenterDialogTest {

    @Rule
    public final Backend backend = Backend.onFreePort();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The help centre as the floating button opens it, on the given tabs. */
    private View open(PanelType... tabs) {
        HelpCenterDialog hud = new HelpCenterDialog(activity, null);
        // The first tab given is also the one selected, so open needs at least one tab; an empty
        // call fails on tabs[0].
        hud.setTabs(Arrays.asList(tabs), tabs[0]);
        hud.show();
        // Idling lets the layout work posted by show run before the decor view is searched.
        FabTests.idle(100);
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void accountTabAddsAnEmailByCode() throws Exception {
        String accountId = Player.signUp(activity, "hcplayer1", "secret123").accountId;
        View root = open(PanelType.ACCOUNT);

        FabTests.text(root, activity.getString(StringRes.addAction)).performClick();
        FabTests.idle(100);
        ContactFlowView flow = FabTests.all(root, ContactFlowView.class).get(0);
        EditText input = FabTests.all(flow, EditText.class).get(0);
        Button submit = FabTests.all(flow, Button.class).get(0);
        input.setText("hc1@example.com");
        submit.performClick();
        // The code request runs on a worker thread, so this waits until the server has recorded a
        // code for the address before typing it in.
        Await.until(() -> backend.server().lastCode("hc1@example.com") != null);
        input.setText(backend.server().lastCode("hc1@example.com"));
        submit.performClick();
        // The flow view leaving the hierarchy is taken as the sign that the code was accepted.
        Await.until(() -> FabTests.all(root, ContactFlowView.class).isEmpty());

        // Reads the server's own record, so the check proves the address was stored and not only
        // shown.
        Reply detail = FabTests.send(activity, ActionType.TYPE_ACTION_GET_ACCOUNT_DETAIL,
                "/api/v1/detail/" + accountId, new JSONObject(), "GET");
        assertEquals("hc1@example.com", new JSONObject(detail.body).getJSONObject("data")
                .getJSONObject("player").getString("email"));
        FabTests.idle(100);
        assertTrue(FabTests.shows(root, "hc1@example.com"));
    }

    @Test
    public void aGuestSeesTheGuestPrompt() throws Exception {
        Player.signUp(activity, "hcguest1", "secret123");
        // Marking the signed-in user as a guest after sign-up makes the account tab render the
        // guest prompt instead of the contact actions.
        VLPlaySDKManager.userModel.setGuest(true);

        View root = open(PanelType.ACCOUNT);

        assertEquals(1, FabTests.all(root, GuestPromptView.class).size());
        // FabTests.text gives null when no view shows the label, so this proves the add action is
        // absent for guests.
        assertTrue(FabTests.text(root, activity.getString(StringRes.addAction)) == null);
    }

    @Test
    public void identityTabShowsTheServersStatus() throws Exception {
        Player.signUp(activity, "hcplayer2", "secret123");
        // The identity is verified on the server before the panel opens, so the panel's own status
        // fetch finds it verified.
        FabTests.send(activity, ActionType.TYPE_ACTION_AA_IDENTITY_VERIFICATION, "/api/v1/anti-addiction/identity-verification",
                new JSONObject().put("fullName", "Nguyen Van A").put("dob", "1990-01-01").put("identityCard", "012345678901"), "POST");

        View root = open(PanelType.IDENTITY);

        // The status arrives asynchronously, so the test waits for the verified text before
        // checking that the other status text is absent.
        Await.until(() -> FabTests.shows(root, "đã được xác thực"));
        assertFalse(FabTests.shows(root, "chưa được xác thực"));
    }
}
