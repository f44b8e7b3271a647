/*
 * Checks that the server's maintenance notice is laid over the game screen, that its close button
 * removes it, and that it stays closed afterwards. The test points the SDK at this rule's server,
 * loads the notice, and makes the screen resume so the manager has a screen to draw on. It then
 * closes the notice and refreshes again, checking both the old screen and a newly opened activity.
 */
package app.banner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.cocos.game.AppActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import sdk.vlplay.vn.fab.FabTests;
import testsupport.Await;
import testsupport.Backend;

@RunWith(RobolectricTestRunner.class)
public class ServiceBannerManagerTest {

    @Rule
    public final Backend backend = Backend.onFreePort();

    @Test
    public void theServersNoticeShowsOverTheCurrentScreenAndStaysClosedOnceClosed() {
        // setup() runs create, start and resume, so the content view exists before the manager
        // looks for a screen.
        ActivityController<AppActivity> start = Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity game = start.get();
        // This has to come before the first refreshBanner so that the load reaches this rule's
        // server.
        backend.pointSdkHere();
        View screen = game.findViewById(android.R.id.content);

        ServiceBannerManager.refreshBanner();
        FabTests.idle(500);
        // The manager tracks the screens that resume after its first load (ServiceBannerManager:370).
        start.pause().resume();

        Await.until(() -> FabTests.shows(screen, "Bảo trì định kỳ"));
        assertTrue(FabTests.shows(screen, "Máy chủ sẽ tạm dừng để bảo trì"));
        // The "×" text is the notice's close control.
        FabTests.text(screen, "×").performClick();
        FabTests.idle(50);
        assertFalse(FabTests.shows(screen, "Bảo trì định kỳ"));

        // The refresh runs before the new activity exists, so the check covers the new screen as
        // well as the old one after a closed notice is loaded again.
        ServiceBannerManager.refreshBanner();
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        FabTests.idle(500);
        assertFalse(FabTests.shows(next.findViewById(android.R.id.content), "Bảo trì định kỳ"));
        assertFalse(FabTests.shows(screen, "Bảo trì định kỳ"));
    }
}
