package pl.ralvilix.mors.ui

/**
 * Wraps stop as a () -> Unit so it can be passed as a callback.
 */
internal class StopAction(private val viewModel: MorseViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.stop()
    }
}
