/* Stand-in for Firebase Analytics: nothing is sent; each logged event is kept in memory, in order,
 * for tests to read. */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    /** One logged event: its name and a copy of its parameters. */
    public static final class LoggedEvent {
        public final String name;
        public final Bundle params;

        LoggedEvent(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    private final List<LoggedEvent> events = new ArrayList<LoggedEvent>();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        // No name or parameter checks; Firebase drops events with invalid or reserved names.
        events.add(new LoggedEvent(name, params != null ? new Bundle(params) : null));
    }

    /** The events logged so far, oldest first (a copy). */
    public synchronized List<LoggedEvent> getLoggedEvents() {
        return new ArrayList<LoggedEvent>(events);
    }

    public synchronized void clearLoggedEvents() {
        events.clear();
    }
}
