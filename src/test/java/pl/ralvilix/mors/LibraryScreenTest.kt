/*
 * Covers the library tab from end to end. It filters by category chip, quick-sends a message, and
 * uses the detail sheet's transmit, pause, resume, stop and load-into-editor actions. It also
 * adds, edits and deletes a custom message and checks the result in custom_messages.json.
 * passStartFlow taps through the warning and the torch-source choice. waitFor and waitForStatus
 * poll UI text or the view model's transmission for up to five seconds.
 */
package pl.ralvilix.mors

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pl.ralvilix.mors.data.CustomMessageStore
import pl.ralvilix.mors.domain.TransmitStatus
import pl.ralvilix.mors.ui.MorseViewModel

@RunWith(RobolectricTestRunner::class)
class LibraryScreenTest {
    @get:Rule(order = 0)
    val device = DeviceRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each access looks up the view model owned by the current rule activity.
     */
    private val vm get() = ViewModelProvider(rule.activity)[MorseViewModel::class.java]

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    private fun clickIcon(description: String) = rule.onNodeWithContentDescription(description).performClick()

    /** Moves the clock on too, so a snackbar queued behind others shows whatever the machine's speed. */
    private fun waitFor(text: String) = rule.waitUntil(5_000) {
        rule.mainClock.advanceTimeBy(250)
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Checks the view model's state directly, not any text on screen.
     */
    private fun waitForStatus(status: TransmitStatus) = rule.waitUntil(5_000) { vm.transmission.value.status == status }

    private fun openLibrary() = rule.onNode(hasText("Biblioteka") and isSelectable()).performClick()

    private fun passStartFlow() {
        click("Rozumiem, nadawaj")
        // Under the AUTO backend that DeviceRule restores, this choice follows the warning, and
        // picking the system torch skips the camera permission request.
        click("Użyj latarki systemowej")
    }

    @Test
    fun chipFiltersAndQuickSendLightsTorch() {
        openLibrary()
        rule.onNodeWithText("W nagłym wypadku dzwoń pod 112. Sygnały świetlne to tylko uzupełnienie.").assertExists()
        click("Nawigacja")
        rule.onNodeWithText("POMOC").assertDoesNotExist()
        clickIcon("Nadaj: PÓŁNOC")
        passStartFlow()
        // DeviceRule's flash camera records torch mode in the shadow CameraManager, so this waits
        // until the torch is reported lit.
        rule.waitUntil(5_000) { device.torchOn }
        assertEquals("PÓŁNOC", vm.activeText)
        // Stopped on the view model directly so the filter check that follows is not held up by a
        // running transmission.
        vm.stop()
        // Back to All the list starts again at the top, with the SOS messages.
        click("Wszystkie")
        rule.onNodeWithText("POMOC").assertExists()
    }

    @Test
    fun detailSheetTransmitsAndLoadsIntoEditor() {
        openLibrary()
        click("Podstawowe")
        click("ROZUMIEM")
        // Tapping the message opens its detail sheet, and this Nadaj starts that message.
        click("Nadaj")
        passStartFlow()
        waitForStatus(TransmitStatus.RUNNING)
        click("Pauza")
        // The pause status text is awaited with the clock moving, as in any waitFor.
        waitFor("Wstrzymano")
        click("Wznów")
        waitForStatus(TransmitStatus.RUNNING)
        click("Zatrzymaj")
        // Waits for isActive to turn false rather than for one named status.
        rule.waitUntil(5_000) { !vm.transmission.value.isActive }
        click("Wczytaj do edytora")
        assertEquals("ROZUMIEM", vm.input)
        // Loading into the editor also switches the navigation to the transmit tab.
        rule.onNode(hasText("Nadawanie") and isSelectable()).assertIsSelected()
    }

    /** At a width over 320dp a text field in a dialog never gets idle under Robolectric (issue 8460). */
    @Test
    @Config(qualifiers = "w320dp-h891dp")
    fun customMessageAddEditDeleteIsPersisted() {
        // stored() loads a fresh CustomMessageStore from this file each call, so the checks see
        // what is on disk, not the view model's list.
        val file = File(rule.activity.filesDir, "custom_messages.json")
        fun stored() = runBlocking { CustomMessageStore(file).apply { load() }.items.value.map { it.title to it.text } }
        openLibrary()
        clickIcon("Dodaj wiadomość")
        rule.onNodeWithText("Tytuł").performTextInput("Obóz")
        rule.onNodeWithText("Treść").performTextInput("IDE DO OBOZU")
        click("Zapisz")
        waitFor("Zapisano wiadomość")
        // A new activity gets a new ViewModel, which reads the list back from the file.
        ActivityScenario.launch(MainActivity::class.java).use { next ->
            lateinit var fresh: MorseViewModel
            next.onActivity { fresh = ViewModelProvider(it)[MorseViewModel::class.java] }
            rule.waitUntil(5_000) { fresh.customItems.value.map { it.title } == listOf("Obóz") }
        }
        click("Obóz")
        clickIcon("Edytuj")
        rule.onNodeWithText("Treść").performTextReplacement("WRACAM")
        click("Zapisz")
        rule.waitUntil(5_000) { stored() == listOf("Obóz" to "WRACAM") }
        // A failed write keeps the message and says so.
        val blocker = File("${file.path}.tmp").apply { mkdir() }
        clickIcon("Usuń")
        click("Usuń")
        waitFor("Nie udało się zapisać zmian")
        blocker.delete()
        click("Obóz")
        clickIcon("Usuń")
        click("Usuń")
        waitFor("Usunięto wiadomość")
        // After the second delete, both the snackbar and the empty-list hint must appear, and the
        // file must hold an empty list.
        waitFor("Brak wiadomości")
        assertEquals(emptyList<Pair<String, String>>(), stored())
    }
}
