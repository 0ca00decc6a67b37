package pl.ralvilix.mors.device

/**
 * Diagnostics of the last runtime error of the torch; it stays here until overwritten.
 */
object TorchDiagnostics {
    /** e.g. "System: onTorchModeUnavailable(0)". */
    @Volatile
    var last: String? = null
}
