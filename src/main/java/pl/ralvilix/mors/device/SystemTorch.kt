/*
 * Drives the flash through CameraManager's torch mode instead of a camera session. open picks a
 * flash camera, preferring a back-facing one, turns it off and registers a torch callback. set
 * switches the lamp, and close turns it off and unregisters. Torch-unavailable events and failures
 * to turn the lamp on write a message to TorchDiagnostics and call onRuntimeError, but only while
 * the torch is not closed.
 */
package pl.ralvilix.mors.device

import android.content.Context
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.Looper

/**
 * Fallback steady flash without Camera permission via CameraManager.setTorchMode.
 */
class SystemTorch(
    context: Context,
    private val onRuntimeError: () -> Unit,
) : TorchOutput {
    private val cameraManager =
        context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    /**
     * Stays null until open finds a flash camera, and set does nothing while it is null.
     */
    private var cameraId: String? = null

    /**
     * Volatile because the torch callback reads it on the main looper's handler.
     */
    @Volatile
    private var closed = false
    @Volatile
    private var registered = false

    override val backend: TorchBackend = TorchBackend.SYSTEM

    /**
     * The callback reports events for every camera, so only events for this camera that arrive
     * before close are acted on.
     */
    private val callback = object : CameraManager.TorchCallback() {
        override fun onTorchModeUnavailable(cameraId: String) {
            if (!closed && cameraId == this@SystemTorch.cameraId) {
                TorchDiagnostics.last = "System: onTorchModeUnavailable($cameraId)"
                onRuntimeError()
            }
        }
    }

    /**
     * Returns null when ready. CAMERA_DISABLED and SecurityException map to PERMISSION_DENIED,
     * in-use reasons map to IN_USE, and anything else maps to ERROR.
     */
    override suspend fun open(): TorchProblem? = try {
        val id = findFlashCameraId() ?: return TorchProblem.NO_FLASH
        cameraId = id
        // Start with the lamp off.
        cameraManager.setTorchMode(id, false)
        cameraManager.registerTorchCallback(callback, Handler(Looper.getMainLooper()))
        // Set only after registration succeeds, so close unregisters only a callback that was
        // really added.
        registered = true
        null
    } catch (e: CameraAccessException) {
        when (e.reason) {
            CameraAccessException.CAMERA_DISABLED -> TorchProblem.PERMISSION_DENIED
            CameraAccessException.CAMERA_IN_USE,
            CameraAccessException.MAX_CAMERAS_IN_USE -> TorchProblem.IN_USE
            else -> TorchProblem.ERROR
        }
    } catch (_: SecurityException) {
        TorchProblem.PERMISSION_DENIED
    } catch (_: RuntimeException) {
        TorchProblem.ERROR
    }

    override fun set(on: Boolean) {
        val id = cameraId ?: return
        if (closed) return
        try {
            cameraManager.setTorchMode(id, on)
        } catch (e: Exception) {
            // Only failures while turning the lamp on are reported.
            if (on) {
                TorchDiagnostics.last = "System: setTorchMode: ${e.message ?: e.javaClass.simpleName}"
                onRuntimeError()
            }
        }
    }

    /**
     * Repeated calls do nothing. closed is set first so the callback and set stop reporting before
     * the lamp is switched off, and cleanup failures are ignored.
     */
    override fun close() {
        if (closed) return
        closed = true
        cameraId?.let {
            try {
                cameraManager.setTorchMode(it, false)
            } catch (_: Exception) {
            }
        }
        if (registered) {
            try {
                cameraManager.unregisterTorchCallback(callback)
            } catch (_: Exception) {
            }
            registered = false
        }
    }

    /**
     * Only cameras whose FLASH_INFO_AVAILABLE is true count. A back-facing one wins, otherwise the
     * first such camera is used. Null here becomes NO_FLASH in open.
     */
    private fun findFlashCameraId(): String? {
        val withFlash = cameraManager.cameraIdList.filter { id ->
            cameraManager.getCameraCharacteristics(id)
                .get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
        }
        return withFlash.firstOrNull { id ->
            cameraManager.getCameraCharacteristics(id)
                .get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
        } ?: withFlash.firstOrNull()
    }
}
