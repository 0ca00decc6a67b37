/*
 * Switches the rear camera's torch through CameraX by binding a minimal ImageCapture use case to a
 * private lifecycle that this class advances by hand. open() runs on the main thread: it gets the
 * camera provider, checks for a flash unit, moves the lifecycle to STARTED, binds, then waits up
 * to OPEN_TIMEOUT_MS for a camera-state observer to settle the result. Only a successful open
 * publishes control and sets ready, which moves the observer from settling the open to reporting
 * unexpected closes through report(). set() does nothing until then, and close() turns the torch
 * off before unbinding and ending the lifecycle on the main looper.
 */
package pl.ralvilix.mors.device

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.ImageCapture
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.Observer
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Latarka przez CameraX: wiąże [ImageCapture] z własnym cyklem życia tylnej kamery
 * i przełącza latarkę przez [CameraControl.enableTorch].
 */
class CameraXTorch(
    context: Context,
    private val onRuntimeError: () -> Unit,
) : TorchOutput {

    override val backend = TorchBackend.CAMERAX

    private val appContext: Context = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Runs future listeners inline on whichever thread completes the future, so report() and
     * onRuntimeError can run off the main thread.
     */
    private val directExecutor = Executor { it.run() }

    private var provider: ProcessCameraProvider? = null
    private var camera: Camera? = null
    private var useCase: ImageCapture? = null
    /**
     * Volatile so that set() and close() on other threads see the value that open() writes on the
     * main thread.
     */
    @Volatile private var control: CameraControl? = null
    private var stateObserver: Observer<CameraState>? = null
    /**
     * Its registry starts in INITIALIZED and is moved only by open() and releaseOnMain(), so the
     * binding is active only between those calls.
     */
    private val lifecycleOwner = object : LifecycleOwner {
        val registry = LifecycleRegistry(this)
        override val lifecycle: Lifecycle get() = registry
    }

    /**
     * ready decides whether the observer settles the open result or reports closes; closed turns
     * set(), close() and close reports into no-ops.
     */
    @Volatile private var ready = false
    @Volatile private var closed = false

    /** Otwiera tylną kamerę (bind → ON_CREATE+ON_START) i czeka na jej otwarcie. Niepowodzenie → problem. */
    override suspend fun open(): TorchProblem? = withContext(Dispatchers.Main.immediate) {
        try {
            // The provider is cached, so a repeated open() reuses it; the await helper resumes on
            // the main executor.
            val cameraProvider = provider ?: ProcessCameraProvider.getInstance(appContext).await(appContext)
            provider = cameraProvider
            if (!cameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)) return@withContext TorchProblem.NO_FLASH
            val captureUseCase = ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build()
            useCase = captureUseCase
            val outcome = CompletableDeferred<OpenOutcome>()
            // CameraX opens a bound camera only while its owner is at least STARTED, so both
            // events come before binding.
            lifecycleOwner.registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
            lifecycleOwner.registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
            val boundCamera = cameraProvider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, captureUseCase)
            camera = boundCamera
            // Faktyczna dostępność lampy błyskowej w powiązanej kamerze.
            if (!boundCamera.cameraInfo.hasFlashUnit()) return@withContext TorchProblem.NO_FLASH
            // LiveData hands the current state to a new observer at once, so a camera that is
            // already open settles the result immediately.
            observeState(boundCamera.cameraInfo, outcome)
            val result = withTimeoutOrNull(OPEN_TIMEOUT_MS) { outcome.await() }
            // null = kamera nie rozstrzygnęła otwarcia w limicie czasu.
            val problem = if (result == null) TorchProblem.ERROR else result.problem
            // On failure control stays null, so set() ignores every request.
            if (problem == null) {
                control = boundCamera.cameraControl
                ready = true
            }
            problem
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: SecurityException) {
            TorchProblem.PERMISSION_DENIED
        } catch (_: Exception) {
            TorchProblem.ERROR
        }
    }

    private class OpenOutcome(val problem: TorchProblem?)

    /** Obserwuje stan kamery: przed otwarciem rozstrzyga wynik, potem zgłasza nieoczekiwane zamknięcie. */
    private fun observeState(info: CameraInfo, outcome: CompletableDeferred<OpenOutcome>) {
        val observer = Observer<CameraState> { state ->
            val errorCode = state.error?.code
            // For example, an OPEN state settles success and ERROR_CAMERA_IN_USE settles IN_USE;
            // states with no mapped code leave the result pending. complete() ignores calls after
            // the first.
            if (!ready) {
                when {
                    state.type == CameraState.Type.OPEN -> outcome.complete(OpenOutcome(null))
                    errorCode == CameraState.ERROR_CAMERA_IN_USE ||
                        errorCode == CameraState.ERROR_MAX_CAMERAS_IN_USE ->
                        outcome.complete(OpenOutcome(TorchProblem.IN_USE))
                    errorCode == CameraState.ERROR_CAMERA_DISABLED ||
                        errorCode == CameraState.ERROR_DO_NOT_DISTURB_MODE_ENABLED ->
                        outcome.complete(OpenOutcome(TorchProblem.PERMISSION_DENIED))
                    errorCode == CameraState.ERROR_CAMERA_FATAL_ERROR ->
                        outcome.complete(OpenOutcome(TorchProblem.ERROR))
                }
            } else if (!closed && state.type == CameraState.Type.CLOSED) {
                report("kamera zamknięta, kod=${errorCode ?: "brak"}")
            }
        }
        stateObserver = observer
        info.cameraState.observeForever(observer)
    }

    // --- Sterowanie latarką ---

    override fun set(on: Boolean) {
        if (closed) return
        val control = control ?: return
        try {
            val future = control.enableTorch(on)
            // get() is only called to surface a failure; failures while switching off, or after
            // close(), are dropped, so only a failed switch-on reaches onRuntimeError.
            future.addListener({
                try {
                    future.get()
                } catch (error: Exception) {
                    if (on && !closed) report("enableTorch: ${error.cause?.message ?: error.message ?: error.javaClass.simpleName}")
                }
            }, directExecutor)
        } catch (error: Exception) {
            // Covers enableTorch throwing synchronously instead of failing its future.
            if (on) report("enableTorch wyjątek: ${error.message ?: error.javaClass.simpleName}")
        }
    }

    /** Błąd w locie — zapisuje go w TorchDiagnostics i wywołuje callback. */
    private fun report(message: String) {
        // Each report overwrites the previous diagnostic.
        TorchDiagnostics.last = "CameraX: $message"
        onRuntimeError()
    }

    // --- Zamknięcie ---

    override fun close() {
        // Makes repeated close() calls harmless.
        if (closed) return
        closed = true
        ready = false
        try {
            // Najpierw zgaś latarkę, potem odwiąż kamerę.
            control?.enableTorch(false)
        } catch (_: Exception) {
        }
        control = null
        // LiveData observer removal and CameraX unbinding must run on the main thread, so calls
        // from other threads are posted there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            releaseOnMain()
        } else {
            mainHandler.post { releaseOnMain() }
        }
    }

    private fun releaseOnMain() {
        try {
            // Needed because an observeForever observer is never removed automatically.
            stateObserver?.let { camera?.cameraInfo?.cameraState?.removeObserver(it) }
            stateObserver = null
            useCase?.let { provider?.unbind(it) }
            useCase = null
            camera = null
            // Zakończ cykl życia właściciela (zatrzymaj i zniszcz).
            val registry = lifecycleOwner.registry
            // Skips the events once the lifecycle is destroyed, since a destroyed registry cannot
            // move further.
            if (registry.currentState != Lifecycle.State.DESTROYED) {
                registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
                registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            }
        } catch (_: Exception) {
        }
    }

    private companion object {
        /**
         * Upper bound, in milliseconds, on waiting for the camera to open or fail.
         */
        const val OPEN_TIMEOUT_MS = 4000L
    }
}

/** Suspend `await` dla `ListenableFuture` (CameraX), na głównym executorze. */
private suspend fun <T> ListenableFuture<T>.await(context: Context): T =
    suspendCancellableCoroutine { continuation ->
        addListener({
            // The listener runs only once the future is done, so get() does not block here.
            try {
                continuation.resume(get())
            } catch (error: ExecutionException) {
                // Unwraps the failure so callers see the original exception.
                continuation.resumeWithException(error.cause ?: error)
            } catch (error: CancellationException) {
                continuation.cancel(error)
            }
        }, ContextCompat.getMainExecutor(context))
        // Cancelling the coroutine cancels the future without interrupting it.
        continuation.invokeOnCancellation { cancel(false) }
    }
