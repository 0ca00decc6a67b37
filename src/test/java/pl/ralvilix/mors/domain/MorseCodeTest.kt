/*
 * Checks MorseCode.encode word by word as label=code pairs, and removeUnsupported.
 */
package pl.ralvilix.mors.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class MorseCodeTest {
    private fun MorseCode.EncodeResult.show() =
        words.joinToString(" / ") { w -> w.joinToString(" ") { "${it.label}=${it.code}" } }

    @Test
    fun encodeReadsProsignsNormalisesAndKeepsSurrogatePairsWhole() {
        val result = MorseCode.encode("<sos> <XYZ> ą’—\uD83D\uDE00 \uD83DE")
        assertEquals(
            "SOS=...---... / <=null X=-..- Y=-.-- Z=--.. >=null / Ą=.-.- '=.----. -=-....- \uD83D\uDE00=null / \uD83D=null E=.",
            result.show(),
        )
        val emoji = result.words[2][3]
        // Spans are UTF-16 indices with an exclusive end: the emoji covers 15 and 16.
        assertEquals(15 to 17, emoji.start to emoji.end)
        // The prosign <sos> spans all five characters, 0 to 5.
        assertEquals(0 to 5, result.symbols[0].start to result.symbols[0].end)
        assertFalse(MorseCode.encode("\uD83D\uDE00 <>").hasPlayable)
    }

    @Test
    fun removeUnsupportedCutsOnlyCharactersWithoutCode() {
        // Unknown <XYZ> loses only its brackets; the emoji goes but its spaces stay.
        assertEquals("Ala  <sos> XYZ!", MorseCode.removeUnsupported("Ala \uD83D\uDE00 <sos> <XYZ>!"))
    }
}
