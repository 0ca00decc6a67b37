/*
 * Snapshot of playback: status, plan, current symbol, key state, progress and pass count.
 */
package pl.ralvilix.mors.domain

/**
 * Transmission engine state. `symbolIndex == -1` means there is no current symbol.
 */
data class TransmissionState(
    val status: TransmitStatus = TransmitStatus.IDLE,
    val plan: TransmissionPlan = TransmissionPlan.EMPTY,
    val symbolIndex: Int = -1,
    val signalOn: Boolean = false,
    val progress: Float = 0f,
    val pass: Int = 0,
    val error: TransmitError? = null,
) {
    /**
     * Paused still counts as active; completed and failed do not.
     */
    val isActive: Boolean get() = status == TransmitStatus.RUNNING || status == TransmitStatus.PAUSED

    /**
     * Null when symbolIndex is -1 or past the plan's symbols.
     */
    val currentSymbol: PlanSymbol? get() = plan.symbols.getOrNull(symbolIndex)
}
