/*
 * Holds a zero default constant and an empty marker interface.
 */
package app.common;

public abstract class Constants {
    public static final int DEFAULT_VALUE;

    public interface Marker {
    }

    static {
        DEFAULT_VALUE = 0;
    }
}
