/*
 * Builds a Kotlin Pair from two values through one static helper.
 */
package L1;

import kotlin.Pair;

public abstract class Tuples {
    /**
     * Wraps both arguments in a Kotlin Pair. Either may be null.
     */
    public static final Pair to(Object first, Object second) {
        return new Pair<>(first, second);
    }
}
