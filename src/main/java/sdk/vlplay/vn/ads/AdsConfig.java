package sdk.vlplay.vn.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.annotation.Nullable;

import app.sdk.SdkUtils;

/**
 * Immutable parsed ads config. The Android platform override, when present, changes what
 * getProvider, getSdkKey and getPlacements return, but toJson writes the base values.
 */
public final class AdsConfig {

    /**
     * Ad provider discriminator strings received from the remote config.
     *
     * <p>The {@code ads.provider} value selects which ad SDK participates:
     * <ul>
     *   <li>{@code "max"}        - AppLovin MAX mediation (default)</li>
     *   <li>{@code "topon"}      - TopOn mediation</li>
     *   <li>{@code "admob"}      - Google AdMob</li>
     *   <li>{@code "levelplay"}  - IronSource LevelPlay mediation</li>
     * </ul>
     */
    public static final String PROVIDER_MAX = "max";
    public static final String PROVIDER_TOPON = "topon";
    public static final String PROVIDER_ADMOB = "admob";
    public static final String PROVIDER_LEVELPLAY = "levelplay";


    private final boolean enabled;
    // Provider discriminator.
    private final String provider;
    private final String sdkKey;
    private final boolean testMode;
    private final List<String> testDeviceIds;
    private final boolean consentGdpr;
    private final boolean consentCcpa;
    private final String consentCmp;
    private final int minAge;
    private final int interstitialPerHour;                        // global cap
    private final int cooldownSec;                                // global cooldown
    private final boolean noColdStartInterstitial;
    private final boolean idleTriggerDisabled;
    private final List<AdPlacementConfig> placements;             // base placement list
    // Android-specific override fields — populated when platformOverrides.android is present.
    private final String overrideProvider; // null = use base provider
    private final String overrideSdkKey; // null = use base sdkKey
    private final List<AdPlacementConfig> overridePlacements; // null = use base placements
    // Raw override JSON for serialization.
    private final String overrideJson;

    // Forward-compat: unparsed top-level keys preserved across Java round-trips.
    private final String extraJson;

    // Whitelist of top-level keys this version knows about. Keep in sync with the constructor.
    private static final String[] KNOWN_KEYS = {
        "enabled","provider","sdkKey","testMode","testDeviceIds","consent","minAge",
        "globalFrequencyCap","noColdStartInterstitial","idleTriggerDisabled",
        "placements","platformOverrides"
    };

    private AdsConfig(boolean enabled,
                      String provider,
                      String sdkKey,
                      boolean testMode,
                      List<String> testDeviceIds,
                      boolean consentGdpr,
                      boolean consentCcpa,
                      String consentCmp,
                      int minAge,
                      int interstitialPerHour,
                      int cooldownSec,
                      boolean noColdStartInterstitial,
                      boolean idleTriggerDisabled,
                      List<AdPlacementConfig> placements,
                      String overrideProvider,
                      String overrideSdkKey,
                      List<AdPlacementConfig> overridePlacements,
                      String overrideJson,
                      String extraJson) {
        this.enabled = enabled;
        this.provider = provider;
        this.sdkKey = sdkKey;
        this.testMode = testMode;
        // The list arguments must be non-null, because unmodifiableList throws on null.
        // overridePlacements is the only list allowed to be null.
        this.testDeviceIds = Collections.unmodifiableList(testDeviceIds);
        this.consentGdpr = consentGdpr;
        this.consentCcpa = consentCcpa;
        this.consentCmp = consentCmp;
        this.minAge = minAge;
        this.interstitialPerHour = interstitialPerHour;
        this.cooldownSec = cooldownSec;
        this.noColdStartInterstitial = noColdStartInterstitial;
        this.idleTriggerDisabled = idleTriggerDisabled;
        this.placements = Collections.unmodifiableList(placements);
        this.overrideProvider = overrideProvider;
        this.overrideSdkKey = overrideSdkKey;
        this.overridePlacements = overridePlacements != null
            ? Collections.unmodifiableList(overridePlacements)
            : null;
        this.overrideJson = overrideJson;
        this.extraJson = extraJson;
    }

    private static boolean isKnownKey(String k) {
        for (String known : KNOWN_KEYS) {
            if (known.equals(k)) return true;
        }
        return false;
    }

