package L1;

public final class x_2 extends RuntimeException {
    /**
     * Unchecked, so callers need not declare it.
     */
    public x_2() {
    }

    public x_2(String message) {
        super(message);
    }
}
