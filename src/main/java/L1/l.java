package L1;

public enum l {
    SYNCHRONIZED,
    PUBLICATION,
    NONE;

    /**
     * Built once from values() when the enum class loads.
     */
    private static final kotlin.enums.EnumEntries<l> i = kotlin.enums.EnumEntriesKt.enumEntries(values());
}
