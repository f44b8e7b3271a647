/*
 * Opens the account centre activity against the test backend and checks its tabs and mailbox. A
 * plain Activity hosts the SDK calls. Each test signs up a fresh player, and the assertions below
 * expect the backend to give that player two unread mails. Views are found by walking the
 * hierarchy depth-first, and the server's mail list is read back with the stored session. Every
 * check on loaded data goes through Await, because mails and badge counts arrive asynchronously.
 */
package sdk.vlplay.vn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import account.ui.MailNotificationView;

import res.IdRes;
import res.StringRes;
import sdk.vlplay.vn.tracking.VLPlaySDKManager;
import testsupport.Await;
import testsupport.Backend;
import testsupport.Player;

/** The account centre's tabs and its mailbox (J22, J31). */
@RunWith(RobolectricTestRunner.class)
public class AccountInfoActivityTest {

    @Rule
    public final Backend backend = Backend.onFreePort();
    private Activity game;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Builds the activity from the given intent, so extras such as the initial tab take effect in
     * onCreate.
     */
    private AccountInfoActivity open(Intent intent) {
        return Robolectric.buildActivity(AccountInfoActivity.class, intent).setup().get();
    }

    /**
     * Searches depth-first for a TextView whose full text equals the string. It returns the first
     * match in child order, or null when none matches.
     */
    private static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Finds the first MailNotificationView under root, or null. The text searches are then limited
     * to the mailbox.
     */
    private static View mailbox(View root) {
        if (root instanceof MailNotificationView) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = mailbox(((ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Fetches up to 100 mails on page 1 with the session stored by signUp, and returns the
     * data.list array.
     */
    private JSONArray mails() throws Exception {
        return new JSONObject(Player.callAsStored(game, "/api/v1/mail-notification?limit=100&page=1",
                new JSONObject(), "GET").body).getJSONObject("data").getJSONArray("list");
    }

    private static TextView badge(AccountInfoActivity activity) {
        TabLayout tabs = activity.findViewById(IdRes.tabLayout);
        // The badge lives in the custom view of tab index 1, the mail tab.
        return tabs.getTabAt(1).getCustomView().findViewById(IdRes.tabBadge);
    }

    @Test
    public void openSupportShowsTheSupportTabAndTheUnreadMailBadge() throws Exception {
        Player.signUp(game, "player0101", "secret123");

        VLPlaySDKManager.openSupport(game);
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(AccountInfoActivity.class.getName(), started.getComponent().getClassName());
        AccountInfoActivity centre = open(started);

        // Index 2 is the tab openSupport asks for.
        assertEquals(2, ((TabLayout) centre.findViewById(IdRes.tabLayout)).getSelectedTabPosition());
        // The unread count loads after the screen opens, so the badge is awaited before its text
        // is read. It shows "2" for the two unread mails.
        Await.until(() -> badge(centre).getVisibility() == View.VISIBLE);
        assertEquals("2", badge(centre).getText().toString());
    }

    @Test
    public void mailTabMarksReadDeletesOneAndDeletesAll() throws Exception {
        Player.signUp(game, "player0102", "secret123");
        // This extra opens the centre on tab 1, the mailbox.
        AccountInfoActivity centre = open(new Intent(game, AccountInfoActivity.class)
                .putExtra("vlplay.account.initial_tab", 1));
        String markRead = centre.getString(StringRes.mail_notification_mark_read);
        View root = mailbox(centre.findViewById(android.R.id.content));
        // Waits for the mail rows to render before any button is looked up.
        Await.until(() -> withText(root, markRead) != null);

        // Clicks the first "mark read" button. The badge dropping from 2 to 1 and the server's
        // unread count of 1 show that one mail was marked.
        withText(root, markRead).performClick();
        Await.until(() -> "1".equals(badge(centre).getText().toString()));
        assertEquals(1, countUnread(mails()));

        withText(root, centre.getString(StringRes.mail_notification_delete)).performClick();
        Await.until(() -> mailsOrFail().length() == 1);

        ((View) withText(root, centre.getString(StringRes.mail_notification_delete_all)).getParent()).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Await.until(() -> mailsOrFail().length() == 0);
        // Once the server list is empty, the mailbox must show its empty-state text.
        Await.until(() -> withText(root, centre.getString(StringRes.mail_notification_empty)).isShown());
    }

    @Test
    public void deleteAllCannotBeTappedAgainWhileItsRequestIsInFlight() throws Exception {
        Player.signUp(game, "player0103", "secret123");
        AccountInfoActivity centre = open(new Intent(game, AccountInfoActivity.class)
                .putExtra("vlplay.account.initial_tab", 1));
        View root = mailbox(centre.findViewById(android.R.id.content));
        // trim() because the resource text may carry surrounding spaces, while withText compares
        // the view's whole text.
        String deleteAll = centre.getString(StringRes.mail_notification_delete_all).trim();
        Await.until(() -> withText(root, deleteAll) != null);
        View row = (View) withText(root, deleteAll).getParent();

        row.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Await.until(() -> true);

        // Checked before the deletion is awaited: the row must be disabled while the request is
        // still running.
        assertFalse(row.isEnabled());
        Await.until(() -> mailsOrFail().length() == 0);
    }

    /**
     * Wraps the checked exceptions of mails() so it can be called inside Await's lambda.
     */
    private JSONArray mailsOrFail() {
        try {
            return mails();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static int countUnread(JSONArray list) {
        int n = 0;
        // optBoolean gives false when isRead is missing, so such a mail counts as unread.
        for (int i = 0; i < list.length(); i++) n += list.optJSONObject(i).optBoolean("isRead") ? 0 : 1;
        return n;
    }
}
