/*
 * Robolectric tests of the payment screen against the test billing client and a backend on a free
 * port. setUp clears the billing store, starts the game, points the SDK back at the backend, signs
 * a buyer up and keeps its bearer token for the history query. openPay asks the SDK to pay and
 * then builds the Payment activity from the intent the SDK started.
 */
package sdk.vlplay.vn.payment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.cocos.game.AppActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sdk.vlplay.vn.model.VLPlayPayParams;
import sdk.vlplay.vn.tracking.VLPlaySDKManager;
import testsupport.Await;
import testsupport.Backend;
import testsupport.PlayStore;
import testsupport.Player;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    private static final String GEMS_100 = "com.vlplay.demo.gems_100";

    @Rule
    public final Backend backend = Backend.onFreePort();
    private Activity game;
    private String bearer;

    @Before
    public void setUp() throws Exception {
        // The billing store is static, so it is reset before each test to drop products and
        // purchases from earlier ones.
        BillingClient.resetStore();
        game = Robolectric.buildActivity(AppActivity.class).setup().get();
        backend.pointSdkHere();
        Player.signUp(game, "buyer0003", "secret123");
        bearer = "Bearer " + VLPlaySDKManager.userModel.getAccessToken();
    }

    private Payment openPay(String productId) {
        VLPlaySDKManager.openPay(game, new VLPlayPayParams(productId, "role-7", "Hero", "s1", null, "note"));
        // Robolectric records the started intent without launching it, so the screen is built from
        // that intent by hand.
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(Payment.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(Payment.class, started).setup().get();
    }

    // J39
    @Test
    public void paymentScreenBuysTheProductAndTheServerHasTheCompletedPurchase() throws Exception {
        // Registers the product so the screen's store lookup finds it; the next test skips this
        // step to get the failure path.
        BillingClient.addProduct(GEMS_100, 22_000_000_000L, "VND");
        openPay(GEMS_100);

        PlayStore.payOnTheSheet();
        // The test treats the store no longer holding the purchase as owned as the end of the
        // flow.
        Await.until(() -> BillingClient.getOwnedPurchases().isEmpty());

        // The server must hold exactly one purchase, with the role id that openPay passed and a
        // SUCCESS status.
        JSONArray list = PlayStore.history(game, bearer);
        assertEquals(1, list.length());
        assertEquals(GEMS_100, list.getJSONObject(0).getString("productId"));
        assertEquals("role-7", list.getJSONObject(0).getString("roleId"));
        assertEquals("SUCCESS", list.getJSONObject(0).getString("status"));
    }

    @Test
    public void productMissingFromThePlayStoreClosesThePaymentScreen() {
        Payment screen = openPay(GEMS_100);

        // With no product registered the lookup fails, and the screen finishes itself.
        Await.until(screen::isFinishing);
    }

    @Test
    public void numericCreatedAtIsKeptAsTheTime() throws Exception {
        // A createdAt given as a number must be kept as that same value, not parsed as text.
        TransactionItem item = TransactionItem.from(new JSONObject().put("code", "PC1").put("createdAt", 1765800000000L));

        assertEquals(1765800000000L, item.getCreatedAt());
    }
}
