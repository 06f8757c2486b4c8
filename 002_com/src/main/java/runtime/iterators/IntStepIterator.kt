package runtime.iterators

import runtime.ranges.IntRangeIterator

/**
 * An iterator over a sequence of values of type `Int`.
 */
abstract class IntStepIterator : Iterator<Int> {
    /**
     * The cast assumes every subclass is an IntRangeIterator; any other subclass throws
     * ClassCastException.
     */
    override fun next(): Int {
        // The stepping state lives in the range iterator subclass
        val iterator = this as IntRangeIterator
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
