/*
 * Adapts MorseViewModel.pause to a no-argument function; each invocation calls pause once.
 */
package pl.ralvilix.mors.ui.screens

import pl.ralvilix.mors.ui.MorseViewModel

internal class TransmitScreenPause(private val viewModel: MorseViewModel): () -> Unit {
  override operator fun invoke()
  {
    viewModel.pause()
  }
}
