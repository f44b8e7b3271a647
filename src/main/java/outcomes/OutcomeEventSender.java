/*
 * Declares four outcome-reporting operations in the Java form of Kotlin suspending functions. Each
 * takes a trailing Continuation and returns Object, so an implementer either returns a result at
 * once or suspends and resumes the continuation later.
 */
package outcomes;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;

/**
 * Abstraction to send outcome events.
 */
public interface OutcomeEventSender {
    Object sendOutcomeEvent(@NotNull String name, @NotNull Continuation<? super Unit> continuation);

    Object sendUniqueOutcomeEvent(@NotNull String name, @NotNull Continuation<? super Unit> continuation);

    Object sendOutcomeEventWithValue(@NotNull String name, float value, @NotNull Continuation<? super Unit> continuation);

    Object sendSessionEndOutcomeEvent(long sessionTime, @NotNull Continuation<? super Unit> continuation);
}
