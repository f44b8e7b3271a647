/* Stand-in for the OneSignal 5 push service (OneSignal.initWithContext, getNotifications, login,
 * logout): no notifications arrive from a server; the app id, the external user id and the click
 * listeners are kept, and deliverClick plays the user opening a notification. */
package push;

import android.content.Context;

import com.onesignal.notifications.INotification;
import com.onesignal.notifications.INotificationClickEvent;
import com.onesignal.notifications.INotificationClickListener;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class OneSignalBridge {
    private static String appId;
    private static String externalId;
    private static final Notifications notifications = new Notifications();

    public static synchronized void initialize(Context context, String oneSignalAppId) {
        appId = oneSignalAppId;
    }

    public static synchronized boolean isInitialized(Context context) {
        return appId != null;
    }

    public static Notifications getNotifications() {
        return notifications;
    }

    /** Binds this device's subscription to the given external user id. */
    public static synchronized void login(String externalUserId) {
        // Only remembered; OneSignal's login also switches the user on its servers.
        externalId = externalUserId;
    }

    public static synchronized void logout() {
        externalId = null;
    }

    /** The external user id set by login, or null. */
    public static synchronized String getExternalId() {
        return externalId;
    }

    /** Plays the user opening a notification that carries additionalData: every listener is told. */
    public static void deliverClick(final JSONObject additionalData) {
        final INotification notification = new INotification() {
            @Override
            public JSONObject getAdditionalData() {
                return additionalData;
            }
        };
        INotificationClickEvent event = new INotificationClickEvent() {
            @Override
            public INotification getNotification() {
                return notification;
            }
        };
        for (INotificationClickListener listener : notifications.listeners()) {
            listener.onClick(event);
        }
    }

    /** Forgets the app id, the external id and the listeners (between tests). */
    public static synchronized void reset() {
        appId = null;
        externalId = null;
        notifications.clear();
    }

    public static final class Notifications {
        private final List<INotificationClickListener> clickListeners = new ArrayList<INotificationClickListener>();

        public synchronized void addClickListener(INotificationClickListener listener) {
            clickListeners.add(listener);
        }

        synchronized List<INotificationClickListener> listeners() {
            return new ArrayList<INotificationClickListener>(clickListeners);
        }

        synchronized void clear() {
            clickListeners.clear();
        }
    }
}
