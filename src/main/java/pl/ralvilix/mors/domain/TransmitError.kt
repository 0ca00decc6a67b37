package pl.ralvilix.mors.domain

/** Playback error kinds. */
enum class TransmitError {
    /**
     * Carried in TransmissionState.error, where null means no error.
     */
    TORCH_FAILED,
    INTERNAL,
}
