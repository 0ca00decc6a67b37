/*
 * Wraps MorseViewModel.dismissFlow in a reusable () -> Unit callback object.
 */
package pl.ralvilix.mors.ui

internal class DismissFlowAction(private val viewModel: MorseViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissFlow()
    }
}
