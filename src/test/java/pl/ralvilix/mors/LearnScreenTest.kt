/*
 * Drives the learn tab through MainActivity. DeviceRule resets the settings first (order 0), and
 * the @Before opens the tab. Each test checks one of three things: the code table, the
 * text-to-Morse translator, or the dot/dash keyboard decoder. Copied output is read back from the
 * system clipboard.
 */
package pl.ralvilix.mors

import android.content.ClipboardManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LearnScreenTest {
    @get:Rule(order = 0)
    val device = DeviceRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Reads the first item of the primary clip. Calling toString on the nullable chain gives the
     * string "null", so a missing clip fails the comparison rather than throwing.
     */
    private fun clipboardText() =
        rule.activity.getSystemService(ClipboardManager::class.java)?.primaryClip?.getItemAt(0)?.text.toString()

    @Before
    fun openLearnTab() {
        rule.onNode(hasText("Nauka") and isSelectable()).performClick()
    }

    @Test
    fun tableShowsLettersPolishLettersAndProsignsWithCodes() {
        // One node must carry the letter, its code and the spoken description together, so a match
        // proves they sit on the same row.
        rule.onNode(hasText("A") and hasText(".-") and hasContentDescription("A: kropka, kreska")).assertIsDisplayed()
        listOf(
            hasText("Ą") and hasText(".-.-"),
            hasText("<SK>") and hasText("...-.-") and hasText("Koniec łączności") and
                hasContentDescription("SK: kropka, kropka, kropka, kreska, kropka, kreska"),
        ).forEach { row ->
            rule.onNode(hasScrollToNodeAction()).performScrollToNode(row)
            // Rows lower in the table are first scrolled into view through the scrollable
            // container, because assertIsDisplayed would fail off screen.
            rule.onNode(row).assertIsDisplayed()
        }
    }

    @Test
    fun textTranslatesToMorseAndCopies() {
        rule.onNodeWithText("Tłumacz").performClick()
        // The input mixes lower case, a space, a Polish letter and an unsupported #. The expected
        // code separates letters with spaces, shows the word gap as " / ", gives ą as .-.- and
        // puts [?] where # was skipped.
        rule.onNode(hasSetTextAction() and hasText("Tekst")).performTextInput("sos ą#")
        rule.onNodeWithText("... --- ... / .-.- [?]").assertExists()
        rule.onNodeWithText("Pominięte znaki: #").assertExists()
        rule.onNodeWithText("Kopiuj kod").performScrollTo().performClick()
        assertEquals("... --- ... / .-.- [?]", clipboardText())
    }

    @Test
    fun morseKeyboardDecodesAndCountsUnknownSymbols() {
        rule.onNodeWithText("Tłumacz").performClick()
        // ".-." then backspace is A; six dots after the word gap match nothing.
        (listOf("Kropka", "Kreska", "Kropka", "Usuń ostatni znak", "Odstęp między wyrazami") + List(6) { "Kropka" })
            .forEach { rule.onNodeWithContentDescription(it).performScrollTo().performClick() }
        rule.onNodeWithText(".- / ......").assertExists()
        rule.onNodeWithText("A \uFFFD").assertExists()
        rule.onNodeWithText("Nierozpoznane symbole: 1").assertExists()
        rule.onNodeWithText("Kopiuj tekst").performScrollTo().performClick()
        assertEquals("A \uFFFD", clipboardText())
        rule.onNodeWithText("Wyczyść").performScrollTo().performClick()
        // Clearing resets the unknown-symbol count together with the decoded text.
        rule.onNodeWithText("Nierozpoznane symbole: 1").assertDoesNotExist()
    }
}
