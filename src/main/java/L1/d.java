package L1;

import java.io.Serializable;

public final class d implements kotlin.Lazy, Serializable {
    private final Object d;

    public d(Object value) {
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
