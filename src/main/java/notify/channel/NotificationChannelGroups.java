/*
 * Static factory wrapping the NotificationChannelGroup constructor for an id and name.
 */
package notify.channel;

import android.app.NotificationChannelGroup;

public abstract class NotificationChannelGroups {
    public static NotificationChannelGroup createChannelGroup(String id, CharSequence name) {
        return new NotificationChannelGroup(id, name);
    }
}
