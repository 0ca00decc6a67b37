package pl.ralvilix.mors

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import pl.ralvilix.mors.data.AppSettings
import pl.ralvilix.mors.data.SettingsRepository
import pl.ralvilix.mors.data.SignalOutput
import pl.ralvilix.mors.data.ThemeMode
import pl.ralvilix.mors.device.TorchBackend
import pl.ralvilix.mors.domain.MorseTiming

/**
 * Runs before the activity starts (give it order 0). Puts the stored settings back to their
 * defaults, which the process-wide DataStore would otherwise carry from one test to the next, and
 * gives the device a back camera with a flash unless [flash] is false.
 */
class DeviceRule(private val flash: Boolean = true) : ExternalResource() {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        runBlocking {
            SettingsRepository(context).run {
                setWpm(MorseTiming.DEFAULT_WPM)
                setRepeat(false)
                setRepeatPause(AppSettings.DEFAULT_REPEAT_PAUSE_S)
                setOutput(SignalOutput.TORCH, true)
                setOutput(SignalOutput.SOUND, false)
                setOutput(SignalOutput.SCREEN, false)
                setTorchBackend(TorchBackend.AUTO)
                setWarnEveryTime(true)
                setWarningAccepted(false)
                setCameraPermissionAsked(false)
                setThemeMode(ThemeMode.SYSTEM)
            }
        }
        if (flash) {
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            shadowOf(cameraManager).addCamera(CAMERA_ID, characteristics)
            shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
        }
    }

    val cameraManager: CameraManager get() = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

    /** Whether the flash camera's torch is lit now. */
    val torchOn: Boolean get() = shadowOf(cameraManager).getTorchMode(CAMERA_ID)

    companion object {
        const val CAMERA_ID = "0"
    }
}
