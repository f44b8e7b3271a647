/*
 * Robolectric tests for how vlplay links reach the host's deep-link listener: from a launch
 * intent, from a new intent to the running game, and through handleDeepLink. They also check how
 * the AppsFlyer URL builder adds parameters. The listener is a static on VLPlaySDKManager, so each
 * test sets its own before checking what arrived.
 */
package sdk.vlplay.vn.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.appsflyer.AppsFlyerLib;
import com.cocos.game.AppActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import sdk.vlplay.vn.tracking.VLPlaySDKManager;
import testsupport.Await;

@RunWith(RobolectricTestRunner.class)
public class VLPlayDeepLinkRouterTest {

    /**
     * J48: a vlplay:// link that opens the game goes through AppsFlyer once it starts and is held until the
     * host sets its listener; a link that reaches the running game goes straight to it.
     * (A push click's deeplink reaching the listener: GameApplicationTest.)
     */
    @Test
    public void linksFromIntentsReachTheHostsListenerHeldUntilOneIsSet() {
        // Clears any listener left by another test, so the launch link has nowhere to go and must
        // be held.
        VLPlaySDKManager.setDeepLinkListener(null);
        List<String> links = new ArrayList<>();
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("vlplay://shop/gems?item=5"));
        ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class, launch).setup();
        // The logged app_launch event is the sign that the start-up AppsFlyer path has run, so the
        // held link has been resolved but not yet delivered.
        Await.until(() -> AppsFlyerLib.getInstance().getLoggedEvents().stream().anyMatch(e -> e.name.equals("app_launch")));
        assertTrue(links.isEmpty());

        // Setting the listener delivers the held link straight away on this thread, so the list is
        // checked without waiting. The item value comes from the link's query.
        VLPlaySDKManager.setDeepLinkListener((action, path, params, raw) ->
                links.add(action + "/" + path + " item=" + params.get("item")));
        assertEquals(Collections.singletonList("shop/gems item=5"), links);

        // A link delivered to the running game arrives through the main looper, so the test waits
        // for the second entry. With no item in that query, params.get gives null.
        game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("vlplay://web/news")));
        Await.until(() -> links.size() == 2);
        assertEquals("web/news item=null", links.get(1));
    }

    /** Parameters added to an AppsFlyer link go into its query, before a #fragment. */
    @Test
    public void addedParametersGoBeforeTheFragment() {
        // The third argument becomes af_deferred=false. The extra parameters come after it, all
        // before the #top fragment, which stays at the end.
        String url = VLPlayDeepLinkRouter.urlFromAppsFlyerValue("vlplay://shop?item=5#top",
                Collections.singletonMap("campaign", "sale"), false);

        assertEquals("vlplay://shop?item=5&af_deferred=false&campaign=sale#top", url);
    }

    /** A link of another scheme is not routed and the host is not told. */
    @Test
    public void aLinkOfAnotherSchemeIsIgnored() {
        List<String> links = new ArrayList<>();
        VLPlaySDKManager.setDeepLinkListener((action, path, params, raw) -> links.add(raw));

        // A link of another scheme returns false and reaches no listener, while a vlplay link
        // returns true and the listener gets the raw string unchanged.
        assertFalse(VLPlaySDKManager.handleDeepLink("https://example.com/shop"));
        assertTrue(VLPlaySDKManager.handleDeepLink("vlplay://shop"));
        assertEquals(Arrays.asList("vlplay://shop"), links);
    }
}
