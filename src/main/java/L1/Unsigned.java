/*
 * Converts a long read as unsigned into a double, so bit patterns above Long.MAX_VALUE come out
 * positive.
 */
package L1;

public abstract class Unsigned {
    // Reads the long as unsigned and converts it to double.
    public static final double ulongToDouble(long value) {
        // The top 53 bits convert to double exactly. The low 11 bits are added after. For example,
        // -1 gives 2^64 - 1, rounded to 1.8446744073709552E19.
        return (double) (value >>> 11) * 2048 + (value & 0x7ffL);
    }
}
