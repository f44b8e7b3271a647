/* Stand-in for the Google AdMob mediation SDK (provider "admob"), see MediationStandIn. */
package sdk.vlplay.vn.ads.provider.impl;

public class AdmobMediationProvider extends MediationStandIn {
}
