package pl.ralvilix.mors.domain

import org.junit.Assert.assertEquals
import org.junit.Test

class MorseCodeDecodeTest {
    private fun text(morse: String) = MorseCode.decode(morse).plainText

    @Test
    fun separatorsAndVariantSymbolsSplitWords() {
        // Slash, bar, newline (also CRLF) and 3+ spaces end a word; one or two spaces split letters.
        assertEquals("A B C D E F", text(".- / -... | -.-.\n-..\r\n.   ..-."))
        assertEquals("AB", text(".-  -..."))
        // Leading, trailing and doubled separators give no empty words.
        assertEquals("E T", text(" / . // | - \n"))
        // • · ∙ ● * are dots, – — ― − _ are dashes.
        assertEquals("ABABN", text("•— —··· ∙– ―●** _*"))
        assertEquals("T", text("−"))
    }

    @Test
    fun tableCharactersWinOverProsigns() {
        assertEquals("+ ( & =", text(".-.-. / -.--. / .-... / -...-"))
        assertEquals("<SOS> <SK> <KA> <HH>", text("...---... / ...-.- / -.-.- / ........"))
        // Encode-only letters never replace the Polish ones: .-.- is Ą, not Ä.
        assertEquals("ĄÓĘŃ", text(".-.- ---. ..-.. --.--"))
    }

    @Test
    fun unknownTokensAreCountedAndShownAsReplacementCharacter() {
        val result = MorseCode.decode(".- ...... / x.- ..--")
        assertEquals("A\uFFFD \uFFFD\uFFFD", result.plainText)
        assertEquals(3, result.unknownCount)
        MorseCode.decode("  / ").run {
            assertEquals("", plainText)
            assertEquals(0, unknownCount)
        }
    }
}
