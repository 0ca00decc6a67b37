/*
 * Wraps MorseViewModel.pause in a reusable () -> Unit callback object.
 */
package pl.ralvilix.mors.ui

internal class PauseAction(private val viewModel: MorseViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.pause()
    }
}
