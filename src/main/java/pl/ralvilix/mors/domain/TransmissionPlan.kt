/*
 * Flattens encoded text into timed segments, each tagged with its symbol's index, plus two lookup
 * tables. from builds the segments, each symbol's first segment index and a running unit total one
 * entry longer than the segments. The query methods read these tables to give elapsed units, total
 * duration, or the segment to resume at after a pause.
 */
package pl.ralvilix.mors.domain

/**
 * Flattened transmission representation: symbols plus timed segments, each segment tagged
 * with the index of the symbol it belongs to.
 */
class TransmissionPlan private constructor(
    val symbols: List<PlanSymbol>,
    val segments: List<Segment>,
    private val symbolStart: IntArray,
    private val cumulativeUnits: IntArray,
) {
    /**
     * Sum of all segment units; 0 for EMPTY, whose table holds a single zero.
     */
    val totalUnits: Int get() = cumulativeUnits.last()

    val isEmpty: Boolean get() = symbols.isEmpty()

    /** Units of signal/silence before [segmentIndex]. */
    fun unitsBefore(segmentIndex: Int): Int = cumulativeUnits[segmentIndex.coerceIn(0, segments.size)]

    /** Segment playback should re-enter at after a pause affecting [segmentIndex]. */
    fun resumeIndex(segmentIndex: Int): Int = when (segments[segmentIndex].kind) {
        // A pause inside a symbol restarts that symbol from its first segment, so the letter is
        // replayed whole.
        SegmentKind.DOT, SegmentKind.DASH, SegmentKind.INTRA_GAP ->
            symbolStart[segments[segmentIndex].symbolIndex]
        // Gaps lie between symbols, so playback resumes at the gap itself.
        SegmentKind.LETTER_GAP, SegmentKind.WORD_GAP -> segmentIndex
    }

    /** Playback duration in milliseconds at a WPM. */
    fun durationMs(wpm: Int): Long = (totalUnits * MorseTiming.unitMs(wpm)).toLong()

    companion object {
        val EMPTY = TransmissionPlan(
            symbols = emptyList(),
            segments = emptyList(),
            symbolStart = intArrayOf(),
            cumulativeUnits = intArrayOf(0),
        )

        fun from(text: String): TransmissionPlan = from(MorseCode.encode(text))

        /** Flatten an already-encoded transmission. */
        fun from(result: MorseCode.EncodeResult): TransmissionPlan {
            val symbols = mutableListOf<PlanSymbol>()
            val segments = mutableListOf<Segment>()
            val symbolStart = mutableListOf<Int>()

            for (word in result.playableWords) {
                for ((indexInWord, symbol) in word.withIndex()) {
                    // Symbols without a code are dropped and add no segments or gaps.
                    val code = symbol.code ?: continue
                    val globalIndex = symbols.size
                    // Position counts skipped symbols too, so a word whose first symbol has no
                    // code opens with a letter gap.
                    val startsWord = indexInWord == 0

                    // Each symbol after the first gets its gap in front, tagged with the previous
                    // symbol, so a plan never starts or ends with a gap.
                    if (globalIndex > 0) {
                        segments.add(
                            Segment(
                                if (startsWord) SegmentKind.WORD_GAP else SegmentKind.LETTER_GAP,
                                symbolIndex = globalIndex - 1,
                            ),
                        )
                    }

                    symbolStart.add(segments.size)
                    // Example: code ".-" gives DOT, INTRA_GAP, DASH, or 1 + 1 + 3 = 5 units, which
                    // is 500 ms at 12 WPM.
                    code.forEachIndexed { elementIndex, element ->
                        if (elementIndex > 0) segments.add(Segment(SegmentKind.INTRA_GAP, globalIndex))
                        segments.add(
                            Segment(
                                if (element == '.') SegmentKind.DOT else SegmentKind.DASH,
                                globalIndex,
                            ),
                        )
                    }

                    symbols.add(PlanSymbol(label = symbol.label, code = code, startsWord = startsWord))
                }
            }

            if (symbols.isEmpty()) return EMPTY

            // Entry i holds the units before segment i, so unitsBefore accepts segments.size and
            // returns the total.
            val cumulative = IntArray(segments.size + 1)
            segments.forEachIndexed { index, segment ->
                cumulative[index + 1] = cumulative[index] + segment.units
            }
            return TransmissionPlan(
                symbols = symbols,
                segments = segments,
                symbolStart = symbolStart.toIntArray(),
                cumulativeUnits = cumulative,
            )
        }
    }
}
