/*
 * Declares three tracking callbacks; the received and opened ones take non-null id and payload
 * strings.
 */
package app.tracking;

import org.jetbrains.annotations.NotNull;

public interface EventTracker {

    void trackInfluenceOpenEvent();

    void trackReceivedEvent(@NotNull String pushId, @NotNull String payload);

    void trackOpenedEvent(@NotNull String pushId, @NotNull String payload);
}
