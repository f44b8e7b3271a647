/* Stand-in for AppsFlyer 6's DeepLink: the click payload of a resolved deep link. */
package com.appsflyer.deeplink;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class DeepLink {
    private final JSONObject clickEvent;
    private final boolean deferred;

    DeepLink(JSONObject clickEvent, boolean deferred) {
        this.clickEvent = clickEvent;
        this.deferred = deferred;
    }

    /** A direct (not deferred) link: the URI's query parameters plus the whole URI as "link". */
    public static DeepLink fromUri(Uri uri) {
        JSONObject click = new JSONObject();
        try {
            for (String name : uri.getQueryParameterNames()) {
                click.put(name, uri.getQueryParameter(name));
            }
            click.put("link", uri.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new DeepLink(click, false);
    }

    public JSONObject getClickEvent() {
        return clickEvent;
    }

    public Boolean isDeferred() {
        return deferred;
    }

    /** The link's "deep_link_value" parameter, or null. */
    public String getDeepLinkValue() {
        return clickEvent.has("deep_link_value") ? clickEvent.optString("deep_link_value") : null;
    }
}
