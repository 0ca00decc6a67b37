/*
 * Checks that settings changes are stored and take effect. It covers the theme, the sound output
 * and repeat pause, and the torch backend with warn-once applied to the test signal. It also
 * checks the about page's build details and contact intent, and the message shown when no app can
 * open a link. awaitStored reads a fresh SettingsRepository on each poll, so it sees what
 * DataStore holds rather than the view model's copy.
 */
package pl.ralvilix.mors

import android.content.Intent
import android.content.pm.ApplicationInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pl.ralvilix.mors.data.AppSettings
import pl.ralvilix.mors.data.SettingsRepository
import pl.ralvilix.mors.data.SignalOutput
import pl.ralvilix.mors.data.ThemeMode
import pl.ralvilix.mors.device.TorchBackend
import pl.ralvilix.mors.domain.TransmitStatus
import pl.ralvilix.mors.ui.MorseViewModel

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule(order = 0)
    val device = DeviceRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val vm get() = ViewModelProvider(rule.activity)[MorseViewModel::class.java]

    /**
     * Waits until the stored settings pass [check]. DataStore runs an edit in the caller's context,
     * the main looper here, which only idling moves on.
     */
    private fun awaitStored(check: AppSettings.() -> Boolean) = rule.waitUntil(5_000) {
        rule.waitForIdle()
        runBlocking { SettingsRepository(device.context).settings.first() }.check()
    }

    private fun openSettings() = rule.onNode(hasText("Ustawienia") and isSelectable()).performClick()

    @Test
    fun darkThemeIsStoredAndReachesTheApp() {
        openSettings()
        rule.onNodeWithText("Ciemny").performClick()
        awaitStored { themeMode == ThemeMode.DARK }
        // MorseApp themes itself from vm.settings.
        rule.waitUntil(5_000) { vm.settings.value.themeMode == ThemeMode.DARK }
        rule.onNodeWithText("Ciemny").assertIsSelected()
    }

    @Test
    fun soundOutputAndRepeatPauseAreStored() {
        openSettings()
        rule.onNodeWithText("Dźwięk").performScrollTo().performClick()
        // onNode needs a single match, so the repeat-pause slider must be the only node with
        // SetProgress. Setting 7 through semantics avoids dragging to a pixel position.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performScrollTo()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(7f) }
        awaitStored { outputSound && repeatPauseSeconds == 7 }
        rule.onNodeWithText("Pauza między powtórzeniami: 7 s").assertExists()
        // TORCH stays on from DeviceRule's defaults, so turning sound on gives both outputs.
        assertEquals(setOf(SignalOutput.TORCH, SignalOutput.SOUND), vm.settings.value.outputs)
    }

    @Test
    fun systemBackendAndWarnOnceApplyToTheTestSignal() {
        openSettings()
        rule.onNodeWithText("Latarka systemowa").performScrollTo().performClick()
        rule.onNodeWithText("Ostrzegaj za każdym razem").performScrollTo().performClick()
        awaitStored { torchBackend == TorchBackend.SYSTEM && !warnEveryTime }
        // The interaction is kept so the same button can be tapped again after the first run.
        val test = rule.onNodeWithText("Sygnał testowy").performScrollTo().performClick()
        rule.onNodeWithText("Rozumiem, nadawaj").performClick()
        // The system backend needs no camera permission, so no rationale comes in between.
        rule.onNodeWithText("Użyj latarki systemowej").assertDoesNotExist()
        rule.waitUntil(5_000) { vm.transmission.value.status == TransmitStatus.COMPLETED }
        // Accepted once with warnEveryTime off: the next start goes without the warning.
        val first = vm.transmission.value
        test.performClick()
        rule.onNodeWithText("Rozumiem, nadawaj").assertDoesNotExist()
        rule.waitUntil(5_000) { vm.transmission.value.let { it !== first && it.status == TransmitStatus.COMPLETED } }
    }

    @Test
    fun aboutShowsTheBuildOpensContactAndSaysWhenNoAppCan() {
        val app = RuntimeEnvironment.getApplication()
        // Sets FLAG_DEBUGGABLE in the shadow package info before the about page reads it; "debug"
        // is among the values then expected.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
            .applicationInfo!!.run { flags = flags or ApplicationInfo.FLAG_DEBUGGABLE }
        openSettings()
        rule.onNodeWithText("O aplikacji").performScrollTo().performClick()
        listOf("Wersja 1.0", "1.0", "1", "debug", "Ralvilix").forEach { rule.onNodeWithText(it).assertExists() }

        rule.onNodeWithText("kontakt@ralvilix.pl").performClick()
        // Robolectric records the started mail intent instead of opening anything.
        val mail = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO to "mailto:kontakt@ralvilix.pl", mail.action to mail.dataString)

        // With checkActivities(true), startActivity throws ActivityNotFoundException when no
        // activity matches. The app must turn that into the fallback message for the privacy link.
        shadowOf(app).checkActivities(true)
        rule.onNodeWithText("Polityka prywatności").performScrollTo().performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Brak aplikacji, która może to otworzyć").fetchSemanticsNodes().isNotEmpty() }

        // Back from the about page must return to the settings list, checked by its "Wygląd"
        // heading.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Wygląd").assertExists()
    }
}
