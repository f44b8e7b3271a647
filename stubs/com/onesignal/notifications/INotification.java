/* Stand-in for OneSignal 5's INotification: a received notification and its custom data. */
package com.onesignal.notifications;

import org.json.JSONObject;

public interface INotification {
    /** The notification's custom key/value data, or null when it has none. */
    JSONObject getAdditionalData();
}
