/*
 * Checks how TorchProvider picks a torch for each backend and permission state, and how
 * SystemTorch switches the flash camera of DeviceRule. acquire runs on a background dispatcher
 * while the test thread pumps the main looper, because the CameraX attempt needs the looper's
 * clock to move before it gives up.
 */
package pl.ralvilix.mors.device

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.os.Looper
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.ralvilix.mors.DeviceRule

@RunWith(RobolectricTestRunner::class)
class TorchProviderTest {
    @get:Rule
    val device = DeviceRule()

    /** Runs acquire off the main thread and moves the main looper on, where CameraX opens and times out. */
    private fun acquire(backend: TorchBackend, permission: Boolean): TorchResult {
        // Off the main thread, so this thread stays free to advance the main looper.
        val result = CoroutineScope(Dispatchers.Default).async {
            TorchProvider(device.context).acquire(backend, permission) {}
        }
        while (!result.isCompleted) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // A short real sleep lets the background coroutine run between looper steps.
            Thread.sleep(5)
        }
        // The result is already complete, so await returns at once.
        return runBlocking { result.await() }
    }

    private fun problem(result: TorchResult) = (result as TorchResult.Unavailable).problem

    /**
     * Each ready torch is closed before the next acquire.
     */
    private fun readyBackend(result: TorchResult) = (result as TorchResult.Ready).torch.also { it.close() }.backend

    @Test
    fun candidatesFollowTheBackendAndThePermission() {
        shadowOf(device.context as Application).grantPermissions(Manifest.permission.CAMERA)
        // CameraX is tried first; Robolectric's camera never opens for it, so AUTO ends on the
        // system torch, while CameraX asked for by name fails.
        assertEquals(TorchProblem.ERROR, problem(acquire(TorchBackend.CAMERAX, permission = true)))
        assertEquals(TorchBackend.SYSTEM, readyBackend(acquire(TorchBackend.AUTO, permission = true)))
        // AUTO without the permission still ends on the system torch.
        assertEquals(TorchBackend.SYSTEM, readyBackend(acquire(TorchBackend.AUTO, permission = false)))
        assertEquals(TorchProblem.PERMISSION_DENIED, problem(acquire(TorchBackend.CAMERAX, permission = false)))
        // With no flash feature, even the system backend reports NO_FLASH.
        shadowOf(device.context.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false)
        assertEquals(TorchProblem.NO_FLASH, problem(acquire(TorchBackend.SYSTEM, permission = false)))
    }

    @Test
    fun systemTorchSwitchesTheFlashCameraUntilClosed() {
        val torch = SystemTorch(device.context) {}
        // open is expected to return null here.
        assertNull(runBlocking { torch.open() })
        assertFalse(device.torchOn)
        torch.set(true)
        assertTrue(device.torchOn)
        torch.set(false)
        assertFalse(device.torchOn)
        torch.set(true)
        // After close, set(true) no longer reaches the device.
        torch.close()
        assertFalse(device.torchOn)
        torch.set(true)
        assertFalse(device.torchOn)
    }
}
