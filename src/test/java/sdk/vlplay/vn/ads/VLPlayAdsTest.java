package sdk.vlplay.vn.ads;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import action.ActionType;
import app.ads.AdRewardClient;
import app.network.VLPlayConnection;
import app.sdk.SdkConfig;
import app.sdk.SdkUtils;
import com.cocos.game.AppActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.Await;
import testsupport.Backend;
import testsupport.Reply;

@RunWith(RobolectricTestRunner.class)
public class VLPlayAdsTest {

    @Rule
    public final Backend backend = Backend.atConfiguredUrl();

    @Test
    public void remoteConfigAdsPreloadShowAnInterstitialAndRewardWithAServerTicket() throws Exception {
        backend.server().remoteConfig().getJSONObject("ads").put("noColdStartInterstitial", false);
        AppActivity game = Robolectric.buildActivity(AppActivity.class).setup().get();
        Await.until(VLPlayAds::isEnabled);
        signIn(game, "adsplayer01");
        Told told = new Told();

        VLPlayAds.preload("interstitial_main", told);
        VLPlayAds.showInterstitial(game, "interstitial_main", told);
        VLPlayAds.preload("rewarded_main", told);
        Await.until(() -> AdRewardClient.getNonce("rewarded_main") != null);
        VLPlayAds.showRewarded(game, "rewarded_main", told);
        Await.until(() -> told.events.contains("dismissed rewarded_main"));

        assertEquals(Arrays.asList("loaded interstitial_main", "shown interstitial_main", "dismissed interstitial_main",
                "loaded rewarded_main", "shown rewarded_main", "rewarded rewarded_main", "dismissed rewarded_main"), told.events);
        assertEquals("gem", told.reward.getCurrency());
        assertEquals(10.0, told.reward.getAmount(), 0);
        assertEquals(AdRewardClient.getNonce("rewarded_main"), told.reward.getNonce());
    }

    /** Signs up through the backend and keeps the session where the SDK reads it. */
    private static void signIn(AppActivity game, String username) throws Exception {
        Reply reply = new Reply();
        new VLPlayConnection(game, reply).sendRequestWithOptions(ActionType.TYPE_ACTION_REGISTER, "/api/v1/signup",
                new JSONObject().put("username", username).put("password", "secret123"), "POST", false, "");
        Await.until(() -> reply.done);
        String token = new JSONObject(reply.body).getJSONObject("data").getJSONObject("tokens").getString("accessToken");
        SdkUtils.getSdkClient(game).putStringSync(SdkConfig.ACCESS_TOKEN_KEY, token);
    }
}
