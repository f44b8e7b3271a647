/*
 * Runs the ads flow end to end. The real host activity starts, fetches its remote config from the
 * backend and enables ads. After a sign-up, an interstitial is shown, then a rewarded ad whose
 * reward carries the nonce obtained from the server beforehand.
 */
package sdk.vlplay.vn.ads;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import app.ads.AdRewardClient;
import com.cocos.game.AppActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.Await;
import testsupport.Backend;
import testsupport.Player;

@RunWith(RobolectricTestRunner.class)
public class VLPlayAdsTest {

    /**
     * The backend runs at the URL the app is configured with, because the host activity fetches
     * its config on start without being redirected.
     */
    @Rule
    public final Backend backend = Backend.atConfiguredUrl();

    @Test
    public void remoteConfigAdsPreloadShowAnInterstitialAndRewardWithAServerTicket() throws Exception {
        // Turning this off lets an interstitial show right after start.
        backend.server().remoteConfig().getJSONObject("ads").put("noColdStartInterstitial", false);
        AppActivity game = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Ads become enabled only once the remote config has been applied.
        Await.until(VLPlayAds::isEnabled);
        Player.signUp(game, "adsplayer01", "secret123");
        Told told = new Told();

        VLPlayAds.preload("interstitial_main", told);
        VLPlayAds.showInterstitial(game, "interstitial_main", told);
        VLPlayAds.preload("rewarded_main", told);
        // The rewarded show waits for the server nonce for this placement, so the reward can carry
        // it.
        Await.until(() -> AdRewardClient.getNonce("rewarded_main") != null);
        VLPlayAds.showRewarded(game, "rewarded_main", told);
        Await.until(() -> told.events.contains("dismissed rewarded_main"));

        // No "confirmed" event is expected within this sequence.
        assertEquals(Arrays.asList("loaded interstitial_main", "shown interstitial_main", "dismissed interstitial_main",
                "loaded rewarded_main", "shown rewarded_main", "rewarded rewarded_main", "dismissed rewarded_main"), told.events);
        assertEquals("gem", told.reward.getCurrency());
        assertEquals(10.0, told.reward.getAmount(), 0);
        // The reward's nonce is the same one the client fetched for the placement.
        assertEquals(AdRewardClient.getNonce("rewarded_main"), told.reward.getNonce());
    }
}
