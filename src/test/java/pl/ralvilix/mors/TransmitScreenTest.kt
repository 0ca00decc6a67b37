/*
 * Checks the Transmit tab under MainActivity on the DeviceRule device: the preview of a typed
 * message, its run on the system torch, the pause, resume and stop buttons, and removal of
 * characters without a code. transmit passes Nadaj, the warning and the camera rationale in the
 * order the dialogs appear.
 */
package pl.ralvilix.mors

import android.hardware.camera2.CameraManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEditable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.ralvilix.mors.ui.MorseViewModel

@RunWith(RobolectricTestRunner::class)
class TransmitScreenTest {
    @get:Rule(order = 0)
    val device = DeviceRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun type(text: String) = rule.onNode(isEditable()).performTextInput(text)

    private fun exists(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /** Nadaj, then through the warning and the camera rationale onto the system torch. */
    private fun transmit() {
        click("Nadaj")
        rule.onNodeWithText("Rozumiem, nadawaj").performClick()
        rule.onNodeWithText("Użyj latarki systemowej").performClick()
    }

    @Test
    fun typedMessageIsPreviewedAndFlashedOnTheTorch() {
        val lit = AtomicBoolean(false)
        device.cameraManager.registerTorchCallback(
            object : CameraManager.TorchCallback() {
                override fun onTorchModeChanged(cameraId: String, enabled: Boolean) {
                    if (enabled) lit.set(true)
                }
            },
            null,
        )
        // The placeholder shows while the field is still empty.
        rule.onNodeWithText("Wpisz wiadomość, aby zobaczyć kod").assertExists()
        type("ET")
        // Character counter against the 500 limit after two letters.
        rule.onNodeWithText("2/500").assertExists()
        // E . and T - with a letter gap between: 1 + 3 + 3 units of 100 ms.
        rule.onNodeWithText("Znaki: 2 · czas: 1 s").assertExists()
        // The preview labels T's symbol by its letter and kind.
        rule.onNodeWithContentDescription("T: kreska").assertExists()
        transmit()
        rule.waitUntil(5_000) { lit.get() }
        rule.waitUntil(5_000) { exists("Zakończono") }
        // Once the run has finished, the torch is left off.
        assertFalse(device.torchOn)
    }

    @Test
    fun pauseResumeAndStopThroughTheButtons() {
        // Three words make a run long enough to pause part way through.
        type("SOS SOS SOS")
        transmit()
        rule.waitUntil(5_000) { exists("Pauza") }
        click("Pauza")
        rule.waitUntil(5_000) { exists("Wstrzymano") }
        // The light stays off while paused.
        assertFalse(device.torchOn)
        click("Wznów")
        rule.waitUntil(5_000) { exists("Pauza") }
        click("Zatrzymaj")
        rule.waitUntil(5_000) { exists("Nadaj") }
        // Stopping clears the paused status along with the run.
        assertFalse(exists("Wstrzymano"))
        assertFalse(device.torchOn)
    }

    @Test
    fun unsupportedCharactersAreRemovedWithTheButton() {
        // A, an emoji as a surrogate pair, B, a space and the same emoji again.
        type("A\uD83D\uDE00B \uD83D\uDE00")
        rule.onNodeWithText("Nieobsługiwane znaki").assertExists()
        // The emoji typed twice is listed once.
        rule.onNodeWithText("Te znaki zostaną pominięte: \uD83D\uDE00").assertExists()
        click("Usuń je z tekstu")
        rule.waitForIdle()
        // Only the emoji go; the letters and the space stay, giving "AB ".
        assertEquals("AB ", ViewModelProvider(rule.activity)[MorseViewModel::class.java].input)
        assertFalse(exists("Nieobsługiwane znaki"))
    }
}
