package L1;

public enum l {
    SYNCHRONIZED,
    PUBLICATION,
    NONE;

    /**
     * Built once from values() when the enum class loads.
     */
    private static final Q1.a_2 i = Q1.b_2.a(values());
}
