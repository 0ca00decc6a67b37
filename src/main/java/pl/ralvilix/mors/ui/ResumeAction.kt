/*
 * Wraps MorseViewModel.resume in a reusable () -> Unit callback object.
 */
package pl.ralvilix.mors.ui

internal class ResumeAction(private val viewModel: MorseViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.resume()
    }
}
