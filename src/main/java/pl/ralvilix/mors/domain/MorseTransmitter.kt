package pl.ralvilix.mors.domain

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The single place that turns a [TransmissionPlan] into on/off edges on a [SignalSink].
 *
 * Concurrent requests are serialized with a [Mutex]. Timing is absolute — each segment end is
 * scheduled from the previous end. One coroutine plays the whole schedule in time order.
 * Cancellation is cooperative ([ensureActive]); whoever cancels a run turns the light off afterwards.
 */
class MorseTransmitter(
    private val scope: CoroutineScope,
    private val time: TimeSource = SystemTimeSource,
) {
    private val mutex = Mutex()

    private val _state = MutableStateFlow(TransmissionState())
    val state: StateFlow<TransmissionState> = _state.asStateFlow()

    // Written by setWpm from any thread and read live by the run coroutine — hence @Volatile.
    @Volatile private var wpm: Int = MorseTiming.DEFAULT_WPM
    @Volatile private var activeSink: SignalSink? = null
    // Current position, updated by the run coroutine; read by pause() to compute the resume point.
    @Volatile private var currentSegment: Int = 0
    @Volatile private var currentPass: Int = 1

    // All of the fields below are only touched while holding [mutex].
    private var plan = TransmissionPlan.EMPTY
    private var config = TransmitConfig(wpm = MorseTiming.DEFAULT_WPM, repeat = false, repeatPauseMs = 0L)
    private var resumeSegment = 0
    private var resumePass = 1
    private var runJob: Job? = null
    private var generation = 0

    /**
     * Begin transmitting [plan] from its first segment on the first pass. If a transmission is
     * already active or the plan is empty, nothing starts and [sink] is closed unused.
     */
    fun start(plan: TransmissionPlan, sink: SignalSink, config: TransmitConfig) {
        // The request only takes effect once this coroutine gets the mutex, so start returns
        // before anything is transmitted.
        scope.launch {
            mutex.withLock {
                if (!_state.value.isActive && !plan.isEmpty) {
                    this@MorseTransmitter.plan = plan
                    this@MorseTransmitter.config = config
                    // The speed is clamped to 5..30, so 40 becomes 30 and 2 becomes 5.
                    this@MorseTransmitter.wpm = config.wpm.coerceIn(MorseTiming.MIN_WPM, MorseTiming.MAX_WPM)
                    activeSink = sink
                    _state.value = TransmissionState(
                        status = TransmitStatus.RUNNING,
                        plan = plan,
                        symbolIndex = 0,
                        pass = 1,
                    )
                    launchRun(0, 1)
                } else {
                    // The rejected sink is never stored, so it is closed here or nothing would
                    // close it.
                    runCatching { sink.close() }
                }
            }
        }
    }

    fun pause() {
        scope.launch {
            mutex.withLock {
                if (_state.value.status != TransmitStatus.RUNNING) return@launch
                // Join before reading currentSegment and currentPass so the run can no longer move
                // them.
                runJob?.cancelAndJoin()
                runJob = null
                runCatching { activeSink?.set(false) } // keep the light off while paused
                val idx = currentSegment
                // An index equal to the segment count is the marker the run loop sets during the
                // repeat pause.
                if (idx >= plan.segments.size) {
                    // Paused in the repeat pause (no carrier is up): resume from a fresh pass.
                    resumeSegment = 0
                    resumePass = currentPass + 1
                } else {
                    resumeSegment = plan.resumeIndex(idx)
                    resumePass = currentPass
                }
                _state.update { it.copy(status = TransmitStatus.PAUSED, signalOn = false) }
            }
        }
    }

    fun resume() {
        scope.launch {
            mutex.withLock {
                if (_state.value.status != TransmitStatus.PAUSED) return@launch
                _state.update { it.copy(status = TransmitStatus.RUNNING) }
                launchRun(resumeSegment, resumePass)
            }
        }
    }

    fun stop() {
        scope.launch {
            mutex.withLock {
                // A paused transmission is stopped as well. Only IDLE is left untouched.
                if (_state.value.status != TransmitStatus.IDLE) finish(TransmitStatus.IDLE, null)
            }
        }
    }

    /** Records a terminal error and releases the light, if a transmission is active. */
    fun fail(error: TransmitError) {
        scope.launch {
            mutex.withLock {
                if (_state.value.isActive) finish(TransmitStatus.FAILED, error)
            }
        }
    }

    /** Live speed update; applies from the next segment onward (no schedule rebuild, no jump). */
    fun setWpm(value: Int) {
        wpm = value.coerceIn(MorseTiming.MIN_WPM, MorseTiming.MAX_WPM)
    }

    /**
     * Best-effort emergency light-off. Deliberately does NOT stop the run:
     * the very next run-loop write reasserts the correct state, so the transmission continues.
     */
    fun emergencyOff() {
        // This call skips the mutex, so it can reach the sink while another request holds the
        // lock.
        runCatching { activeSink?.set(false) }
    }

    /** Final teardown: releases the sink and cancels the scope. */
    fun shutdown() {
        val sink = activeSink
        activeSink = null
        runCatching { sink?.set(false) }
        runCatching { sink?.close() }
        scope.cancel()
    }

    // ---- internals ----

    // Must be called with [mutex] held.
    private fun launchRun(fromSegment: Int, fromPass: Int) {
        val sink = activeSink ?: return // detached: nothing to drive
        val p = plan
        val c = config
        // Each run gets a fresh generation, so a late onRunEnded from a cancelled or replaced run
        // finds a mismatch and does nothing.
        val gen = ++generation
        runJob = scope.launch {
            try {
                runLoop(p, sink, c, fromSegment, fromPass)
                // Ending is handed to a separate coroutine because it needs the mutex, and pause
                // or finish may hold it while joining this job; waiting for the lock here would
                // deadlock.
                onRunEnded(gen)
            } catch (e: CancellationException) {
                throw e // cooperative cancellation is not an error
            } catch (e: Throwable) {
                // fail launches its own coroutine for the same reason: this job must not wait on
                // the mutex.
                fail(TransmitError.INTERNAL)
            }
        }
    }

    private fun onRunEnded(gen: Int) {
        scope.launch {
            mutex.withLock {
                if (gen != generation) return@withLock // a newer run superseded this one
                if (_state.value.status == TransmitStatus.RUNNING) finish(TransmitStatus.COMPLETED, null)
            }
        }
    }

    private suspend fun runLoop(
        p: TransmissionPlan,
        sink: SignalSink,
        c: TransmitConfig,
        fromSegment: Int,
        fromPass: Int,
    ) {
        // Absolute timing: every segment end is based on the previous end, so per-write jitter
        // cannot accumulate. wpm is read live, so speed changes apply from the next segment.
        var deadline = time.nowNanos()
        val total = p.totalUnits.toFloat()
        var segmentIndex = fromSegment
        var pass = fromPass
        while (true) {
            while (segmentIndex < p.segments.size) {
                coroutineContext.ensureActive()
                currentSegment = segmentIndex
                currentPass = pass
                val seg = p.segments[segmentIndex]
                sink.set(seg.on) // the edge: desired carrier state first, then the UI follows
                _state.update {
                    it.copy(
                        symbolIndex = seg.symbolIndex,
                        signalOn = seg.on,
                        progress = p.unitsBefore(segmentIndex) / total,
                        pass = pass,
                    )
                }
                // wpm is read on every segment, so a setWpm call changes the length of the next
                // segment only.
                deadline += (MorseTiming.unitNanos(wpm) * seg.units).toLong()
                deadline = waitUntil(deadline)
                segmentIndex++
            }

            // The carrier is always dropped at the end of each pass, even when the last segment
            // was off.
            sink.set(false)
            if (!c.repeat) break

            // Pause between repetitions. The off edge was just written, so [deadline] is the end of
            // the last symbol — extend it, not re-anchor.
            currentSegment = p.segments.size
            // During the repeat pause the pass reads as fully sent.
            _state.update { it.copy(signalOn = false, progress = 1f) }
            // Milliseconds become nanoseconds here, so 500 ms adds 500_000_000 to the deadline.
            deadline += c.repeatPauseMs * 1_000_000L
            deadline = waitUntil(deadline)
            segmentIndex = 0
            pass++
        }
    }

    /**
     * Sleep until [deadline] (if in the future). Returns the deadline to schedule from next,
     * re-anchored to the current time when the run lags more than [MAX_LAG_NANOS].
     */
    private suspend fun waitUntil(deadline: Long): Long {
        val now = time.nowNanos()
        // Up to MAX_LAG_NANOS late, the old deadline is kept so the next segment runs short and
        // catches up. For example, 100 ms late makes the next segment 100 ms shorter.
        return if (deadline > now) {
            time.delayNanos(deadline - now)
            deadline
        } else if (now - deadline > MAX_LAG_NANOS) {
            // An extreme stall is not "catching up": re-anchor instead of burst-firing.
            time.nowNanos()
        } else {
            deadline
        }
    }

    // Must be called with [mutex] held.
    private suspend fun finish(status: TransmitStatus, error: TransmitError?) {
        // The run is cancelled and joined before the sink is released, so it cannot write to a
        // closed sink.
        runJob?.cancelAndJoin()
        runJob = null
        val sink = activeSink
        activeSink = null
        runCatching { sink?.set(false) }
        runCatching { sink?.close() }
        _state.update { current ->
            when (status) {
                // A cleared/idle state has no progress to report: drop it entirely.
                TransmitStatus.IDLE -> TransmissionState()
                // A finished message reads as fully sent.
                TransmitStatus.COMPLETED -> current.copy(
                    status = status, signalOn = false, progress = 1f, error = null,
                )
                else -> current.copy(status = status, signalOn = false, error = error)
            }
        }
    }

    private companion object {
        /** A run lagging more than this is re-anchored instead of burst-firing. */
        const val MAX_LAG_NANOS: Long = 250_000_000L
    }
}
