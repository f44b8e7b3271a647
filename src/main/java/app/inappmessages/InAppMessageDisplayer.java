/*
 * Contract for showing an in-app message or a preview by id, both taking a Continuation, and for
 * dismissing the current message.
 */
package app.inappmessages;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;

public interface InAppMessageDisplayer {
    Object displayMessage(@NotNull com.onesignal.inAppMessages.internal.a_2 message, @NotNull Continuation continuation);

    Object displayPreviewMessage(@NotNull String previewId, @NotNull Continuation continuation);

    void dismissCurrentInAppMessage();
}
