/*
 * Names three thread-safety modes and keeps a Kotlin EnumEntries list of them in declaration
 * order.
 */
package L1;

public enum LazyThreadSafetyMode {
    SYNCHRONIZED,
    PUBLICATION,
    NONE;

    /**
     * Built once from values() when the enum class loads.
     */
    private static final kotlin.enums.EnumEntries<LazyThreadSafetyMode> ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());
}
