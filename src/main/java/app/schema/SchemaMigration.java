package app.schema;

import java.util.List;

import kotlin.coroutines.Continuation;
import org.jetbrains.annotations.NotNull;

/**
 * A migration that lists its operations as strings and runs given operations as a suspend-style
 * call taking a Kotlin Continuation.
 */
public interface SchemaMigration {
   @NotNull
   List<String> getOperations();

   Object execute(@NotNull List<? extends Operation> operations, @NotNull Continuation continuation) throws Exception;
}
