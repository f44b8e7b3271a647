/*
 * Offers a static, no-op view of a long as unsigned.
 */
package L1;

public abstract class ULong {
    /** The unsigned long held in a signed long: the bits stay as they are. */
    public static final long of(long value) {
        return value;
    }
}
