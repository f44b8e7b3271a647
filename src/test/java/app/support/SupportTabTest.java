/*
 * Drives the support tab inside the account centre against the backend rule. It creates a ticket
 * and replies to it, checks how entities in ticket text are decoded, opens a ticket whose listed
 * _id is null, and keeps a guest's tab intact across a refresh. The helpers open the centre the
 * same way the SDK does, find views by their shown text, and read the server's ticket list, so
 * every check can compare what is on screen with what the server holds.
 */
package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import account.ui.GuestPromptView;
import account.ui.PanelType;
import action.ActionType;
import res.StringRes;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import sdk.vlplay.vn.fab.FabTests;
import sdk.vlplay.vn.fab.HelpCenterDialog;
import sdk.vlplay.vn.tracking.VLPlaySDKManager;
import testsupport.Await;
import testsupport.Backend;
import testsupport.Player;
import testsupport.Reply;

@RunWith(RobolectricTestRunner.class)
public class SupportTabTest {

    @Rule
    public final Backend backend = Backend.onFreePort();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The account centre opened at its support tab, as VLPlaySDKManager.openSupport opens it. */
    private View openSupport() {
        VLPlaySDKManager.openSupport(activity);
        // openSupport only records the start intent, so the centre activity has to be built here
        // from that same intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Activity centre = Robolectric.buildActivity(classOf(intent), intent).setup().get();
        View root = centre.getWindow().getDecorView();
        // The tab is added after the activity has loaded, so the helper waits until at least one
        // SupportTab is in the view tree.
        Await.until(() -> !FabTests.all(root, SupportTab.class).isEmpty());
        return FabTests.all(root, SupportTab.class).get(0);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The matched text view is usually inside a card that holds the listener. The loop walks up
     * the parents to the first view with a click listener, so the text must sit inside such an
     * ancestor.
     */
    private static void clickCard(View root, String text) {
        View view = FabTests.text(root, text);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /**
     * Reads data.list from the server's ticket-list reply, for the signed-in player of this
     * activity.
     */
    private JSONArray serverTickets() throws Exception {
        Reply list = FabTests.send(activity, ActionType.TYPE_ACTION_LIST_TICKETS, "/api/v1/ticket", new JSONObject(), "GET");
        return new JSONObject(list.body).getJSONObject("data").getJSONArray("list");
    }

    @Test
    public void createsATicketThenOpensItAndReplies() throws Exception {
        Player.signUp(activity, "supplayer1", "secret123");
        View tab = openSupport();
        // A new player has no tickets, so the empty-list text has to appear before the create form
        // is opened.
        Await.until(() -> FabTests.shows(tab, activity.getString(StringRes.support_empty_list)));

        FabTests.text(tab, activity.getString(StringRes.support_tab_create)).performClick();
        // The form's first EditText is the title and its second is the message.
        List<EditText> inputs = FabTests.all(tab, EditText.class);
        inputs.get(0).setText("Cannot log in");
        inputs.get(1).setText("The game closes after the logo.");
        // Tapping the category field opens an AlertDialog picker, and the click that follows
        // chooses its first item.
        FabTests.text(tab, activity.getString(StringRes.support_category_placeholder).trim()).performClick();
        FabTests.idle(50);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        FabTests.text(tab, activity.getString(StringRes.support_submit)).performClick();
        Await.until(() -> FabTests.shows(tab, activity.getString(StringRes.support_ticket_created)));
        // The server must hold exactly the one ticket that was just submitted, with the typed
        // title.
        JSONArray tickets = serverTickets();
        assertEquals(1, tickets.length());
        assertEquals("Cannot log in", tickets.getJSONObject(0).getString("title"));
        String ticketId = tickets.getJSONObject(0).getString("_id");

        // Lets the tab's delayed work after the confirmation run before the list card is looked
        // for.
        FabTests.idle(1300);
        Await.until(() -> FabTests.text(tab, "Cannot log in") != null);
        clickCard(tab, "Cannot log in");
        Await.until(() -> FabTests.text(tab, activity.getString(StringRes.support_send)) != null);
        List<EditText> reply = FabTests.all(tab, EditText.class);
        // The reply box is the last EditText on the detail page.
        reply.get(reply.size() - 1).setText("Still closes on version 2.");
        FabTests.text(tab, activity.getString(StringRes.support_send)).performClick();

        Await.until(() -> FabTests.shows(tab, "Still closes on version 2."));
        // The reply must reach the server's ticket detail, not only the screen.
        Reply detail = FabTests.send(activity, ActionType.TYPE_ACTION_GET_TICKET_DETAIL, "/api/v1/ticket/" + ticketId,
                new JSONObject(), "GET");
        assertTrue(detail.body, detail.body.contains("Still closes on version 2."));
    }

    @Test
    public void ticketTextDecodesEntitiesOnce() throws Exception {
        Player.signUp(activity, "supplayer2", "secret123");
        // The ticket is created directly through the API, so the test controls the exact stored
        // HTML.
        FabTests.send(activity, ActionType.TYPE_ACTION_CREATE_TICKET, "/api/v1/ticket/new",
                new JSONObject().put("title", "Tags").put("errorType", "x").put("message", "<p>Type &amp;lt;b&amp;gt; here</p>"), "POST");
        View tab = openSupport();
        Await.until(() -> FabTests.text(tab, "Tags") != null);

        clickCard(tab, "Tags");

        // The test waits for a fragment of the message first, then asserts the full text once the
        // detail has rendered.
        Await.until(() -> FabTests.shows(tab, "here"));
        assertTrue(FabTests.shows(tab, "Type &lt;b&gt; here"));
    }

    @Test
    public void aTicketListedWithANullIdOpensByItsOtherId() throws Exception {
        Player.signUp(activity, "supplayer3", "secret123");
        FabTests.send(activity, ActionType.TYPE_ACTION_CREATE_TICKET, "/api/v1/ticket/new",
                new JSONObject().put("title", "Nulls").put("errorType", "x").put("message", "Opened by its id"), "POST");
        SupportTab tab = (SupportTab) openSupport();
        Await.until(() -> FabTests.text(tab, "Nulls") != null);
        // The server's own listing is copied with _id set to JSON null and passed to onSuccess as
        // if it were a list reply. Opening the card must then rely on the ticket's other id field.
        JSONObject listed = serverTickets().getJSONObject(0).put("_id", JSONObject.NULL);
        tab.onSuccess(ActionType.TYPE_ACTION_LIST_TICKETS,
                new JSONObject().put("data", new JSONObject().put("list", new JSONArray().put(listed))).toString());

        clickCard(tab, "Nulls");

        Await.until(() -> FabTests.shows(tab, "Opened by its id"));
    }

    @Test
    public void aGuestsSupportTabSurvivesARefresh() throws Exception {
        Player.signUp(activity, "supguest1", "secret123");
        // The player is marked as a guest after sign-up, so the support tab shows its guest prompt
        // instead of a ticket list.
        VLPlaySDKManager.userModel.setGuest(true);
        // The help centre is shown here as a dialog with only the support tab, which is also the
        // selected tab.
        HelpCenterDialog hud = new HelpCenterDialog(activity, null);
        hud.setTabs(Collections.singletonList(PanelType.SUPPORT), PanelType.SUPPORT);
        hud.show();
        FabTests.idle(100);
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Exactly one guest prompt is expected before the refresh.
        assertEquals(1, FabTests.all(root, GuestPromptView.class).size());

        // tapping the current tab again refreshes its page
        FabTests.text(root, activity.getString(StringRes.tab_support)).performClick();
        FabTests.idle(100);

        // After the refresh there must still be one prompt, not a second one added, and the
        // signed-in player's empty-list text must not appear.
        assertEquals(1, FabTests.all(root, GuestPromptView.class).size());
        assertFalse(FabTests.shows(root, activity.getString(StringRes.support_empty_list)));
    }
}
