package pl.ralvilix.mors.domain

/** Timing model: the "unit" is one dot; every other duration is a multiple of it. */
object MorseTiming {
    /**
     * unitMs clamps WPM to this range; for example, 12 WPM gives 100 ms per unit.
     */
    const val MIN_WPM = 5
    const val MAX_WPM = 30
    const val DEFAULT_WPM = 12

    /** PARIS standard: 1200 ms per unit at 1 WPM. */
    fun unitMs(wpm: Int): Double = 1200.0 / wpm.coerceIn(MIN_WPM, MAX_WPM)

    /** Unit length in nanoseconds, without rounding. */
    fun unitNanos(wpm: Int): Double = unitMs(wpm) * 1_000_000.0
}
