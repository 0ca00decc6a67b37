/*
 * Picks and opens a torch. It checks for flash hardware, builds a candidate list from the
 * requested backend and the permission, and opens the candidates in order. The first that opens is
 * returned as Ready, otherwise the last problem is returned as Unavailable.
 */
package pl.ralvilix.mors.device

import android.content.Context
import android.content.pm.PackageManager

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

class TorchProvider(context: Context) {
    private val appContext = context.applicationContext

    fun hasFlashHardware(): Boolean =
        appContext.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)

    suspend fun acquire(
        backend: TorchBackend,
        hasCameraPermission: Boolean,
        onRuntimeError: () -> Unit,
    ): TorchResult {
        if (!hasFlashHardware()) return TorchResult.Unavailable(TorchProblem.NO_FLASH)
        // AUTO with permission tries CameraX, then the system torch. CAMERAX without permission
        // fails at once.
        val candidates = when (backend) {
            TorchBackend.AUTO -> if (hasCameraPermission) {
                listOf(TorchBackend.CAMERAX, TorchBackend.SYSTEM)
            } else {
                listOf(TorchBackend.SYSTEM)
            }
            TorchBackend.CAMERAX -> if (hasCameraPermission) {
                listOf(TorchBackend.CAMERAX)
            } else {
                return TorchResult.Unavailable(TorchProblem.PERMISSION_DENIED)
            }
            TorchBackend.SYSTEM -> listOf(TorchBackend.SYSTEM)
        }
        // The list is never empty, so a failed candidate always replaces this value.
        var lastProblem = TorchProblem.ERROR
        for (candidate in candidates) {
            val torch: TorchOutput = when (candidate) {
                TorchBackend.CAMERAX -> CameraXTorch(appContext, onRuntimeError)
                else -> SystemTorch(appContext, onRuntimeError)
            }
            // On cancellation the torch is closed before rethrowing, so the camera is not left
            // held.
            val problem = try {
                torch.open()
            } catch (e: CancellationException) {
                torch.close()
                throw e
            }
            if (problem == null) return TorchResult.Ready(torch)
            torch.close()
            lastProblem = problem
            // A missing flash or a busy camera would also stop the next backend, so the loop
            // stops. Otherwise it waits briefly so the closed camera is released before the next
            // try.
            if (problem == TorchProblem.NO_FLASH || problem == TorchProblem.IN_USE) break
            delay(CAMERA_RELEASE_GRACE_MS)
        }
        return TorchResult.Unavailable(lastProblem)
    }

    private companion object {
        const val CAMERA_RELEASE_GRACE_MS = 250L
    }
}
