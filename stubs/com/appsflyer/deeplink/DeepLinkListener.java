/* Stand-in for AppsFlyer 6's Unified Deep Linking listener. */
package com.appsflyer.deeplink;

public interface DeepLinkListener {
    void onDeepLinking(DeepLinkResult result);
}
