/*
 * Test helpers for the player's side of a Play purchase and for reading back what the server
 * stored. One completes the pending purchase once the billing sheet is open; the other fetches the
 * caller's first page of purchase history.
 */
package testsupport;

import android.app.Activity;

import action.ActionType;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.json.JSONArray;
import org.json.JSONObject;

/** The player's side of a Play purchase, and what the server kept of it. */
public final class PlayStore {

    private PlayStore() {
    }

    /** Plays the player paying on the Play sheet once it is open. */
    public static Purchase payOnTheSheet() {
        Purchase[] paid = new Purchase[1];
        // completePendingPurchase throws IllegalStateException until a purchase is pending, so
        // Await retries it. The one-slot array carries the result out of the lambda.
        Await.until(() -> {
            try {
                paid[0] = BillingClient.completePendingPurchase();
                return true;
            } catch (IllegalStateException notOpenYet) {
                return false;
            }
        });
        return paid[0];
    }

    /** GET /api/v1/client/purchase/ (first page of 10) as the given caller: the server's purchase list. */
    public static JSONArray history(Activity activity, String bearer) throws Exception {
        // The bearer token is passed explicitly, and the list is read from the reply's data.list.
        Reply history = Player.call(activity, ActionType.TYPE_ACTION_PURCHASE_HISTORY, "/api/v1/client/purchase/?page=1&limit=10",
                new JSONObject(), "GET", bearer);
        return new JSONObject(history.body).getJSONObject("data").getJSONArray("list");
    }
}
