/*
 * Wraps MorseViewModel.onRationaleUseSystemMode in a reusable () -> Unit callback object.
 */
package pl.ralvilix.mors.ui

internal class RationaleUseSystemModeAction(private val viewModel: MorseViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.onRationaleUseSystemMode()
    }
}
