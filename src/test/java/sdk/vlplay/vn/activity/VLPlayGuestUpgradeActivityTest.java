/*
 * Tests the guest upgrade offer through a plain host activity. Each purchase test signs out, signs
 * up a new guest and starts a purchase, then builds the offer activity from the intent that
 * Robolectric recorded as started. The form is driven by matching field text or hints. The answer
 * the purchase listener received is read through Answer. The last test reaches the same offer from
 * the daily notice screen instead.
 */
package sdk.vlplay.vn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cocos.game.AppActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import sdk.vlplay.vn.tracking.VLPlaySDKManager;
import testsupport.Await;
import testsupport.Backend;
import testsupport.Player;

/** The guest upgrade screen offered before a guest's first purchase (J35). */
@RunWith(RobolectricTestRunner.class)
public class VLPlayGuestUpgradeActivityTest {

    /**
     * As a JUnit rule, the backend wraps every test, so each test talks to its own server
     * instance.
     */
    @Rule
    public final Backend backend = Backend.onFreePort();
    private Activity game;

    @Before
    public void setUp() {
        // A bare Activity stands in for the game; the purchase call starts the offer from it, and
        // shadowOf(game) reads that started intent back.
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Records the purchase listener's first answer. */
    static final class Answer implements VLPlaySDKManager.PurchaseListenerV3 {
        /**
         * Each callback overwrites this label, and null means no answer has arrived yet; volatile
         * lets the test thread polling in Await see a write made on a callback thread.
         */
        volatile String got;
        @Override public void onSuccess(String purchaseCode, String transactionId, boolean resourceGranted) { got = "success"; }
        /**
         * A failure is stored as "failure", the code and the message, for example "failure 3 msg".
         */
        @Override public void onFailure(String message, int errorCode) { got = "failure " + errorCode + " " + message; }
        @Override public void onCancel() { got = "cancel"; }
    }

    /**
     * Walks the tree depth-first in child order and returns the first TextView whose text, or
     * failing that whose hint, equals the given string; a null hint is compared as "". It ignores
     * visibility, so it can also match hidden views.
     */
    private static View find(View root, String text) {
        if (root instanceof TextView && (text.contentEquals(((TextView) root).getText())
                || text.contentEquals(((TextView) root).getHint() == null ? "" : ((TextView) root).getHint()))) {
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

    /** A guest's purchase opens the offer; returns the offer screen's controller. */
    private Player guest;

    /**
     * Signing out first makes the sign-up below leave a guest as the current user, which is the
     * case in which a purchase opens the offer instead of paying.
     */
    private ActivityController<VLPlayGuestUpgradeActivity> purchaseAsGuest(Answer answer) throws Exception {
        VLPlaySDKManager.signOut(game, null);
        guest = Player.signUpGuest(game);
        // At this point the listener must not have been called; the only visible effect is the
        // offer intent started from game.
        VLPlaySDKManager.purchasePackage("gem_pack_1", null, 22000, game, answer);
        Intent offer = shadowOf(game).getNextStartedActivity();
        assertEquals(VLPlayGuestUpgradeActivity.class.getName(), offer.getComponent().getClassName());
        // Building from the recorded intent keeps whatever extras the SDK put on it.
        return Robolectric.buildActivity(VLPlayGuestUpgradeActivity.class, offer).setup();
    }

    @Test
    public void upgradingFromThePurchaseOfferRenamesTheAccountAndThePurchaseGoesOn() throws Exception {
        Answer answer = new Answer();
        ActivityController<VLPlayGuestUpgradeActivity> offer = purchaseAsGuest(answer);
        View form = offer.get().getWindow().getDecorView();

        ((EditText) find(form, "Tên đăng nhập")).setText("upgraded35");
        ((EditText) find(form, "Mật khẩu")).setText("secret123");
        // The clicked view is found by its label, so the form's visible strings are part of what
        // these tests check.
        find(form, "Nâng cấp").performClick();
        Await.until(() -> offer.get().isFinishing());
        // While the offer is finishing the purchase is still unanswered; it is only answered after
        // the screen goes away.
        assertNull(answer.got);
        // Running the offer through pause, stop and destroy is what lets the purchase continue, so
        // the wait below comes after it.
        offer.pause().stop().destroy();

        Await.until(() -> answer.got != null);
        // The server now knows the account by the chosen name, and the local user model no longer
        // marks it as a guest.
        assertEquals("upgraded35", guest.detail(game).getString("username"));
        assertFalse(VLPlaySDKManager.userModel.isGuest());
    }

    @Test
    public void anInvalidUsernameIsShownAndTheOfferStaysOpen() throws Exception {
        Answer answer = new Answer();
        ActivityController<VLPlayGuestUpgradeActivity> offer = purchaseAsGuest(answer);
        View form = offer.get().getWindow().getDecorView();

        ((EditText) find(form, "Tên đăng nhập")).setText("Bad Name");
        ((EditText) find(form, "Mật khẩu")).setText("secret123");
        // "Bad Name" has a space and capitals, which the username check rejects before anything is
        // sent.
        find(form, "Nâng cấp").performClick();

        // The error text is looked up from the string resource, so the test follows any wording
        // change in that resource.
        assertTrue(find(form, offer.get().getString(res.StringRes.username_invalid)).isShown());
        assertFalse(offer.get().isFinishing());
        assertNull(answer.got);
    }

    @Test
    public void closingTheDailyNoticeNudgesAGuestToUpgrade() throws Exception {
        // This test needs the real host activity rather than the bare one, because the upgrade
        // intent is expected to be started from it.
        AppActivity host = Robolectric.buildActivity(AppActivity.class).setup().get();
        // The SDK is pointed at this test's backend after the host is set up and before the guest
        // signs up.
        backend.pointSdkHere();
        Player.signUpGuest(host);
        // The extra tells the notice that a guest is signed in, which makes acknowledging it open
        // the upgrade offer next.
        Intent intent = new Intent(host, VLPlayZenvaRioNoticeActivity.class).putExtra("vlplay_aa_next_is_guest", true);
        ActivityController<VLPlayZenvaRioNoticeActivity> notice = Robolectric.buildActivity(VLPlayZenvaRioNoticeActivity.class, intent).setup();

        find(notice.get().getWindow().getDecorView(), "Tôi đã hiểu").performClick();
        notice.pause().stop().destroy();
        // Advancing the main looper 500 ms runs work posted with a delay after the notice closes,
        // including starting the next activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertTrue(VLPlayZenvaRioNoticeActivity.isAcknowledgedToday(host));
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(VLPlayGuestUpgradeActivity.class.getName(), next.getComponent().getClassName());
    }
}
