/*
 * Three variance kinds, with their entries kept in a static EnumEntries list.
 */
package app.types;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum Variance {
    INVARIANT,
    IN,
    OUT;

    private static final EnumEntries<Variance> ENTRIES = EnumEntriesKt.enumEntries(Variance.values());
}
