package L0;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;

public interface a {
    /**
     * Each method takes a Continuation last, following the Kotlin suspend calling convention.
     */
    Object cleanCachedTaldeZo(@NotNull Continuation continuation);

    Object listTaldeZo(@NotNull Continuation continuation);

    Object saveInAppMessage(@NotNull com.onesignal.inAppMessages.internal.a_2 message, @NotNull Continuation continuation);
}
