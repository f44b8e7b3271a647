/*
 * Declares one query, isEmpty, that an implementing range answers about itself.
 */
package collections.range;

/** A range of values. */
public interface Range {
    boolean isEmpty();
}
