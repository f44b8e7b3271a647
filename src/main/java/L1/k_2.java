package L1;

class k_2 extends j_2 {
    /**
     * Adds nothing to j_2 except a public no-argument constructor.
     */
    public k_2() {
    }
}
