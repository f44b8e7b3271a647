/*
 * Tests the rules that AdManager applies before a preload or show. Each test re-initialises the
 * manager with a small config built in initAds, varying one key. The calls then go through the
 * public VLPlayAds entry points, and the outcome is read from a Told listener.
 */
package sdk.vlplay.vn.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdk.vlplay.vn.ads.model.AdError;
import testsupport.Await;

/** The rules a show or preload passes through, with the seed's provider "admob". */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    /**
     * The activity that show calls display on.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static void initAds(String key, Object value) throws Exception {
        // org.json accepts unquoted keys and single quotes here. The inter placement has a 60 s
        // cooldown and reward has none.
        JSONObject ads = new JSONObject("{enabled:true,provider:'admob',noColdStartInterstitial:false,placements:["
                + "{id:'inter',format:'interstitial',cooldownSec:60},{id:'reward',format:'rewarded'}]}");
        // The single override is applied to a fresh object, so keys set by an earlier call, such
        // as consent, do not carry over.
        ads.put(key, value);
        AdManager.init(RuntimeEnvironment.getApplication(), AdsConfig.fromJson(ads));
    }

    @Test
    public void aSecondInterstitialInsideThePlacementCooldownIsBlocked() throws Exception {
        // minAge 0 keeps the age rule from blocking, unlike minAge 10 in the consent test.
        initAds("minAge", 0);
        Told told = new Told();

        VLPlayAds.preload("inter", told);
        VLPlayAds.showInterstitial(activity, "inter", told);
        VLPlayAds.preload("inter", told);
        VLPlayAds.showInterstitial(activity, "inter", told);
        Await.until(() -> told.events.contains("show failed inter"));

        // The second preload still loads; the cooldown started by the first show only blocks the
        // second show.
        assertEquals(Arrays.asList("loaded inter", "shown inter", "dismissed inter", "loaded inter", "show failed inter"),
                told.events);
        assertTrue(told.error.getMessage(), told.error.getMessage().contains("placement cooldown 60s active"));
    }

    @Test
    public void withheldConsentOrAChildAudienceStopsAds() throws Exception {
        // Withholding gdpr consent stops even a preload, before any load is attempted.
        initAds("consent", new JSONObject().put("gdpr", false));
        Told noConsent = new Told();
        VLPlayAds.preload("reward", noConsent);
        Await.until(() -> noConsent.error != null);
        assertEquals(AdError.CODE_CONSENT_REQUIRED, noConsent.error.getCode());

        // This re-initialisation drops the consent override, so only the age rule now applies to
        // the rewarded show.
        initAds("minAge", 10);
        Told child = new Told();
        VLPlayAds.showRewarded(activity, "reward", child);
        Await.until(() -> child.error != null);
        assertEquals(AdError.CODE_AGE_RESTRICTED, child.error.getCode());
    }

    @Test
    public void anUnknownPlacementIsReportedToTheListener() throws Exception {
        initAds("minAge", 0);
        Told told = new Told();

        VLPlayAds.preload("missing", told);
        VLPlayAds.showInterstitial(activity, "missing", told);
        Await.until(() -> told.events.size() == 2);

        // An unknown id fails both calls. error holds the later show failure, and both failures
        // carry the invalid-placement code.
        assertEquals(Arrays.asList("load failed missing", "show failed missing"), told.events);
        assertEquals(AdError.CODE_INVALID_PLACEMENT, told.error.getCode());
    }
}
