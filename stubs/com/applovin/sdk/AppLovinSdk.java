/* Stand-in marker for the AppLovin SDK: ProviderFactory only probes that this class is present. */
package com.applovin.sdk;

/**
 * Empty here; the real class holds the SDK's whole API.
 */
public class AppLovinSdk {
}
