/*
 * Reads the events recorded by the AppsFlyerLib singleton: logged returns the first event with a
 * given name, or null if there is none, and names lists every event name in list order.
 */
package analytics;

import com.appsflyer.AppsFlyerLib;

import java.util.List;
import java.util.stream.Collectors;

/** What the AppsFlyer stand-in was asked to log. */
final class AppsFlyerEvents {

    private AppsFlyerEvents() {
    }

    static AppsFlyerLib.LoggedEvent logged(String name) {
        for (AppsFlyerLib.LoggedEvent e : AppsFlyerLib.getInstance().getLoggedEvents()) {
            if (e.name.equals(name)) return e;
        }
        return null;
    }

    static List<String> names() {
        return AppsFlyerLib.getInstance().getLoggedEvents().stream().map(e -> e.name).collect(Collectors.toList());
    }
}
