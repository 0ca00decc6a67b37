package pl.ralvilix.mors.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class TransmissionPlanTest {
    private fun TransmissionPlan.show() = segments.joinToString(" ") { "${it.kind}${it.symbolIndex}" }

    @Test
    fun gapsSitBetweenLettersAndWordsAndUnitsAddUp() {
        val plan = TransmissionPlan.from("EE T")
        assertEquals("DOT0 LETTER_GAP0 DOT1 WORD_GAP1 DASH2", plan.show())
        assertEquals(listOf(true, false, true), plan.symbols.map { it.startsWord })
        assertEquals(15, plan.totalUnits)
        assertEquals(5, plan.unitsBefore(3))
        assertEquals(1500L, plan.durationMs(12))
        // An unsupported character takes no place: the word starts at its first playable symbol.
        val skipped = TransmissionPlan.from("\uD83D\uDE00A")
        assertEquals("DOT0 INTRA_GAP0 DASH0", skipped.show())
        assertEquals(true, skipped.symbols.single().startsWord)
        assertSame(TransmissionPlan.EMPTY, TransmissionPlan.from("\uD83D\uDE00 <>"))
    }

    @Test
    fun resumeRestartsTheLetterButKeepsAGap() {
        // A: DOT INTRA DASH, gap, B: DASH INTRA DOT INTRA DOT INTRA DOT
        val plan = TransmissionPlan.from("AB")
        assertEquals(0, plan.resumeIndex(2))
        assertEquals(3, plan.resumeIndex(3))
        assertEquals(4, plan.resumeIndex(8))
    }
}
