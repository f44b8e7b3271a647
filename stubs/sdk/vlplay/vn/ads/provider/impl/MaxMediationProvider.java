/* Stand-in for the AppLovin MAX mediation SDK (provider "max"), see MediationStandIn. */
package sdk.vlplay.vn.ads.provider.impl;

public class MaxMediationProvider extends MediationStandIn {
}
