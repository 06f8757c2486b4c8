package runtime.iterators

import runtime.ranges.LongRangeIterator

/**
 * An iterator over a sequence of values of type `Long`.
 */
abstract class LongStepIterator : Iterator<Long> {
    /**
     * The cast assumes every subclass is a LongRangeIterator; any other subclass throws
     * ClassCastException.
     */
    override fun next(): Long {
        // The stepping state lives in the range iterator subclass
        val iterator = this as LongRangeIterator
        val value = iterator.nextValue
        // Reaching the final value returns it once and clears hasMore; stepping stops there so it
        // cannot overflow past the end.
        if (value == iterator.finalValue) {
            if (!iterator.hasMore) {
                throw NoSuchElementException()
            }
            iterator.hasMore = false
        } else {
            iterator.nextValue = iterator.step + value
        }
        return value
    }
}
