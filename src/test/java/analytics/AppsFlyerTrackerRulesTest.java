/*
 * Checks AppsFlyerTracker's rules by reading AppsFlyerLib's recorded events: one purchase event
 * per order id, purchases held while tracking is off and sent once it is back on, and a retention
 * event chosen from the stored first-launch date. Each test resets the library and initialises the
 * tracker through startTrackerWithoutEventLayer().
 */
package analytics;

import static analytics.AppsFlyerEvents.logged;
import static analytics.AppsFlyerEvents.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import com.appsflyer.AppsFlyerLib;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the event tracking rests on: payments de-duplicated, retention days. */
@RunWith(RobolectricTestRunner.class)
public class AppsFlyerTrackerRulesTest {

    /** A second report of the same order is not sent again. */
    @Test
    public void aPurchaseIsReportedOncePerOrder() {
        startTrackerWithoutEventLayer();

        AppsFlyerTracker.trackPurchaseCompleted("gems_100", "GPA.1", 22000, "VND");
        AppsFlyerTracker.trackPurchaseCompleted("gems_100", "GPA.1", 22000, "VND");

        List<AppsFlyerLib.LoggedEvent> sent = AppsFlyerLib.getInstance().getLoggedEvents().stream()
                .filter(e -> e.name.equals("sdk_payment_completed")).collect(Collectors.toList());
        // Two identical calls for order GPA.1 give one event, and the int amount 22000 arrives as
        // the double 22000.0 under af_revenue.
        assertEquals(1, sent.size());
        assertEquals("GPA.1", sent.get(0).values.get("af_order_id"));
        assertEquals(22000.0, sent.get(0).values.get("af_revenue"));
    }

    /** A purchase made while tracking is switched off is sent once it is switched on again. */
    @Test
    public void aPurchaseMadeWhileTrackingIsOffIsSentWhenItIsBackOn() {
        startTrackerWithoutEventLayer();
        Application app = RuntimeEnvironment.getApplication();
        AppsFlyerTracker.setTrackingEnabled(false, app);

        AppsFlyerTracker.trackPurchaseCompleted("gems_100", "GPA.2", 22000, "VND");
        AppsFlyerTracker.setTrackingEnabled(true, app);

        // The event is present after tracking is re-enabled, so the purchase made while it was off
        // was kept rather than discarded.
        assertEquals("GPA.2", logged("sdk_payment_completed").values.get("af_order_id"));
    }

    /** A launch three calendar days after the first sends af_retention_d3, once. */
    @Test
    public void aLaunchOnDayThreeSendsTheRetentionEvent() {
        Application app = RuntimeEnvironment.getApplication();
        // Stores the first launch 3 × 86,400,000 ms, that is three days, back; commit() writes it
        // before init and trackRetention read it.
        app.getSharedPreferences("vlgame_appsflyer", Context.MODE_PRIVATE).edit()
                .putLong("af_first_launch_date", System.currentTimeMillis() - 3 * 86_400_000L).commit();

        startTrackerWithoutEventLayer();
        AppsFlyerTracker.trackRetention(app);

        assertEquals(1, names().stream().filter("af_retention_d3"::equals).count());
        // Day three is matched exactly: no day-one event is sent on the same launch.
        assertNull(logged("af_retention_d1"));
    }

    private static void startTrackerWithoutEventLayer() {
        // Clears the events recorded by earlier tests, then calls configureAfEvents with false and
        // two nulls before init, so every test starts from the same tracker state.
        AppsFlyerLib.reset();
        AppsFlyerTracker.configureAfEvents(false, null, null);
        Application app = RuntimeEnvironment.getApplication();
        AppsFlyerTracker.init(app, "test-dev-key", app.getPackageName());
    }
}
