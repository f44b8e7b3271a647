package L1;

import java.util.Collection;

public abstract class v implements Collection, Z1.a_2 {
    public static final long a(long[] arrayCtor, int i) {
        // An index outside the array throws ArrayIndexOutOfBoundsException before u.a is called.
        return u.a(arrayCtor[i]);
    }
}
