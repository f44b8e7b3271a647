package L1;

import java.util.Collection;

public abstract class v implements Collection, kotlin.jvm.internal.markers.KMappedMarker {
    public static final long a(long[] arrayCtor, int i) {
        // An index outside the array throws ArrayIndexOutOfBoundsException before u.a is called.
        return u.a(arrayCtor[i]);
    }
}
