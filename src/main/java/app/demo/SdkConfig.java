/*
 * Holds one immutable set of remote SDK settings parsed from JSON: appsflyer keys, feature flags,
 * social-login ids, support contacts, a floating button block, analytics event rules and an ads
 * block. fromJsonString turns text into a JSONObject and hands it to fromJson, which reads each
 * block with optional lookups and feeds the values into a Builder. build() passes that Builder to
 * the private constructor, which copies its lists and map into unmodifiable collections. toJson
 * writes the fields back in the key layout fromJson reads. Every String, list and map field ends
 * up non-null, because the Builder starts them non-null and its setters swap null for an empty
 * value; only adsConfig may be null.
 */
package app.demo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.sdk.SdkUtils;
import sdk.vlplay.vn.ads.AdsConfig;

public class SdkConfig {

    private final boolean afEventsEnabled;
    private final boolean appsFlyerTracking;
    private final boolean zenvaRio;
    private final boolean emailVerification;
    /**
     * Whether the "fab" block asked for the button to be on; this is separate from fabPresent,
     * which only records that a "fab" object existed at all.
     */
    private final boolean fabEnabled;
    /**
     * True only when the parsed JSON had a "fab" object. This decides whether toJson writes a
     * "fab" block and what hasFab reports.
     */
    private final boolean fabPresent;
    private final boolean forceUpdate;
    private final boolean guestLogin;
    private final boolean identityRequireIdCard;
    private final boolean identityVerification;
    private final boolean maintenanceMode;
    private final boolean otpRequired;
    /**
     * Read from the snake_case key "min_age", unlike the camelCase keys around it. Defaults to 18,
     * and no range check is applied.
     */
    private final int minAge;

    /**
     * The only field that may be null, when the JSON had no "ads" object. isAdsEnabled handles
     * that case, but callers of getAdsConfig must check for null.
     */
    private final AdsConfig adsConfig;
    private final String appsflyerDevKey;
    private final String appsflyerAndroidDevKey;
    private final String appsflyerIosDevKey;
    private final String appsflyerAppId;
    private final String appsflyerAndroidAppId;
    private final String appsflyerIosAppId;
    private final String appleBundleId;
    private final String appleServicesId;
    private final String appleRedirectUri;
    private final String emailSupport;
    private final String facebookClientToken;
    private final String facebookAppId;
    private final String fanpage;
    private final String fabPosition;
    private final String fabIconUrl;
    private final String googleAndroidClientId;
    private final String googleWebClientId;
    private final String googleIosClientId;
    private final String hotline;
    private final String maintenanceMessage;
    private final String onesignalAppId;
    private final String sdkMinVersion;
    private final List<String> fabTabs;
    private final List<String> afEventsDisabled;
    /**
     * Unmodifiable, and holds nothing but "google_play" entries, because setPaymentMethods filters
     * out every other value before the constructor copies the list.
     */
    private final List<String> paymentMethods;
    /**
     * Unmodifiable copy of the afEvents "map" object. Keys whose mapped value was empty are
     * dropped while parsing, and entry order is not kept.
     */
    private final Map<String, String> afEventMap;

    // "zenvaRio" may be either an object with an "enabled" flag or a plain boolean
    private static boolean parseZenvaRio(JSONObject features) {
        // optJSONObject returns null when the value is a boolean, so the object form is tried
        // first and the boolean form is the fallback; any other value type gives false.
        JSONObject zenvaRio = features.optJSONObject("zenvaRio");
        return zenvaRio != null ? zenvaRio.optBoolean("enabled", false) : features.optBoolean("zenvaRio", false);
    }

