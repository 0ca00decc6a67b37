/*
 * Wraps MorseViewModel.onRationaleAllow in a reusable () -> Unit callback object.
 */
package pl.ralvilix.mors.ui

internal class RationaleAllowAction(private val viewModel: MorseViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.onRationaleAllow()
    }
}
