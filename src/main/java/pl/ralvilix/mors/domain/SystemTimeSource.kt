package pl.ralvilix.mors.domain

import kotlinx.coroutines.delay

/** Production clock. */
object SystemTimeSource : TimeSource {
    /**
     * Monotonic, so elapsed-time math is unaffected by wall-clock changes.
     */
    override fun nowNanos(): Long = System.nanoTime()

    override suspend fun delayNanos(nanos: Long) {
        // Round UP to whole milliseconds so the delay is never shorter than requested
        // (a sub-millisecond gap must not collapse to "run immediately").
        delay((nanos + 999_999L) / 1_000_000L)
    }
}
