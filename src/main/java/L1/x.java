/*
 * Defines a final runtime exception that is built with or without a message.
 */
package L1;

public final class x extends RuntimeException {
    /**
     * Unchecked, so callers need not declare it.
     */
    public x() {
    }

    public x(String message) {
        super(message);
    }
}