    public static @Nullable AdsConfig fromJson(@Nullable JSONObject ads) {
        // Null input yields no config rather than a disabled one.
        if (ads == null) return null;

        // test device IDs
        List<String> testDeviceIds = new ArrayList<>();
        JSONArray testDevices = ads.optJSONArray("testDeviceIds");
        if (testDevices != null) {
            for (int i = 0; i < testDevices.length(); i++) {
                String id = testDevices.optString(i, "");
                // Empty entries are dropped, so testDeviceIds never contains an empty string.
                if (!id.isEmpty()) {
                    testDeviceIds.add(id);
                }
            }
        }

        // consent — optional nested object; GDPR defaults to true when the block is absent.
        boolean consentGdpr = true;
        boolean consentCcpa = false;
        String consentCmp = "";
        JSONObject consentJson = ads.optJSONObject("consent");
        if (consentJson != null) {
            consentGdpr = consentJson.optBoolean("gdpr", true);
            consentCcpa = consentJson.optBoolean("ccpa", false);
            consentCmp = consentJson.optString("cmp", "");
        }

        // global frequency cap — optional; defaults to 0.
        int interstitialPerHour = 0;
        int cooldownSec = 0;
        JSONObject cap = ads.optJSONObject("globalFrequencyCap");
        if (cap != null) {
            interstitialPerHour = cap.optInt("interstitialPerHour", 0);
            cooldownSec = cap.optInt("cooldownSec", 0);
        }

        // placements
        List<AdPlacementConfig> placements = new ArrayList<>();
        JSONArray placementsArr = ads.optJSONArray("placements");
        if (placementsArr != null) {
            for (int i = 0; i < placementsArr.length(); i++) {
                // Entries that are not JSON objects, or for which AdPlacementConfig.fromJson
                // returns null, are dropped silently.
                AdPlacementConfig p = AdPlacementConfig.fromJson(placementsArr.optJSONObject(i));
                if (p != null) {
                    placements.add(p);
                }
            }
        }

        // platformOverrides.android — when present, overrides provider/sdkKey/placements.
        String overrideProvider  = null;
        String overrideSdkKey    = null;
        List<AdPlacementConfig> overridePlacements = null;
        String overrideJson = null;
        JSONObject platformOverrides = ads.optJSONObject("platformOverrides");
        if (platformOverrides != null) {
            // The raw text is kept even without an android block, so toJson re-emits every
            // platform's overrides unchanged.
            overrideJson = platformOverrides.toString();
            JSONObject androidOverride = platformOverrides.optJSONObject("android");
            if (androidOverride != null) {
                // Override provider — only if explicitly set (non-null, non-empty).
                if (androidOverride.has("provider") && !androidOverride.isNull("provider")) {
                    String raw = androidOverride.optString("provider", "");
                    // An empty provider string is ignored, so the base provider stays in effect.
                    // For example, "provider": "" yields getProvider() == "max" when the base
                    // value is absent.
                    if (!raw.isEmpty()) overrideProvider = raw;
                }

                // Override sdkKey — only if explicitly set (explicit empty string means
                // "clear the key for Android", null/absent means "inherit base").
                if (androidOverride.has("sdkKey") && !androidOverride.isNull("sdkKey")) {
                    overrideSdkKey = androidOverride.optString("sdkKey", "");
                }

                // Override placements — only if explicitly set.
                JSONArray androidPlacements = androidOverride.optJSONArray("placements");
                // An empty array still overrides: getPlacements then returns an empty list, not
                // the base placements.
                if (androidPlacements != null) {
                    overridePlacements = new ArrayList<>();
                    for (int i = 0; i < androidPlacements.length(); i++) {
                        AdPlacementConfig p = AdPlacementConfig.fromJson(androidPlacements.optJSONObject(i));
                        if (p != null) overridePlacements.add(p);
                    }
                }

                // Log override parsing result.
                if (overrideProvider != null || overrideSdkKey != null || overridePlacements != null) {
                    SdkUtils.logDebug("AdsConfig: android platformOverride active"
                            + " (provider=" + (overrideProvider != null ? overrideProvider : "base")
                            + ", sdkKey=" + (overrideSdkKey != null ? (overrideSdkKey.isEmpty() ? "cleared" : "replaced") : "base")
                            + ", placements=" + (overridePlacements != null ? String.valueOf(overridePlacements.size()) : "base") + ")");
                }
            }
        }

        // Forward-compat: capture any top-level keys we don't recognize into extraJson so Java round-trips preserve them.
        String extraJson = null;
        // A failure here loses only the unknown keys; it does not abort the parse.
        try {
            JSONObject extra = new JSONObject();
            Iterator<String> it = ads.keys();
            while (it.hasNext()) {
                String k = it.next();
                if (!isKnownKey(k)) {
                    extra.put(k, ads.get(k));
                }
            }
            if (extra.length() > 0) extraJson = extra.toString();
        } catch (Throwable t) {
            SdkUtils.logDebug("AdsConfig: unparsed-key capture failed: " + t.getMessage());
            extraJson = null;
        }

        // The defaults are enabled=false, provider "max", noColdStartInterstitial=true and
        // idleTriggerDisabled=true.
        return new AdsConfig(
            ads.optBoolean("enabled", false),
            ads.optString("provider", PROVIDER_MAX),
            ads.optString("sdkKey", ""),
            ads.optBoolean("testMode", false),
            testDeviceIds,
            consentGdpr,
            consentCcpa,
            consentCmp,
            ads.optInt("minAge", 0),
            interstitialPerHour,
            cooldownSec,
            ads.optBoolean("noColdStartInterstitial", true),
            ads.optBoolean("idleTriggerDisabled", true),
            placements,
            overrideProvider,
            overrideSdkKey,
            overridePlacements,
            overrideJson,
            extraJson
        );
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Return the ad provider identifier.
     * Android platform overrides take precedence over the base config value.
     */
    public String getProvider() {
        return overrideProvider != null ? overrideProvider : provider;
    }

    /**
     * Return the SDK key.
     * Android platform overrides take precedence over the base config value.
     */
    public String getSdkKey() {
        // An override of "" is returned as-is, which clears the key for Android.
        return overrideSdkKey != null ? overrideSdkKey : sdkKey;
    }

    public boolean isTestMode() {
        return testMode;
    }

    public List<String> getTestDeviceIds() {
        return testDeviceIds;
    }

    public boolean isConsentGdpr() {
        return consentGdpr;
    }

    public boolean isConsentCcpa() {
        return consentCcpa;
    }

    public String getConsentCmp() {
        return consentCmp;
    }

    public int getMinAge() {
        return minAge;
    }

    public int getInterstitialPerHour() {
        return interstitialPerHour;
    }

    public int getCooldownSec() {
        return cooldownSec;
    }

    /**
     * When true, interstitial shows are suppressed for the first 60s after ad initialization.
     */
    public boolean isNoColdStartInterstitial() {
        return noColdStartInterstitial;
    }

    /**
     * Whether the idle-triggered interstitial path is disabled.
     */
    public boolean isIdleTriggerDisabled() {
        return idleTriggerDisabled;
    }

    /**
     * Return the placement list from config.
     * Android platform overrides take precedence over the base config value.
     */
    public List<AdPlacementConfig> getPlacements() {
        // The override list replaces the base list entirely; the two are never merged.
        return overridePlacements != null ? overridePlacements : placements;
    }

    public @Nullable AdPlacementConfig getPlacement(String placementId) {
        // A null or empty id never matches.
        if (placementId == null || placementId.isEmpty()) return null;
        for (AdPlacementConfig p : getPlacements()) {
            // With duplicate ids, the first placement in list order wins.
            if (placementId.equals(p.getId())) return p;
        }
        return null;
    }

    // ---- Serialization to JSON ---------------------------------------------

    /** Serialize this config back to a JSON object. */
    public JSONObject toJson() {
        try {
            JSONObject out = new JSONObject();
            // Forward-compat: emit unparsed top-level keys first, then overlay known fields so
            // known keys win if names collide.
            if (extraJson != null) {
                JSONObject extra = new JSONObject(extraJson);
                Iterator<String> it = extra.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    out.put(k, extra.get(k));
                }
            }
            out.put("enabled", enabled);
            // The base provider, sdkKey and placements are written here. The Android overrides
            // survive only through the raw platformOverrides re-emitted below.
            out.put("provider", provider);
            out.put("sdkKey", sdkKey);
            out.put("testMode", testMode);

            JSONArray testDevices = new JSONArray();
            for (String id : testDeviceIds) testDevices.put(id);
            out.put("testDeviceIds", testDevices);

            JSONObject consent = new JSONObject();
            consent.put("gdpr", consentGdpr);
            consent.put("ccpa", consentCcpa);
            // An empty cmp is omitted. fromJson defaults it to "", so a round trip preserves the
            // value.
            if (!consentCmp.isEmpty()) consent.put("cmp", consentCmp);
            // A consent block is always written, even if the input had none, and it carries the
            // parsed defaults.
            out.put("consent", consent);

            out.put("minAge", minAge);

            JSONObject cap = new JSONObject();
            cap.put("interstitialPerHour", interstitialPerHour);
            cap.put("cooldownSec", cooldownSec);
            out.put("globalFrequencyCap", cap);

            out.put("noColdStartInterstitial", noColdStartInterstitial);
            out.put("idleTriggerDisabled", idleTriggerDisabled);

            JSONArray placementsArr = new JSONArray();
            for (AdPlacementConfig p : placements) {
                placementsArr.put(p.toJson());
            }
            out.put("placements", placementsArr);

            // Re-emit raw platformOverrides.
            if (overrideJson != null) {
                out.put("platformOverrides", new JSONObject(overrideJson));
            }

            return out;
        } catch (JSONException e) {
            SdkUtils.logDebug("AdsConfig toJson error: " + e.getMessage());
            return new JSONObject();
        }
    }

}
