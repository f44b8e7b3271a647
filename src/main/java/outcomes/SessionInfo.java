/*
 * Read-only contract for one outcome record tied to a Session, giving its timing, name, weight and
 * notification ids as a JSON array.
 */
package outcomes;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;

import session.Session;

/**
 * Abstraction for session outcome info.
 */

public interface SessionInfo
{
   @NotNull  Session getSession();

   long getTimestamp();

    @NotNull String getName();

    long getSessionTime();

    float getWeight();

    JSONArray getNotificationIds();

}
