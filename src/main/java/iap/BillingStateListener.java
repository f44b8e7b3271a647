/*
 * Applies the outcome of a BillingClient connection to the shared GooglePlayBillingHelper. Each
 * callback posts its work to the helper's main-thread handler. That work clears the connecting
 * flag, records the setup response code and then runs and empties the helper's queue of deferred
 * tasks. A successful setup also starts recovery of purchases the store still lists as purchased.
 * The queued tasks check readiness again when they run, so emptying the queue after a failure or
 * disconnect makes them fail instead of waiting.
 */
package iap;

import app.sdk.SdkUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

import java.util.ArrayList;
import java.util.List;

class BillingStateListener implements BillingClientStateListener {
    final GooglePlayBillingHelper helper;

    BillingStateListener(GooglePlayBillingHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onBillingServiceDisconnected() {
        GooglePlayBillingHelper.getMainHandler(this.helper).post(() -> {
            GooglePlayBillingHelper.setConnecting(this.helper, false);
            // -1 means no setup result is held. It is the code later passed to purchase failures
            // when billing is unavailable.
            GooglePlayBillingHelper.setSetupCode(this.helper, -1);
            SdkUtils.logDebug("GooglePlayBillingHelper: BillingClient disconnected");
            // The tasks are copied and the shared list cleared before any runs. A task that queues
            // more work then adds it to the fresh list rather than to the list being iterated.
            List tasks = new ArrayList(GooglePlayBillingHelper.getDeferredTasks(this.helper));
            GooglePlayBillingHelper.getDeferredTasks(this.helper).clear();
            java.util.Iterator it = tasks.iterator();
            while (it.hasNext()) {
                ((Runnable) it.next()).run();
            }
        });
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        GooglePlayBillingHelper.getMainHandler(this.helper).post(() -> {
            GooglePlayBillingHelper.setConnecting(this.helper, false);
            GooglePlayBillingHelper.setSetupCode(this.helper, billingResult.getResponseCode());
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                SdkUtils.logDebug("GooglePlayBillingHelper: BillingClient connected");
                List tasks = new ArrayList(GooglePlayBillingHelper.getDeferredTasks(this.helper));
                GooglePlayBillingHelper.getDeferredTasks(this.helper).clear();
                java.util.Iterator it = tasks.iterator();
                while (it.hasNext()) {
                    ((Runnable) it.next()).run();
                }
                // Recovery runs only on OK because it needs a ready client. It starts after the
                // queued tasks have been launched.
                GooglePlayBillingHelper.recoverPurchases(this.helper);
            } else {
                SdkUtils.logDebug("GooglePlayBillingHelper: BillingClient setup failed code=" + billingResult.getResponseCode() + " msg=" + billingResult.getDebugMessage());
                List tasks = new ArrayList(GooglePlayBillingHelper.getDeferredTasks(this.helper));
                GooglePlayBillingHelper.getDeferredTasks(this.helper).clear();
                java.util.Iterator it = tasks.iterator();
                while (it.hasNext()) {
                    ((Runnable) it.next()).run();
                }
            }
        });
    }
}
