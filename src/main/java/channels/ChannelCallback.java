/*
 * Callback contract that turns a ChannelData into a non-null notification channel string and
 * processes a JSON array of channels.
 */
package channels;

import channelmodel.ChannelData;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;

public interface ChannelCallback {
    @NotNull
    public String createNotificationChannel(@NotNull ChannelData rawChannelList);
    public void processChannelList(JSONArray jsonArray);
}
