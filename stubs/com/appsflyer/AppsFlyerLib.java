/* Stand-in for the AppsFlyer 6 SDK (AppsFlyerLib): nothing is sent. It keeps the customer user id,
 * records logged events in memory unless stopped, gives one AppsFlyer id (a UUID) for the process,
 * and resolves the deep link of an intent passed to performOnDeepLinking for the subscribed
 * DeepLinkListener once started. */
package com.appsflyer;

import android.content.Context;
import android.content.Intent;

import com.appsflyer.deeplink.DeepLink;
import com.appsflyer.deeplink.DeepLinkListener;
import com.appsflyer.deeplink.DeepLinkResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AppsFlyerLib {
    private static final String UID = UUID.randomUUID().toString();
    private static AppsFlyerLib instance;

    /** One logged event: its name and a copy of its values. */
    public static final class LoggedEvent {
        public final String name;
        public final Map<String, Object> values;

        LoggedEvent(String name, Map<String, Object> values) {
            this.name = name;
            this.values = values;
        }
    }

    private final List<LoggedEvent> events = new ArrayList<LoggedEvent>();
    private AppsFlyerConversionListener conversionListener;
    private DeepLinkListener deepLinkListener;
    private DeepLinkResult pendingDeepLink;
    private String customerUserId;
    private boolean started;
    private boolean stopped;

    public static synchronized AppsFlyerLib getInstance() {
        if (instance == null) {
            instance = new AppsFlyerLib();
        }
        return instance;
    }

    /**
     * The dev key and context are ignored, and no AppsFlyer server is contacted.
     */
    public synchronized AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        conversionListener = listener;
        return this;
    }

    public void start(Context context) {
        synchronized (this) {
            started = true;
        }
        deliverDeepLink();
    }

    /** stop(true) stops recording events; stop(false) resumes it. */
    public synchronized void stop(boolean isStopped, Context context) {
        // Only logEvent heeds this flag here, while the real stop(true) halts all SDK activity.
        stopped = isStopped;
    }

    public synchronized void setCustomerUserId(String id) {
        customerUserId = id;
    }

    public synchronized String getCustomerUserId() {
        return customerUserId;
    }

    /** There is no SDK log to switch. */
    public void setDebugLog(boolean enabled) {
    }

    public synchronized void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        if (stopped) {
            return;
        }
        events.add(new LoggedEvent(eventName,
                eventValues != null ? new HashMap<String, Object>(eventValues) : new HashMap<String, Object>()));
    }

    public String getAppsFlyerUID(Context context) {
        return UID;
    }

    public void subscribeForDeepLink(DeepLinkListener listener) {
        synchronized (this) {
            deepLinkListener = listener;
        }
        deliverDeepLink();
    }

    /** Resolves the intent's data URI (NOT_FOUND without one); delivered once started and subscribed. */
    public void performOnDeepLinking(Intent intent, Context context) {
        synchronized (this) {
            pendingDeepLink = intent.getData() != null
                    ? new DeepLinkResult(DeepLinkResult.Status.FOUND, null, DeepLink.fromUri(intent.getData()))
                    : new DeepLinkResult(DeepLinkResult.Status.NOT_FOUND, null, null);
        }
        deliverDeepLink();
    }

    private void deliverDeepLink() {
        DeepLinkListener listener;
        DeepLinkResult result;
        synchronized (this) {
            if (!started || deepLinkListener == null || pendingDeepLink == null) {
                return;
            }
            listener = deepLinkListener;
            result = pendingDeepLink;
            pendingDeepLink = null;
        }
        // The result comes from the intent's URI alone, with no server lookup, and the listener
        // runs on the calling thread.
        listener.onDeepLinking(result);
    }

    /** The events logged so far, oldest first (a copy). */
    public synchronized List<LoggedEvent> getLoggedEvents() {
        return new ArrayList<LoggedEvent>(events);
    }

    /** Plays AppsFlyer's install conversion reply: hands data to the listener given to init. */
    public void deliverConversionData(Map<String, Object> data) {
        AppsFlyerConversionListener listener;
        synchronized (this) {
            listener = conversionListener;
        }
        if (listener != null) {
            listener.onConversionDataSuccess(data);
        }
    }

    /** Drops the instance and all it holds; the AppsFlyer id stays (between tests). */
    public static synchronized void reset() {
        instance = null;
    }
}
