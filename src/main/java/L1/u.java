package L1;

public abstract class u {
    /** The unsigned long held in a signed long: the bits stay as they are. */
    public static final long a(long value) {
        return value;
    }
}
