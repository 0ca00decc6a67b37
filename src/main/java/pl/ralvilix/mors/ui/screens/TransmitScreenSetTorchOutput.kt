package pl.ralvilix.mors.ui.screens

import pl.ralvilix.mors.data.SignalOutput
import pl.ralvilix.mors.ui.MorseViewModel

/**
 * The torch chip's callback: adapts setOutput to a (SignalOutput, Boolean) function, passing both
 * arguments unchanged.
 */
internal class TransmitScreenSetTorchOutput(private val viewModel: MorseViewModel): (SignalOutput, Boolean) -> Unit
{
  override operator fun invoke(output: SignalOutput, enabled: Boolean)
  {
    viewModel.setOutput(output, enabled)
  }
}
