/*
 * Runs MainActivity through the Compose test rule on the DeviceRule device, types into the one
 * editable field and clicks through Nadaj and the dialogs it opens by their visible texts. Torch
 * switch-ons are counted by a TorchCallback on the device's CameraManager, the run's status is
 * read from texts such as "Zakończono", and stored settings and outputs come from the activity's
 * MorseViewModel. The camera permission round trip is played by hand on the shadow activity.
 */
package pl.ralvilix.mors

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEditable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.ralvilix.mors.data.SignalOutput
import pl.ralvilix.mors.device.TorchBackend
import pl.ralvilix.mors.ui.MorseViewModel

/** The start flow's dialogs over the Transmit tab, on a device with a flash. */
@RunWith(RobolectricTestRunner::class)
class StartFlowTest {
    /**
     * Order 0 makes this the outer rule, so the device it sets up is in place before the inner
     * rule launches MainActivity.
     */
    @get:Rule(order = 0)
    val device = DeviceRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Asked anew on each use; the provider returns the instance the activity already holds, the
     * one the screen uses.
     */
    private val vm get() = ViewModelProvider(rule.activity)[MorseViewModel::class.java]

    /**
     * Fetching zero nodes does not throw, unlike an assertion, so this can be polled inside
     * waitUntil.
     */
    private fun exists(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /** Clicks a control of the Transmit tab, scrolled into view. */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun clickInDialog(text: String) = rule.onNodeWithText(text).performClick()

    /** Counts the times the torch is switched on. */
    private fun torchFlashes() = AtomicInteger().also { flashes ->
        device.cameraManager.registerTorchCallback(
            object : CameraManager.TorchCallback() {
                override fun onTorchModeChanged(cameraId: String, enabled: Boolean) {
                    // Only switch-on edges count, so the total is the number of flashes, not of
                    // torch changes.
                    if (enabled) flashes.incrementAndGet()
                }
            },
            null,
        )
    }

    /** Types [text] and sends it past the warning and the rationale, on the system torch. */
    private fun sendOnSystemTorch(text: String) {
        rule.onNode(isEditable()).performTextInput(text)
        // Each click opens the next step, so the order matters: the warning follows Nadaj and the
        // rationale follows the warning.
        click("Nadaj")
        clickInDialog("Rozumiem, nadawaj")
        clickInDialog("Użyj latarki systemowej")
    }

    /**
     * Walks the whole view tree, since the flag may sit on any descendant of the decor view rather
     * than on the root.
     */
    private fun keepsScreenOn(view: View): Boolean =
        view.keepScreenOn || (view is ViewGroup && view.children.any(::keepsScreenOn))

    @Test
    fun warningNotShownAgainAndAllowedCameraFallsBackToSystemTorch() {
        val flashes = torchFlashes()
        rule.onNode(isEditable()).performTextInput("E")
        click("Nadaj")
        // Ticked before confirming; the last check of this test expects warnEveryTime stored as
        // false.
        clickInDialog("Nie pokazuj ponownie")
        clickInDialog("Rozumiem, nadawaj")
        // Allowing makes the activity request the camera permission, which the shadow records for
        // the wait below.
        clickInDialog("Zezwól")
        rule.waitUntil(5_000) { shadowOf(rule.activity).lastRequestedPermission != null }
        val request = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // Granted on the application before the result is delivered, since Robolectric answers no
        // request itself and checks made while handling the result must already see the
        // permission.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        rule.runOnUiThread {
            @Suppress("DEPRECATION")
            rule.activity.onRequestPermissionsResult(
                request.requestCode,
                request.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_GRANTED),
            )
        }
        // AUTO with the permission tries CameraX first. Its start-up retries on the looper clock
        // (moved on here) and fails on Robolectric's camera, so the system torch takes over.
        rule.waitUntil(30_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            exists("Zakończono")
        }
        assertTrue(flashes.get() > 0)
        assertFalse(vm.settings.value.warnEveryTime)
    }

    @Test
    fun systemModeFromTheRationaleIsAskedOnceAndKeepsTheStoredBackend() {
        val flashes = torchFlashes()
        sendOnSystemTorch("E")
        rule.waitUntil(10_000) { exists("Zakończono") }
        assertTrue(flashes.get() > 0)
        // Choosing the system torch in the rationale serves only this run: the stored backend
        // stays AUTO while the question is marked as asked.
        assertEquals(TorchBackend.AUTO, vm.settings.value.torchBackend)
        assertTrue(vm.settings.value.cameraPermissionAsked)

        // The warning still shows every time, the rationale no more.
        click("Nadaj")
        clickInDialog("Rozumiem, nadawaj")
        // A second switch-on shows the second run reached the torch without the rationale.
        rule.waitUntil(10_000) { flashes.get() > 1 }
        assertFalse(exists("Dostęp do aparatu"))
    }

    @Test
    fun torchLostWhileSendingFailsTheRunWithItsDiagnostic() {
        val flashes = torchFlashes()
        sendOnSystemTorch("EEEEEEEEEE")
        rule.waitUntil(10_000) { flashes.get() > 0 }
        // The camera goes away: the next flash can't be set.
        shadowOf(device.cameraManager).removeCamera(DeviceRule.CAMERA_ID)
        rule.waitUntil(10_000) { exists("Błąd nadawania") }
        rule.waitUntil(10_000) {
            // Matched as a substring, so only the start of the message and of the bracketed system
            // detail is pinned.
            rule.onAllNodes(hasText("Latarka przestała działać\n[System: setTorchMode", substring = true))
                .fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun screenOutputCoversTheAppWhileSendingAndRestoresBrightness() {
        val window = rule.activity.window
        val before = window.attributes.screenBrightness
        // Torch output off and screen output on, leaving the screen as the only output.
        click("Latarka")
        click("Ekran")
        rule.onNode(isEditable()).performTextInput("TTTTTTTTTT")
        click("Nadaj")
        clickInDialog("Rozumiem, nadawaj")
        rule.waitUntil(5_000) { vm.transmission.value.signalOn }
        rule.waitForIdle()
        assertEquals(setOf(SignalOutput.SCREEN), vm.activeOutputs)
        // The screen signal drives the window to full brightness and keeps the screen on; both
        // must be undone after stopping.
        assertEquals(1f, window.attributes.screenBrightness)
        assertTrue(keepsScreenOn(window.decorView))
        // The screen signal's own stop, over the Transmit tab's.
        rule.onAllNodesWithText("Zatrzymaj").onLast().performClick()
        rule.waitUntil(5_000) { exists("Nadaj") }
        assertEquals(before, window.attributes.screenBrightness)
        assertFalse(keepsScreenOn(window.decorView))
    }
}
