/*
 * Adapts MorseViewModel.resume to a no-argument function; each invocation calls resume once.
 */
package pl.ralvilix.mors.ui.screens

import pl.ralvilix.mors.ui.MorseViewModel

internal class TransmitScreenResume(private val viewModel: MorseViewModel): () -> Unit
{
  override operator fun invoke()
  {
    viewModel.resume()
  }
}
