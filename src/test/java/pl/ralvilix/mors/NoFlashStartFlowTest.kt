/*
 * Runs the start flow with DeviceRule(flash = false), so no flash camera exists. One test types a
 * letter, accepts the warning, picks sound in the no-flash dialog, and checks that the run
 * completes with SOUND as its only output. The other asks the view model to send text with nothing
 * playable and expects a snackbar.
 */
package pl.ralvilix.mors

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEditable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.ralvilix.mors.data.SignalOutput
import pl.ralvilix.mors.ui.MorseViewModel

/** The start flow on a device without a flash. */
@RunWith(RobolectricTestRunner::class)
class NoFlashStartFlowTest {
    @get:Rule(order = 0)
    val device = DeviceRule(flash = false)

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val vm get() = ViewModelProvider(rule.activity)[MorseViewModel::class.java]

    private fun exists(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun torchUnavailableOffersSoundInstead() {
        // onNode needs a single match, so the editor must be the only editable node on the start
        // screen.
        rule.onNode(isEditable()).performTextInput("E")
        rule.onNodeWithText("Nadaj").performScrollTo().performClick()
        rule.onNodeWithText("Rozumiem, nadawaj").performClick()
        rule.onNodeWithText("To urządzenie nie ma lampy błyskowej.").assertExists()
        // Sound is also a chip label on the screen behind the dialog, so the match is limited to
        // nodes inside the dialog.
        rule.onNode(hasText("Dźwięk") and hasAnyAncestor(isDialog())).performClick()
        // Robolectric's AudioTrack takes no 16-bit sample arrays, so the tone can't open here:
        // the run goes on without it and says so.
        rule.waitUntil(5_000) { exists("Dźwięk jest niedostępny") }
        rule.waitUntil(5_000) { exists("Zakończono") }
        assertEquals(setOf(SignalOutput.SOUND), vm.activeOutputs)
    }

    @Test
    fun nothingToSendIsSaidInASnackbar() {
        // An emoji and a space give nothing playable. requestTransmit is called directly on the UI
        // thread, without going through the button.
        rule.runOnUiThread { vm.requestTransmit("😀 ") }
        rule.waitUntil(5_000) { exists("Brak znaków do nadania") }
    }
}
