/*
 * Declares one factory method that returns a b_2 for a prompt type string.
 */
package app.inappmessages;

import com.onesignal.inAppMessages.internal.prompt.impl.b_2;

import org.jetbrains.annotations.NotNull;

public interface InAppMessagePromptFactory {
    /**
     * Builds a b_2 for the given prompt type. The argument is declared non-null.
     */
    b_2 createPrompt(@NotNull String promptType);
}
