/*
 * Declares three storage operations for in-app messages: clean the cache, list them, and save one.
 * They are Kotlin suspend functions seen from Java, so each returns Object and takes a
 * Continuation.
 */
package app.inappmessages;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;

public interface InAppMessageRepository {
    /**
     * Each method takes a Continuation last, following the Kotlin suspend calling convention.
     */
    Object cleanCachedInAppMessages(@NotNull Continuation continuation);

    Object listInAppMessages(@NotNull Continuation continuation);

    Object saveInAppMessage(@NotNull com.onesignal.inAppMessages.internal.a_2 message, @NotNull Continuation continuation);
}
