package pl.ralvilix.mors.ui.screens

import pl.ralvilix.mors.data.SignalOutput
import pl.ralvilix.mors.ui.MorseViewModel

/**
 * Adapts setOutput to a (SignalOutput, Boolean) function, passing both arguments unchanged.
 */
internal class TransmitScreenSetOutput1(private val viewModel: MorseViewModel): (SignalOutput, Boolean) -> Unit
{
  override operator fun invoke(output: SignalOutput, enabled: Boolean)
  {
    viewModel.setOutput(output, enabled)
  }
}
