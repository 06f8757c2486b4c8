package runtime.iterators

import runtime.ranges.CharRangeIterator

/**
 * An iterator over a sequence of values of type `Char`.
 */
abstract class CharStepIterator : Iterator<Char> {
    /**
     * The cast assumes every subclass is a CharRangeIterator; any other subclass throws
     * ClassCastException.
     */
    override fun next(): Char {
        // The stepping state lives in the range iterator subclass
        val iterator = this as CharRangeIterator
        val value = iterator.nextValue
        // Reaching the final value returns it once and clears hasMore, so a second call throws
        // instead of stepping past it.
        if (value == iterator.finalValue) {
            if (!iterator.hasMore) {
                throw NoSuchElementException()
            }
            iterator.hasMore = false
        } else {
            iterator.nextValue = iterator.step + value
        }
        return value.toChar()
    }
}
