package L1;

import java.io.Serializable;

public final class d_2 implements h_2, Serializable {
    private final Object d;

    public d_2(Object value) {
        this.d = value;
    }

    @Override
    public Object getValue() {
        return this.d;
    }

    @Override
    public boolean isInitialized() {
        // The value is fixed at construction, so it always reports initialized.
        return true;
    }

    @Override
    public String toString() {
        // A null value prints as "null".
        return String.valueOf(getValue());
    }
}
