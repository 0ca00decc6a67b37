package pl.ralvilix.mors.domain

/** Injectable clock for transmission waits. */
interface TimeSource {
    fun nowNanos(): Long
    /**
     * Suspending, so a wait can be cancelled instead of blocking a thread.
     */
    suspend fun delayNanos(nanos: Long)
}
