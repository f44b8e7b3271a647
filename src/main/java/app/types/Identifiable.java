/*
 * Extends Keyed with two label getters and a test on any value.
 */
package app.types;

public interface Identifiable extends Keyed {
    String getLabel();

    String getFullLabel();

    boolean accepts(Object value);
}
