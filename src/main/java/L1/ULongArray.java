/*
 * Reads one element of a long array as an unsigned long, through ULong.of, which returns the bits
 * unchanged.
 */
package L1;

import java.util.Collection;

public abstract class ULongArray implements Collection, kotlin.jvm.internal.markers.KMappedMarker {
    public static final long get(long[] storage, int index) {
        // An index outside the array throws ArrayIndexOutOfBoundsException before ULong.of is called.
        return ULong.of(storage[index]);
    }
}
