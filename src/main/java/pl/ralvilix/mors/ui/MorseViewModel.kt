/*
 * Holds the Morse input text and takes each transmit request through a start flow before the
 * transmitter starts on its own timing thread. requestTransmit calls advance. advance either
 * publishes a StartFlow step (warning, camera rationale, permission request or torch problem) for
 * the UI to show, or calls launchStart. Each decision handler reads the StartContext from the
 * current step, copies it with flags or overrides set, and calls advance again. launchStart opens
 * the torch and sound outputs and hands them to the engine as one sink. Settings, custom library
 * items and one-shot message ids reach the UI as flows.
 */
package pl.ralvilix.mors.ui

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import pl.ralvilix.mors.R
import pl.ralvilix.mors.data.AppSettings
import pl.ralvilix.mors.data.CustomMessageStore
import pl.ralvilix.mors.data.LibraryItem
import pl.ralvilix.mors.data.SettingsRepository
import pl.ralvilix.mors.data.SignalOutput
import pl.ralvilix.mors.data.ThemeMode
import pl.ralvilix.mors.device.ToneOutput
import pl.ralvilix.mors.device.TorchBackend
import pl.ralvilix.mors.device.TorchDiagnostics
import pl.ralvilix.mors.device.TorchProvider
import pl.ralvilix.mors.device.TorchResult
import pl.ralvilix.mors.domain.CompositeSink
import pl.ralvilix.mors.domain.MorseCode
import pl.ralvilix.mors.domain.MorseTransmitter
import pl.ralvilix.mors.domain.SignalSink
import pl.ralvilix.mors.domain.TransmissionPlan
import pl.ralvilix.mors.domain.TransmissionState
import pl.ralvilix.mors.domain.TransmitConfig
import pl.ralvilix.mors.domain.TransmitError

class MorseViewModel(application: Application, private val saved: SavedStateHandle) : AndroidViewModel(application) {

    private val settingsRepo = SettingsRepository(application)
    private val customStore = CustomMessageStore(File(application.filesDir, "custom_messages.json"))
    private val torchProvider = TorchProvider(application)

