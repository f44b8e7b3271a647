/* Stand-in marker for the Google Mobile Ads SDK: ProviderFactory only probes that this class is present. */
package com.google.android.gms.ads;

public class MobileAds {
}