    /**
     * Returns null for null input. Otherwise it always builds a config, so a missing or malformed
     * block just leaves the Builder defaults in place.
     */
    public static SdkConfig fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        JSONObject features = json.optJSONObject("features");
        JSONObject socialLogin = json.optJSONObject("socialLogin");
        JSONObject support = json.optJSONObject("support");
        // The flat top-level keys are read first, each defaulting to "" or false. optInt also
        // yields 18 when "min_age" is missing or not a number.
        Builder builder = new Builder().setAppsflyerDevKey(json.optString("appsflyerDevKey", "")).setAppsflyerAppId(json.optString("appsflyerAppId", "")).setAppsflyerAndroidDevKey(json.optString("appsflyerAndroidDevKey", "")).setAppsflyerIosDevKey(json.optString("appsflyerIosDevKey", "")).setAppsflyerAndroidAppId(json.optString("appsflyerAndroidAppId", "")).setAppsflyerIosAppId(json.optString("appsflyerIosAppId", "")).setSdkMinVersion(json.optString("sdkMinVersion", "")).setForceUpdate(json.optBoolean("forceUpdate", false)).setMaintenanceMode(json.optBoolean("maintenanceMode", false)).setMaintenanceMessage(json.optString("maintenanceMessage", "")).setMinAge(json.optInt("min_age", 18));
        JSONObject appsflyer = json.optJSONObject("appsflyer");
        // The nested "appsflyer" object overrides only the flat devKey and appId, and only with
        // non-empty values. For example, {"appsflyerDevKey":"A","appsflyer":{"devKey":""}} keeps
        // "A", while {"appsflyer":{"devKey":"B"}} replaces it with "B".
        if (appsflyer != null) {
            String devKey = appsflyer.optString("devKey", "");
            String appId = appsflyer.optString("appId", "");
            if (!devKey.isEmpty()) {
                builder.setAppsflyerDevKey(devKey);
            }
            if (!appId.isEmpty()) {
                builder.setAppsflyerAppId(appId);
            }
        }
        // Resets these four flags to the same values the Builder constructor gives them. Below,
        // each is overridden only when its key is actually present in "features".
        builder.setGuestLogin(true).setAppsFlyerTracking(true).setOtpRequired(true).setEmailVerification(false);
        if (features != null) {
            builder.setIdentityVerification(features.optBoolean("identityVerification", false)).setZenvaRio(parseZenvaRio(features));
            // Present keys are read with a default of true, so "guestLogin":"maybe" still turns
            // guest login on; only a real false (or the string "false") turns it off.
            if (features.has("guestLogin")) {
                builder.setGuestLogin(features.optBoolean("guestLogin", true));
            }
            if (features.has("appsFlyerTracking")) {
                builder.setAppsFlyerTracking(features.optBoolean("appsFlyerTracking", true));
            }
            if (features.has("otpRequired")) {
                builder.setOtpRequired(features.optBoolean("otpRequired", true));
            }
            if (features.has("emailVerification")) {
                builder.setEmailVerification(features.optBoolean("emailVerification", false));
            }
            // With a "features" object but no "identityRequireIdCard" key this still comes out
            // true. Without any "features" object, the Builder's own true is kept.
            builder.setIdentityRequireIdCard(features.optBoolean("identityRequireIdCard", true));
        }
        JSONArray paymentMethods = json.optJSONArray("paymentMethods");
        if (paymentMethods != null) {
            // Non-string and empty entries are dropped here. setPaymentMethods then keeps only
            // "google_play", so ["card","google_play",""] ends up as ["google_play"].
            ArrayList methods = new ArrayList(paymentMethods.length());
            for (int i = 0; i < paymentMethods.length(); i++) {
                String method = paymentMethods.optString(i, "");
                if (!method.isEmpty()) {
                    methods.add(method);
                }
            }
            builder.setPaymentMethods(methods);
        }
        if (socialLogin != null) {
            JSONObject facebook = socialLogin.optJSONObject("facebook");
            // Each provider object is optional. A missing one leaves its ids at "", while a
            // present one with missing keys also sets "".
            if (facebook != null) {
                builder.setFacebookAppId(facebook.optString("appId", "")).setFacebookClientToken(facebook.optString("clientToken", ""));
            }
            JSONObject google = socialLogin.optJSONObject("google");
            if (google != null) {
                builder.setGoogleWebClientId(google.optString("webClientId", "")).setGoogleAndroidClientId(google.optString("androidClientId", "")).setGoogleIosClientId(google.optString("iosClientId", ""));
            }
            JSONObject apple = socialLogin.optJSONObject("apple");
            if (apple != null) {
                builder.setAppleBundleId(apple.optString("bundleId", "")).setAppleServicesId(apple.optString("servicesId", "")).setAppleRedirectUri(apple.optString("redirectUri", ""));
            }
        }
        if (support != null) {
            builder.setHotline(support.optString("hotline", "")).setFanpage(support.optString("fanpage", "")).setEmailSupport(support.optString("emailSupport", ""));
        }
        builder.setOnesignalAppId(json.optString("onesignalAppId", ""));
        JSONObject fab = json.optJSONObject("fab");
        // The mere presence of the object sets fabPresent, even when "enabled" is false. That lets
        // hasFab be true while isFabEnabled is false.
        if (fab != null) {
            builder.setFabPresent(true);
            builder.setFabEnabled(fab.optBoolean("enabled", false));
            builder.setFabPosition(fab.optString("position", ""));
            builder.setFabIconUrl(fab.optString("iconUrl", ""));
            JSONArray tabs = fab.optJSONArray("tabs");
            // When "tabs" is absent, fabTabs keeps the Builder's empty list. Empty entries are
            // skipped, and the remaining tabs stay in array order.
            if (tabs != null) {
                ArrayList tabNames = new ArrayList(tabs.length());
                for (int i = 0; i < tabs.length(); i++) {
                    String tab = tabs.optString(i, "");
                    if (!tab.isEmpty()) {
                        tabNames.add(tab);
                    }
                }
                builder.setFabTabs(tabNames);
            }
        }
        JSONObject afEvents = json.optJSONObject("afEvents");
        if (afEvents != null) {
            builder.setAfEventsEnabled(afEvents.optBoolean("enabled", false));
            JSONObject eventMap = afEvents.optJSONObject("map");
            if (eventMap != null) {
                HashMap map = new HashMap();
                // Keys whose value is missing or an empty string are dropped, so
                // {"login":"af_login","logout":""} leaves a map with only "login".
                Iterator<String> keys = eventMap.keys();
                while (keys.hasNext()) {
                    String next = keys.next();
                    String mapped = eventMap.optString(next, "");
                    if (!mapped.isEmpty()) {
                        map.put(next, mapped);
                    }
                }
                builder.setAfEventMap(map);
            }
            JSONArray disabled = afEvents.optJSONArray("disabled");
            if (disabled != null) {
                ArrayList events = new ArrayList(disabled.length());
                for (int i = 0; i < disabled.length(); i++) {
                    String event = disabled.optString(i, "");
                    if (!event.isEmpty()) {
                        events.add(event);
                    }
                }
                builder.setAfEventsDisabled(events);
            }
        }
        JSONObject ads = json.optJSONObject("ads");
        if (ads != null) {
            // The result of AdsConfig.fromJson is stored as it is. If that call returns null,
            // isAdsEnabled reports false.
            builder.setAdsConfig(AdsConfig.fromJson(ads));
        }
        return builder.build();
    }

    /**
     * Returns null for null text, for an empty string, and for text the JSON parser rejects, such
     * as a top-level array. In the last case the parser message is logged. Callers must check for
     * null in every one of these cases.
     */
    public static SdkConfig fromJsonString(String str) {
        if (str != null && !str.isEmpty()) {
            try {
                return fromJson(new JSONObject(str));
            } catch (JSONException e) {
                SdkUtils.logDebug("SdkConfig fromJsonString error: " + e.getMessage());
                return null;
            }
        }
        return null;
    }

    /**
     * Returns false whenever there was no "ads" block; otherwise it defers to the enabled state of
     * the AdsConfig.
     */
    public boolean isAdsEnabled() {
        AdsConfig adsConfig = this.adsConfig;
        return adsConfig != null && adsConfig.isEnabled();
    }

    public boolean isAfEventsEnabled() {
        return this.afEventsEnabled;
    }

    public boolean isZenvaRio() {
        return this.zenvaRio;
    }

    public boolean isAppsFlyerTracking() {
        return this.appsFlyerTracking;
    }

    public boolean isFabEnabled() {
        return this.fabEnabled;
    }

    /**
     * Matches the exact, case-sensitive JSON key names of six flags. Any other name returns false,
     * including "identityRequireIdCard", "forceUpdate", "maintenanceMode" and null, even when that
     * setting is on.
     */
    public boolean isFeatureEnabled(String str) {
        if (str == null) {
            return false;
        }
        switch (str) {
            case "appsFlyerTracking":
                return this.appsFlyerTracking;
            case "guestLogin":
                return this.guestLogin;
            case "emailVerification":
                return this.emailVerification;
            case "zenvaRio":
                return this.zenvaRio;
            case "otpRequired":
                return this.otpRequired;
            case "identityVerification":
                return this.identityVerification;
            default:
                return false;
        }
    }

    public boolean isForceUpdate() {
        return this.forceUpdate;
    }

    public boolean isGuestLogin() {
        return this.guestLogin;
    }

    public boolean isIdentityRequireIdCard() {
        return this.identityRequireIdCard;
    }

    public boolean isIdentityVerification() {
        return this.identityVerification;
    }

    public boolean isMaintenanceMode() {
        return this.maintenanceMode;
    }

    public boolean isOtpRequired() {
        return this.otpRequired;
    }

    /**
     * Because paymentMethods holds only "google_play" entries, "google_play" is the only argument
     * that can return true.
     */
    public boolean isPaymentMethodEnabled(String str) {
        return (str == null || str.isEmpty() || !this.paymentMethods.contains(str)) ? false : true;
    }

    /**
     * Writes the flat appsflyer keys and a plain boolean "zenvaRio", and fromJson reads both
     * forms back. The social, support and afEvents blocks are always written, even when their
     * values are empty. "fab" and "ads" are written only when present. Feeding the result to
     * fromJsonString rebuilds the same values.
     */
    public String toJson() {
        // On a JSONException it logs and returns "{}". Passing that text to fromJsonString gives a
        // config with all defaults: guestLogin, appsFlyerTracking, otpRequired and
        // identityRequireIdCard true, minAge 18, and everything else empty or false.
        try {
            JSONObject json = new JSONObject();
            json.put("appsflyerDevKey", this.appsflyerDevKey);
            json.put("appsflyerAppId", this.appsflyerAppId);
            json.put("appsflyerAndroidDevKey", this.appsflyerAndroidDevKey);
            json.put("appsflyerIosDevKey", this.appsflyerIosDevKey);
            json.put("appsflyerAndroidAppId", this.appsflyerAndroidAppId);
            json.put("appsflyerIosAppId", this.appsflyerIosAppId);
            json.put("sdkMinVersion", this.sdkMinVersion);
            json.put("forceUpdate", this.forceUpdate);
            json.put("maintenanceMode", this.maintenanceMode);
            json.put("maintenanceMessage", this.maintenanceMessage);
            json.put("min_age", this.minAge);
            // All seven flags are always written. When read back, every present key overrides the
            // defaults in fromJson, so the flag values carry over exactly.
            JSONObject features = new JSONObject();
            features.put("identityVerification", this.identityVerification);
            // Written as a plain boolean; parseZenvaRio accepts this form as well as the
            // object form.
            features.put("zenvaRio", this.zenvaRio);
            features.put("guestLogin", this.guestLogin);
            features.put("appsFlyerTracking", this.appsFlyerTracking);
            features.put("otpRequired", this.otpRequired);
            features.put("emailVerification", this.emailVerification);
            features.put("identityRequireIdCard", this.identityRequireIdCard);
            json.put("features", features);
            // Written even when empty. An empty array reads back as an empty list, which matches
            // what a config without "paymentMethods" holds.
            JSONArray paymentArray = new JSONArray();
            Iterator<String> it = this.paymentMethods.iterator();
            while (it.hasNext()) {
                paymentArray.put(it.next());
            }
            json.put("paymentMethods", paymentArray);
            JSONObject socialLogin = new JSONObject();
            JSONObject facebook = new JSONObject();
            facebook.put("appId", this.facebookAppId);
            facebook.put("clientToken", this.facebookClientToken);
            socialLogin.put("facebook", facebook);
            JSONObject google = new JSONObject();
            google.put("webClientId", this.googleWebClientId);
            google.put("androidClientId", this.googleAndroidClientId);
            google.put("iosClientId", this.googleIosClientId);
            socialLogin.put("google", google);
            JSONObject apple = new JSONObject();
            apple.put("bundleId", this.appleBundleId);
            apple.put("servicesId", this.appleServicesId);
            apple.put("redirectUri", this.appleRedirectUri);
            socialLogin.put("apple", apple);
            json.put("socialLogin", socialLogin);
            JSONObject support = new JSONObject();
            support.put("hotline", this.hotline);
            support.put("fanpage", this.fanpage);
            support.put("emailSupport", this.emailSupport);
            json.put("support", support);
            json.put("onesignalAppId", this.onesignalAppId);
            JSONObject afEvents = new JSONObject();
            afEvents.put("enabled", this.afEventsEnabled);
            JSONObject eventMap = new JSONObject();
            for (Map.Entry<String, String> entry : this.afEventMap.entrySet()) {
                eventMap.put(entry.getKey(), entry.getValue());
            }
            afEvents.put("map", eventMap);
            JSONArray disabledArray = new JSONArray();
            Iterator<String> it2 = this.afEventsDisabled.iterator();
            while (it2.hasNext()) {
                disabledArray.put(it2.next());
            }
            afEvents.put("disabled", disabledArray);
            json.put("afEvents", afEvents);
            // Skipped entirely when fabPresent is false, so a reparse keeps hasFab false rather
            // than inventing an empty button block.
            if (this.fabPresent) {
                JSONObject fab = new JSONObject();
                fab.put("enabled", this.fabEnabled);
                // An empty position or icon URL is left out. Reading it back defaults the missing
                // key to "", so the value comes out the same.
                if (this.fabPosition != null && !this.fabPosition.isEmpty()) {
                    fab.put("position", this.fabPosition);
                }
                if (this.fabIconUrl != null && !this.fabIconUrl.isEmpty()) {
                    fab.put("iconUrl", this.fabIconUrl);
                }
                JSONArray tabsArray = new JSONArray();
                Iterator<String> it3 = this.fabTabs.iterator();
                while (it3.hasNext()) {
                    tabsArray.put(it3.next());
                }
                fab.put("tabs", tabsArray);
                json.put("fab", fab);
            }
            // The ads block is added only when adsConfig is non-null, and its contents come
            // entirely from AdsConfig.toJson.
            AdsConfig adsConfig = this.adsConfig;
            if (adsConfig != null) {
                json.put("ads", adsConfig.toJson());
            }
            return json.toString();
        } catch (JSONException e) {
            SdkUtils.logDebug("SdkConfig toJson error: " + e.getMessage());
            return "{}";
        }
    }

    /**
     * May be null; use isAdsEnabled for a plain on/off check.
     */
    public AdsConfig getAdsConfig() {
        return this.adsConfig;
    }

    /**
     * Unmodifiable, so calling add or remove on the returned list throws
     * UnsupportedOperationException.
     */
    public List<String> getAfEventsDisabled() {
        return this.afEventsDisabled;
    }

    /**
     * Unmodifiable; the keys are the names from the afEvents "map" object, and each value is its
     * non-empty mapped string.
     */
    public Map<String, String> getAfEventMap() {
        return this.afEventMap;
    }

    public String getAppleRedirectUri() {
        return this.appleRedirectUri;
    }

    public String getAppleServicesId() {
        return this.appleServicesId;
    }

    public String getAppsflyerAndroidAppId() {
        return this.appsflyerAndroidAppId;
    }

    public String getAppsflyerAndroidDevKey() {
        return this.appsflyerAndroidDevKey;
    }

    /**
     * Holds the flat "appsflyerDevKey" unless the nested "appsflyer" object supplied a non-empty
     * "devKey", which takes precedence.
     */
    public String getAppsflyerDevKey() {
        return this.appsflyerDevKey;
    }

    public String getEmailSupport() {
        return this.emailSupport;
    }

    public String getFabIconUrl() {
        return this.fabIconUrl;
    }

    public String getFabPosition() {
        return this.fabPosition;
    }

    /**
     * Unmodifiable and never null; it is empty when there was no "fab" block or that block had no
     * "tabs" array.
     */
    public List<String> getFabTabs() {
        return this.fabTabs;
    }

    public String getFacebookAppId() {
        return this.facebookAppId;
    }

    public String getFacebookClientToken() {
        return this.facebookClientToken;
    }

    public String getFanpage() {
        return this.fanpage;
    }

    public String getGoogleAndroidClientId() {
        return this.googleAndroidClientId;
    }

    public String getGoogleWebClientId() {
        return this.googleWebClientId;
    }

    public String getHotline() {
        return this.hotline;
    }

    public String getMaintenanceMessage() {
        return this.maintenanceMessage;
    }

    /**
     * Defaults to 18, and any integer the JSON supplies is returned as is, including zero or a
     * negative number.
     */
    public int getMinAge() {
        return this.minAge;
    }

    public String getOnesignalAppId() {
        return this.onesignalAppId;
    }

    /**
     * Unmodifiable and never null. It can only hold "google_play" entries, and duplicates are
     * kept.
     */
    public List<String> getPaymentMethods() {
        return this.paymentMethods;
    }

    public String getSdkMinVersion() {
        return this.sdkMinVersion;
    }

    /**
     * Reports only whether a "fab" object was present; whether the button is switched on is what
     * isFabEnabled reports.
     */
    public boolean hasFab() {
        return this.fabPresent;
    }

    /**
     * A mutable, chainable collector. It may be reused and built more than once: each build copies
     * the lists and map, so later setter calls do not change configs already built, but the
     * AdsConfig reference is shared.
     */
    public static class Builder {
        private AdsConfig adsConfig;
        private String appleBundleId;
        private String appleServicesId;
        private String appleRedirectUri;
        private String appsflyerAndroidAppId = "";
        private String appsflyerAppId = "";
        private String appsflyerIosAppId = "";
        private boolean zenvaRio;
        private boolean appsFlyerTracking;
        private String emailSupport;
        private boolean emailVerification;
        private boolean fabEnabled;
        private boolean fabPresent;
        private String fabPosition;
        private boolean forceUpdate;
        private boolean guestLogin;
        private String hotline;
        private boolean identityRequireIdCard;
        private boolean identityVerification;
        private boolean maintenanceMode;
        private String maintenanceMessage;
        private int minAge;
        private String onesignalAppId;
        private boolean otpRequired;
        private String sdkMinVersion;
        private String appsflyerDevKey = "";
        private String appsflyerAndroidDevKey = "";
        private String appsflyerIosDevKey = "";
        private List<String> paymentMethods = Collections.EMPTY_LIST;
        private String facebookAppId = "";
        private String facebookClientToken = "";
        private String googleWebClientId = "";
        private String googleAndroidClientId = "";
        private String googleIosClientId = "";
        private String fanpage = "";
        private String fabIconUrl = "";
        private List<String> fabTabs = Collections.EMPTY_LIST;
        private boolean afEventsEnabled = false;
        private Map<String, String> afEventMap = Collections.EMPTY_MAP;
        private List<String> afEventsDisabled = Collections.EMPTY_LIST;

        /**
         * These defaults are what a config gets for any block missing from the JSON. For example,
         * guest login, tracking, OTP and the id-card requirement start on, and minAge starts at
         * 18.
         */
        public Builder() {
            this.identityVerification = false;
            this.zenvaRio = false;
            this.guestLogin = true;
            this.appsFlyerTracking = true;
            this.otpRequired = true;
            this.emailVerification = false;
            this.identityRequireIdCard = true;
            this.hotline = "";
            this.emailSupport = "";
            this.appleBundleId = "";
            this.appleServicesId = "";
            this.appleRedirectUri = "";
            this.onesignalAppId = "";
            this.sdkMinVersion = "";
            this.forceUpdate = false;
            this.maintenanceMode = false;
            this.maintenanceMessage = "";
            this.minAge = 18;
            this.fabPresent = false;
            this.fabEnabled = false;
            this.fabPosition = "";
            this.adsConfig = null;
        }

        public Builder setOtpRequired(boolean value) {
            this.otpRequired = value;
            return this;
        }

        // Only "google_play" is kept as a payment method
        public Builder setPaymentMethods(List<String> list) {
            if (list == null) {
                this.paymentMethods = Collections.EMPTY_LIST;
            } else {
                ArrayList methods = new ArrayList(1);
                for (String str : list) {
                    if ("google_play".equals(str)) {
                        methods.add(str);
                    }
                }
                this.paymentMethods = methods;
            }
            return this;
        }

        public Builder setSdkMinVersion(String str) {
            this.sdkMinVersion = str != null ? str : "";
            return this;
        }

        public Builder setAdsConfig(AdsConfig adsConfig) {
            this.adsConfig = adsConfig;
            return this;
        }

        /**
         * Keeps the caller's list reference until build(), so changes made to that list before
         * build() show up in the built config, while changes made after it do not.
         */
        public Builder setAfEventsDisabled(List<String> list) {
            this.afEventsDisabled = list != null ? list : Collections.EMPTY_LIST;
            return this;
        }

        public Builder setAfEventsEnabled(boolean value) {
            this.afEventsEnabled = value;
            return this;
        }

        /**
         * As with the list setters, the map reference is held until build(), which then copies it
         * into an unmodifiable HashMap.
         */
        public Builder setAfEventMap(Map<String, String> map) {
            this.afEventMap = map != null ? map : Collections.EMPTY_MAP;
            return this;
        }

        public Builder setZenvaRio(boolean value) {
            this.zenvaRio = value;
            return this;
        }

        public Builder setAppleBundleId(String str) {
            this.appleBundleId = str != null ? str : "";
            return this;
        }

        public Builder setAppleRedirectUri(String str) {
            this.appleRedirectUri = str != null ? str : "";
            return this;
        }

        public Builder setAppleServicesId(String str) {
            this.appleServicesId = str != null ? str : "";
            return this;
        }

        public Builder setAppsFlyerTracking(boolean value) {
            this.appsFlyerTracking = value;
            return this;
        }

        public Builder setAppsflyerAndroidAppId(String str) {
            this.appsflyerAndroidAppId = str != null ? str : "";
            return this;
        }

        public Builder setAppsflyerAndroidDevKey(String str) {
            this.appsflyerAndroidDevKey = str != null ? str : "";
            return this;
        }

        public Builder setAppsflyerAppId(String str) {
            this.appsflyerAppId = str != null ? str : "";
            return this;
        }

        public Builder setAppsflyerDevKey(String str) {
            this.appsflyerDevKey = str != null ? str : "";
            return this;
        }

        public Builder setAppsflyerIosAppId(String str) {
            this.appsflyerIosAppId = str != null ? str : "";
            return this;
        }

        public Builder setAppsflyerIosDevKey(String str) {
            this.appsflyerIosDevKey = str != null ? str : "";
            return this;
        }

        /**
         * May be called repeatedly; each call produces an independent config from the Builder's
         * current state.
         */
        public SdkConfig build() {
            return new SdkConfig(this);
        }

        public Builder setEmailSupport(String str) {
            this.emailSupport = str != null ? str : "";
            return this;
        }

        public Builder setEmailVerification(boolean value) {
            this.emailVerification = value;
            return this;
        }

        /**
         * fromJson sets this only when a "fab" object exists; toJson relies on it to decide
         * whether to write that block.
         */
        public Builder setFabPresent(boolean value) {
            this.fabPresent = value;
            return this;
        }

        public Builder setFabEnabled(boolean value) {
            this.fabEnabled = value;
            return this;
        }

        public Builder setFabIconUrl(String str) {
            this.fabIconUrl = str != null ? str : "";
            return this;
        }

        public Builder setFabPosition(String str) {
            this.fabPosition = str != null ? str : "";
            return this;
        }

        public Builder setFabTabs(List<String> list) {
            this.fabTabs = list != null ? list : Collections.EMPTY_LIST;
            return this;
        }

        public Builder setFacebookAppId(String str) {
            this.facebookAppId = str != null ? str : "";
            return this;
        }

        public Builder setFacebookClientToken(String str) {
            this.facebookClientToken = str != null ? str : "";
            return this;
        }

        public Builder setFanpage(String str) {
            this.fanpage = str != null ? str : "";
            return this;
        }

        public Builder setForceUpdate(boolean value) {
            this.forceUpdate = value;
            return this;
        }

        public Builder setGoogleAndroidClientId(String str) {
            this.googleAndroidClientId = str != null ? str : "";
            return this;
        }

        public Builder setGoogleIosClientId(String str) {
            this.googleIosClientId = str != null ? str : "";
            return this;
        }

        public Builder setGoogleWebClientId(String str) {
            this.googleWebClientId = str != null ? str : "";
            return this;
        }

        public Builder setGuestLogin(boolean value) {
            this.guestLogin = value;
            return this;
        }

        public Builder setHotline(String str) {
            this.hotline = str != null ? str : "";
            return this;
        }

        public Builder setIdentityRequireIdCard(boolean value) {
            this.identityRequireIdCard = value;
            return this;
        }

        public Builder setIdentityVerification(boolean value) {
            this.identityVerification = value;
            return this;
        }

        public Builder setMaintenanceMessage(String str) {
            this.maintenanceMessage = str != null ? str : "";
            return this;
        }

        public Builder setMaintenanceMode(boolean value) {
            this.maintenanceMode = value;
            return this;
        }

        /**
         * Stored unchecked, so any int passes through, including zero or a negative value.
         */
        public Builder setMinAge(int i) {
            this.minAge = i;
            return this;
        }

        public Builder setOnesignalAppId(String str) {
            this.onesignalAppId = str != null ? str : "";
            return this;
        }
    }

    /**
     * Lists and the map are copied into fresh collections before being wrapped as unmodifiable, so
     * neither the Builder nor whoever supplied those collections can change this config
     * afterwards. The null checks are a second guard, since the Builder setters already replace
     * null.
     */
    private SdkConfig(Builder builder) {
        this.appsflyerDevKey = builder.appsflyerDevKey;
        this.appsflyerAppId = builder.appsflyerAppId;
        this.appsflyerIosDevKey = builder.appsflyerIosDevKey;
        this.appsflyerAndroidDevKey = builder.appsflyerAndroidDevKey;
        this.appsflyerIosAppId = builder.appsflyerIosAppId;
        this.appsflyerAndroidAppId = builder.appsflyerAndroidAppId;
        this.identityVerification = builder.identityVerification;
        this.zenvaRio = builder.zenvaRio;
        this.guestLogin = builder.guestLogin;
        this.appsFlyerTracking = builder.appsFlyerTracking;
        this.otpRequired = builder.otpRequired;
        this.emailVerification = builder.emailVerification;
        this.identityRequireIdCard = builder.identityRequireIdCard;
        this.paymentMethods = builder.paymentMethods != null ? Collections.unmodifiableList(new ArrayList(builder.paymentMethods)) : Collections.EMPTY_LIST;
        this.facebookAppId = builder.facebookAppId;
        this.facebookClientToken = builder.facebookClientToken;
        this.googleWebClientId = builder.googleWebClientId;
        this.googleAndroidClientId = builder.googleAndroidClientId;
        this.googleIosClientId = builder.googleIosClientId;
        this.appleBundleId = builder.appleBundleId;
        this.appleServicesId = builder.appleServicesId;
        this.appleRedirectUri = builder.appleRedirectUri;
        this.hotline = builder.hotline;
        this.fanpage = builder.fanpage;
        this.emailSupport = builder.emailSupport;
        this.onesignalAppId = builder.onesignalAppId;
        this.sdkMinVersion = builder.sdkMinVersion;
        this.forceUpdate = builder.forceUpdate;
        this.maintenanceMode = builder.maintenanceMode;
        this.maintenanceMessage = builder.maintenanceMessage;
        this.minAge = builder.minAge;
        this.fabPresent = builder.fabPresent;
        this.fabEnabled = builder.fabEnabled;
        this.fabPosition = builder.fabPosition;
        this.fabIconUrl = builder.fabIconUrl;
        this.fabTabs = builder.fabTabs != null ? Collections.unmodifiableList(new ArrayList(builder.fabTabs)) : Collections.EMPTY_LIST;
        this.afEventsEnabled = builder.afEventsEnabled;
        this.afEventMap = builder.afEventMap != null ? Collections.unmodifiableMap(new HashMap(builder.afEventMap)) : Collections.EMPTY_MAP;
        this.afEventsDisabled = builder.afEventsDisabled != null ? Collections.unmodifiableList(new ArrayList(builder.afEventsDisabled)) : Collections.EMPTY_LIST;
        this.adsConfig = builder.adsConfig;
    }
}
