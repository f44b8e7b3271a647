/*
 * Range variant that adds a two-value Comparable contains test.
 */
package collections.range;

public interface ComparableRange extends Range {
    boolean contains(Comparable first, Comparable second);

    @Override
    boolean isEmpty();
}
