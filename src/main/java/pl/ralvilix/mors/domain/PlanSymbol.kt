package pl.ralvilix.mors.domain

/** Source symbol metadata of a transmission plan. */
data class PlanSymbol(
    val label: String,
    val code: String,
    val startsWord: Boolean,
)