    // Dedicated high-priority daemon thread that drives the transmitter's timing.
    private val timingExecutor = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "morse-timing").apply { priority = Thread.MAX_PRIORITY; isDaemon = true } }
    /**
     * The SupervisorJob keeps one failing child from cancelling its siblings, and the dispatcher
     * runs every engine coroutine on the single timing thread.
     */
    private val engine = MorseTransmitter(CoroutineScope(SupervisorJob() + timingExecutor.asCoroutineDispatcher()))
    /**
     * Kept so that stop and onCleared can cancel a start that is still acquiring outputs.
     */
    private var startJob: Job? = null

    /**
     * Eager sharing keeps settings.value current for advance and launchStart even with no
     * collector; until the repository emits, it holds the defaults of AppSettings().
     */
    val settings: StateFlow<AppSettings> = settingsRepo.settings
        .stateIn(viewModelScope, SharingStarted.Eagerly, AppSettings())

    val transmission: StateFlow<TransmissionState> = engine.state
    val customItems: StateFlow<List<LibraryItem>> = customStore.items

    // ---- Input (SavedStateHandle survives process death & rotation) ----

    var input by mutableStateOf(saved.get<String>(KEY_INPUT) ?: "")
        private set

    /**
     * Recomputed only when input changes; plan in turn follows encoded.
     */
    val encoded: MorseCode.EncodeResult by derivedStateOf { MorseCode.encode(input) }
    val plan: TransmissionPlan by derivedStateOf { TransmissionPlan.from(encoded) }

    /**
     * Set only when a start reaches the engine, so it holds the text actually sent rather than the
     * current input.
     */
    var activeText by mutableStateOf<String?>(null)
        private set

    var activeOutputs by mutableStateOf<Set<SignalOutput>>(emptySet())
        private set

    private val _preparing = MutableStateFlow(false)
    val preparing: StateFlow<Boolean> = _preparing.asStateFlow()

    // ---- Start flow (warning / permission / torch problem), replayed over configuration changes ----

    private val _flow = MutableStateFlow<StartFlow?>(null)
    /**
     * Null means no start step is pending; being a StateFlow, the last step is shown again after a
     * configuration change.
     */
    internal val flow: StateFlow<StartFlow?> = _flow.asStateFlow()

    /**
     * Read once at construction; refreshCameraPermission updates it after the system dialog or on
     * return to the app.
     */
    private val _cameraGranted = MutableStateFlow(checkCameraPermission())
    val cameraGranted: StateFlow<Boolean> = _cameraGranted.asStateFlow()

    val hasFlashHardware: Boolean = torchProvider.hasFlashHardware()

    /**
     * With no replay, a message emitted while nothing collects is lost; the buffer lets tryEmit in
     * say succeed without suspending while collectors catch up.
     */
    private val _messages = MutableSharedFlow<Int>(extraBufferCapacity = 8)
    val messages: SharedFlow<Int> = _messages.asSharedFlow()

    init {
        viewModelScope.launch { customStore.load() }
    }

    fun updateInput(value: String) {
        // Capped before being stored in both the state and the handle, so a restored value is
        // never over the limit.
        val capped = value.take(MorseCode.MAX_INPUT_LENGTH)
        input = capped
        saved[KEY_INPUT] = capped
    }

    fun removeUnsupportedFromInput() = updateInput(MorseCode.removeUnsupported(input))

    // ---- Transmission control ----

    fun requestTransmit(text: String) {
        // Ignores taps while outputs are being prepared or a transmission runs, so one request
        // cannot start two transmissions.
        if (_preparing.value || transmission.value.isActive) return
        // Encodes only to check that something is playable; the plan itself is built later in
        // launchStart.
        if (!MorseCode.encode(text).hasPlayable) {
            say(R.string.msg_nothing_to_send)
            return
        }
        advance(StartContext(text = text))
    }

    fun pause() = engine.pause()
    fun resume() = engine.resume()

    fun stop() {
        // Cancelling the start job first keeps a pending launchStart from calling engine.start
        // after this stop.
        startJob?.cancel()
        engine.emergencyOff()
        engine.stop()
    }

    /** Called when the app stops; stops any running transmission. */
    fun onAppStopped() = stop()

    /**
     * previewWpm changes only the running engine while a slider moves; commitWpm also persists the
     * value.
     */
    fun previewWpm(value: Int) = engine.setWpm(value)
    fun commitWpm(value: Int) {
        engine.setWpm(value)
        viewModelScope.launch { settingsRepo.setWpm(value) }
    }

    private fun advance(ctx: StartContext) {
        val s = settings.value
        // The warning is skipped only once this context is marked warned; it is shown when
        // warnEveryTime is set or the warning was never accepted.
        if (!ctx.warned && (s.warnEveryTime || !s.warningAccepted)) {
            _flow.value = StartFlow.Warning(ctx)
            return
        }
        val outputs = ctx.outputsOverride ?: s.outputs
        val backend = ctx.backendOverride ?: s.torchBackend
        // Example: outputs {TORCH}, flash present, backend not SYSTEM, permission missing, not
        // handled for this context and never asked before gives the rationale step; if any
        // condition fails, the start goes ahead.
        val needsCameraAsk = outputs.contains(SignalOutput.TORCH) && hasFlashHardware &&
            backend != TorchBackend.SYSTEM &&
            !_cameraGranted.value && !ctx.permissionHandled && !s.cameraPermissionAsked
        when {
            needsCameraAsk -> _flow.value = StartFlow.CameraRationale(ctx)
            else -> {
                _flow.value = null
                launchStart(ctx, outputs, backend)
            }
        }
    }

    private fun launchStart(ctx: StartContext, outputs: Set<SignalOutput>, backend: TorchBackend) {
        // Blocks requestTransmit until the finally block below clears it.
        _preparing.value = true
        TorchDiagnostics.last = null
        startJob = viewModelScope.launch {
            // Outputs opened so far; whatever is still listed on exit gets closed.
            val opened = ArrayList<SignalSink>()
            try {
                if (outputs.contains(SignalOutput.TORCH)) {
                    // Acquisition gets the current permission state and a callback that reports a
                    // later torch failure to the engine as TORCH_FAILED.
                    when (val result = torchProvider.acquire(backend, _cameraGranted.value) { engine.fail(TransmitError.TORCH_FAILED) }) {
                        is TorchResult.Ready -> opened.add(result.torch)
                        is TorchResult.Unavailable -> {
                            // Shows the problem with its context so the user can retry or pick
                            // other outputs; the return skips engine start, and finally still
                            // resets preparing.
                            _flow.value = StartFlow.TorchUnavailable(result.problem, ctx)
                            return@launch
                        }
                    }
                }
                if (outputs.contains(SignalOutput.SOUND)) {
                    val sound = ToneOutput()
                    // A sound failure is not fatal; the user is told, and the start goes on with
                    // whatever outputs opened.
                    if (sound.open()) opened.add(sound) else say(R.string.msg_sound_unavailable)
                }
                val s = settings.value
                activeText = ctx.text
                activeOutputs = outputs
                // The list is copied, then cleared, so the finally block does not close outputs
                // the sink now owns.
                val sink = CompositeSink(opened.toList())
                // The composite sink owns the outputs from here on.
                opened.clear()
                // The plan is rebuilt from the requested text, not from plan, which follows the
                // editable input. Pause seconds become milliseconds, for example 3 gives 3000.
                engine.start(
                    TransmissionPlan.from(ctx.text),
                    sink,
                    TransmitConfig(s.wpm, s.repeat, s.repeatPauseSeconds * 1000L),
                )
            } finally {
                // runCatching lets each remaining output close even if an earlier close throws,
                // for example on cancellation or an Unavailable return.
                opened.forEach { runCatching { it.close() } }
                _preparing.value = false
            }
        }
    }

    // ---- Start-flow decisions ----

    fun onWarningAccepted(dontShowAgain: Boolean) {
        // Acts only while the matching step is current, so a stale or repeated dialog callback
        // returns without effect.
        val ctx = (_flow.value as? StartFlow.Warning)?.context ?: return
        // The settings are saved in the background; advance does not wait for them, because warned
        // = true already skips the warning.
        viewModelScope.launch {
            settingsRepo.setWarningAccepted(true)
            if (dontShowAgain) settingsRepo.setWarnEveryTime(false)
        }
        advance(ctx.copy(warned = true))
    }

    fun onRationaleAllow() {
        val ctx = (_flow.value as? StartFlow.CameraRationale)?.context ?: return
        // Recorded so that later starts skip the rationale, since needsCameraAsk checks
        // cameraPermissionAsked.
        viewModelScope.launch { settingsRepo.setCameraPermissionAsked(true) }
        // The UI launches the system request and reports back through onCameraPermissionResult.
        _flow.value = StartFlow.RequestCameraPermission(ctx)
    }

    fun onRationaleUseSystemMode() {
        val ctx = (_flow.value as? StartFlow.CameraRationale)?.context ?: return
        viewModelScope.launch { settingsRepo.setCameraPermissionAsked(true) }
        // The SYSTEM override excludes this start from the camera ask for good.
        advance(ctx.copy(permissionHandled = true, backendOverride = TorchBackend.SYSTEM))
    }

    fun onCameraPermissionResult() {
        val ctx = (_flow.value as? StartFlow.RequestCameraPermission)?.context ?: return
        // permissionHandled is set whatever the result, so a denial goes on to the start instead
        // of looping back to the rationale.
        refreshCameraPermission()
        advance(ctx.copy(permissionHandled = true))
    }

    fun onTorchProblemUseOutputs(outputs: Set<SignalOutput>) {
        val ctx = (_flow.value as? StartFlow.TorchUnavailable)?.context ?: return
        // The chosen outputs replace the saved ones for this start only; for example {SOUND} skips
        // torch acquisition.
        advance(ctx.copy(warned = true, permissionHandled = true, outputsOverride = outputs))
    }

    fun onTorchProblemRetry() {
        val ctx = (_flow.value as? StartFlow.TorchUnavailable)?.context ?: return
        // The problem step is cleared before retrying; advance then sets the next step or starts
        // again.
        _flow.value = null
        advance(ctx.copy(warned = true, permissionHandled = true))
    }

    fun dismissFlow() { _flow.value = null }

    fun refreshCameraPermission() {
        _cameraGranted.value = checkCameraPermission()
    }
    private fun checkCameraPermission(): Boolean =
        ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED

    // Runs a settings update in the view model scope.
    private fun launchSetting(block: suspend () -> Unit) {
        viewModelScope.launch { block() }
    }

    // ---- Settings mutations ----

    fun setRepeat(v: Boolean) = launchSetting { settingsRepo.setRepeat(v) }
    fun setRepeatPause(seconds: Int) = launchSetting { settingsRepo.setRepeatPause(seconds) }
    fun setOutput(output: SignalOutput, enabled: Boolean) = launchSetting { settingsRepo.setOutput(output, enabled) }
    fun setTorchBackend(v: TorchBackend) = launchSetting { settingsRepo.setTorchBackend(v) }
    fun setWarnEveryTime(v: Boolean) = launchSetting { settingsRepo.setWarnEveryTime(v) }
    fun setThemeMode(v: ThemeMode) = launchSetting { settingsRepo.setThemeMode(v) }

    // ---- Custom library ----

    fun saveCustom(id: String?, title: String, text: String) {
        viewModelScope.launch {
            val ok = customStore.save(id, title, text)
            say(if (ok) R.string.msg_saved else R.string.msg_save_failed)
        }
    }

    fun deleteCustom(id: String) {
        viewModelScope.launch {
            val ok = customStore.delete(id)
            say(if (ok) R.string.msg_deleted else R.string.msg_save_failed)
        }
    }

    // Emits a one-shot user message (string resource id); screens use it too, e.g. Settings.
    fun say(message: Int) {
        // tryEmit never suspends; it returns false and drops the message if the buffer is full.
        _messages.tryEmit(message)
    }

    override fun onCleared() {
        // The start is cancelled before the engine shuts down, and the executor that backs the
        // engine dispatcher goes last.
        startJob?.cancel()
        engine.shutdown()
        timingExecutor.shutdown()
        super.onCleared()
    }

    private companion object {
        const val KEY_INPUT = "input"
    }
}
