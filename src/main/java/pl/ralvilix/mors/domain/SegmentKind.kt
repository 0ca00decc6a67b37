package pl.ralvilix.mors.domain

/** Kind of a plan segment: whether the signal is on and how many units it lasts. */
enum class SegmentKind(val on: Boolean, val units: Int) {
    DOT(true, 1),
    DASH(true, 3),
    INTRA_GAP(false, 1),
    LETTER_GAP(false, 3),
    /**
     * Used instead of LETTER_GAP between words, so a word gap is 7 units, not 10.
     */
    WORD_GAP(false, 7),
}
