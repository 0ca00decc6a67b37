package pl.ralvilix.mors.domain

/** A device that can present the key state. */
interface SignalSink {
    /** Turn the signal on or off. */
    fun set(on: Boolean)

    /** Release resources. */
    fun close()
}
