/*
 * Checks an AdsConfig for conditions that block ad mediation and turns the first one found into an
 * AdError, or returns null when none applies.
 */
package mediation;

import sdk.vlplay.vn.ads.AdsConfig;
import sdk.vlplay.vn.ads.model.AdError;

/**
 * Errors the mediation layer reports from the ads config alone, before any provider is asked.
 */
public final class MediationErrors {

    /** Below this age an audience is child-directed (COPPA) and mediation restricts ads. */
    private static final int CHILD_AGE_LIMIT = 13;

    private MediationErrors() {
    }

    /**
     * Returns CONSENT_REQUIRED when the config withholds GDPR consent, AGE_RESTRICTED when its
     * minimum age admits children, otherwise null.
     */
    public static AdError errorFor(AdsConfig config) {
        // Consent is checked first, so a config without consent reports CONSENT_REQUIRED even when
        // its age would also fail.
        if (!config.isConsentGdpr()) {
            return AdError.of(AdError.CODE_CONSENT_REQUIRED, "GDPR consent not granted");
        }
        // A minimum of 0 or below counts as unset; a minimum of 10 fails, and 13 and above pass.
        if (config.getMinAge() > 0 && config.getMinAge() < CHILD_AGE_LIMIT) {
            return AdError.of(AdError.CODE_AGE_RESTRICTED,
                    "audience min age " + config.getMinAge() + " is below " + CHILD_AGE_LIMIT);
        }
        return null;
    }
}
