package pl.ralvilix.mors.domain

/** Fan-out so one transmission can drive several sinks at once; a failing sink does not stop the others. */
class CompositeSink(private val sinks: List<SignalSink>) : SignalSink {
    override fun set(on: Boolean) {
        sinks.forEach { runCatching { it.set(on) } }
    }

    override fun close() {
        sinks.forEach {
            // Each sink is forced off before it is closed, even if an earlier call on it failed.
            runCatching { it.set(false) }
            runCatching { it.close() }
        }
    }
}
