/*
 * Contract for a location provider: getLastLocation returns a Location, start and stop take a
 * Kotlin Continuation and return Object as suspend functions do, and handler subscription comes
 * from IEventNotifier.
 */
package app.location;

import android.location.Location;

import com.onesignal.common.events.IEventNotifier;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;

public interface LocationSource extends IEventNotifier {

    Location getLastLocation();

    Object start(@NotNull Continuation continuation);

    Object stop(@NotNull Continuation continuation);

    @Override // com.onesignal.common.events.IEventNotifier
    boolean getHasSubscribers();

    @Override // com.onesignal.common.events.IEventNotifier
    void subscribe(Object handler);

    @Override // com.onesignal.common.events.IEventNotifier
    void unsubscribe(Object handler);
}
