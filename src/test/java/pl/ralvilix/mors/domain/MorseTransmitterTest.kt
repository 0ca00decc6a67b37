/*
 * Drives MorseTransmitter on a TestCoroutineScheduler whose virtual milliseconds back the
 * TimeSource, and records each change of the sink as a timed edge. at moves the clock to an
 * absolute time and runs due work before and after the action, so pause, resume and stop land at
 * exact moments.
 */
package pl.ralvilix.mors.domain

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

/** Runs the transmitter on a virtual clock: 12 WPM is 100 ms per unit. */
class MorseTransmitterTest {
    private val scheduler = TestCoroutineScheduler()
    private val scope = CoroutineScope(StandardTestDispatcher(scheduler))
    private val clock = object : TimeSource {
        override fun nowNanos() = scheduler.currentTime * 1_000_000L
        // Nanoseconds are cut to whole milliseconds for the test dispatcher.
        override suspend fun delayNanos(nanos: Long) = delay(nanos / 1_000_000L)
    }
    private val tx = MorseTransmitter(scope, clock)

    /** Edges of the light as "on@ms" / "off@ms", repeated writes left out, then "closed". */
    private val edges = mutableListOf<String>()
    private val sink = object : SignalSink {
        var lit = false
        override fun set(on: Boolean) {
            if (on != lit) edges += (if (on) "on@" else "off@") + scheduler.currentTime
            lit = on
        }
        override fun close() { edges += "closed" }
    }

    private fun at(ms: Long, action: () -> Unit = {}) {
        // The argument is an absolute time; only the difference is advanced.
        scheduler.advanceTimeBy(ms - scheduler.currentTime)
        scheduler.runCurrent()
        action()
        scheduler.runCurrent()
    }

    @After
    fun tearDown() = scope.cancel()

    @Test
    fun pauseInsideALetterReplaysTheLetterFromItsStart() {
        tx.start(TransmissionPlan.from("S"), sink, TransmitConfig(12, repeat = false, repeatPauseMs = 0))
        at(0)
        at(150) { tx.pause() } // in the gap after the first dot
        assertEquals(TransmitStatus.PAUSED, tx.state.value.status)
        at(1_000) { tx.resume() }
        at(2_000)
        // S is dot, gap, dot, gap, dot at 100 ms each; pausing at 150 discards the finished first
        // dot, so the letter restarts at 1000 and ends at 1500.
        assertEquals(
            "on@0 off@100 on@1000 off@1100 on@1200 off@1300 on@1400 off@1500 closed",
            edges.joinToString(" "),
        )
        assertEquals(TransmitStatus.COMPLETED, tx.state.value.status)
        assertEquals(1f, tx.state.value.progress)
    }

    @Test
    fun repeatWaitsThePauseAndAPauseThereResumesWithTheNextPass() {
        tx.start(TransmissionPlan.from("E"), sink, TransmitConfig(12, repeat = true, repeatPauseMs = 500))
        at(0)
        at(650)
        assertEquals(2, tx.state.value.pass)
        at(900) { tx.pause() } // in the pause after pass 2
        at(2_000) { tx.resume() }
        assertEquals(3, tx.state.value.pass)
        at(2_050) { tx.stop() }
        assertEquals(TransmitStatus.IDLE, tx.state.value.status)
        // E lights from 0 to 100, waits 500 and lights from 600 to 700; the pause at 900 falls in
        // the next 500 ms wait, so resume starts pass 3 at once and stop cuts it at 2050.
        assertEquals("on@0 off@100 on@600 off@700 on@2000 off@2050 closed", edges.joinToString(" "))
    }
}
