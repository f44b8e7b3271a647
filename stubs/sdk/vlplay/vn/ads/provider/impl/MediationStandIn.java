/* Stand-in for an ad network's mediation SDK, shared by the AdMob and AppLovin MAX stand-ins: every
 * load fills at once and a show consumes the fill; the ad is shown, a rewarded one grants its
 * reward, and it is dismissed at once. */
package sdk.vlplay.vn.ads.provider.impl;

import android.app.Activity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.ads.provider.AdProvider;
import sdk.vlplay.vn.ads.AdPlacementConfig;

abstract class MediationStandIn implements AdProvider {

    private final Set<String> loaded = ConcurrentHashMap.newKeySet();

    @Override
    public void load(AdPlacementConfig placement, LoadCallback callback) {
        loaded.add(placement.getId());
        // Every load succeeds at once; a real ad network can fail with no fill.
        callback.onLoaded();
    }

    @Override
    public void prefetch(AdPlacementConfig placement, LoadCallback callback) {
        load(placement, callback);
    }

    @Override
    public boolean isReady(AdPlacementConfig placement) {
        return loaded.contains(placement.getId());
    }

    @Override
    public void show(Activity activity, AdPlacementConfig placement, ShowCallback callback) {
        loaded.remove(placement.getId());
        callback.onShown();
        if ("rewarded".equals(placement.getFormat())) callback.onUserRewarded();
        callback.onDismissed();
    }

    @Override
    public void showWithData(Activity activity, AdPlacementConfig placement, String options, ShowCallback callback) {
        show(activity, placement, callback);
    }
}
