/*
 * Turns a provider name into an ad provider instance by reflection. Each known name pairs an
 * implementation class with a vendor SDK class that must load first. An unknown name, a missing
 * vendor class or a construction error is logged and yields null, so callers must treat null as
 * ads disabled.
 */
package app.ads.provider;

import java.util.HashMap;
import java.util.Map;

import app.sdk.SdkUtils;

public abstract class ProviderFactory {
    /**
     * Index 0 holds the implementation class name and index 1 the vendor SDK class probed first;
     * keys are case-sensitive.
     */
    private static final Map<String, String[]> providerClasses = new HashMap();

    static {
        providerClasses.put("max", new String[]{"sdk.vlplay.vn.ads.provider.impl.MaxMediationProvider", "com.applovin.sdk.AppLovinSdk"});
        providerClasses.put("admob", new String[]{"sdk.vlplay.vn.ads.provider.impl.AdmobMediationProvider", "com.google.android.gms.ads.MobileAds"});
    }

    public static AdProvider createProvider(String name) {
        String[] classes = providerClasses.get(name);
        if (classes == null) {
            SdkUtils.logDebug("ProviderFactory: unknown ads provider [" + name + "] — ads disabled");
            return null;
        }
        // Probe the vendor SDK class first; without it ads stay disabled.
        try {
            Class.forName(classes[1]);
        } catch (Throwable vendorAbsent) {
            SdkUtils.logDebug("ProviderFactory: vendor SDK for [" + name + "] not on classpath (" + classes[1] + ") — add the dependency to enable ads. Ads disabled.");
            return null;
        }
        try {
            // Needs a no-argument constructor; any reflective failure, including a failed cast to
            // AdProvider, is caught below.
            return (AdProvider) Class.forName(classes[0]).getDeclaredConstructor().newInstance();
        } catch (Throwable e) {
            SdkUtils.logDebug("ProviderFactory: failed to instantiate [" + name + "]: " + e + " — ads disabled");
            return null;
        }
    }
}
