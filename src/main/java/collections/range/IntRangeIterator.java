/*
 * Iterates ints from first toward last by step, yielding last itself. An empty range starts with
 * hasMore false.
 */
package collections.range;

import java.util.NoSuchElementException;

import kotlin.collections.IntIterator;

public final class IntRangeIterator extends IntIterator {
    private final int end;
    private boolean hasMore;
    private int next;
    private final int step;

    public IntRangeIterator(int first, int last, int step) {
        this.step = step;
        this.end = last;
        boolean nonEmpty = false;
        if (step > 0 ? first <= last : first >= last) {
            nonEmpty = true;
        }
        this.hasMore = nonEmpty;
        this.next = !nonEmpty ? last : first;
    }

    @Override
    public boolean hasNext() {
        return this.hasMore;
    }

    @Override
    public int nextInt() {
        int value = this.next;
        // Only equality with end stops iteration, so last must be reachable from first in whole
        // steps. For example, (1, 7, 3) yields 1, 4 and 7.
        if (value == this.end) {
            if (this.hasMore) {
                this.hasMore = false;
            } else {
                throw new NoSuchElementException();
            }
        } else {
            this.next = this.step + value;
        }
        return value;
    }
}
