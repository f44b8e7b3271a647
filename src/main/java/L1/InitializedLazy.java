/*
 * Wraps a value known up front in Kotlin's Lazy interface: getValue returns the stored value, and
 * toString prints it through getValue.
 */
package L1;

import java.io.Serializable;

public final class InitializedLazy implements kotlin.Lazy, Serializable {
    private final Object value;

    /**
     * Accepts null, which getValue then returns unchanged.
     */
    public InitializedLazy(Object value) {
        this.value = value;
    }

    @Override
    public Object getValue() {
        return this.value;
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
