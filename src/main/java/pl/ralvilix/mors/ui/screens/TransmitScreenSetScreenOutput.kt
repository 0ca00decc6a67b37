package pl.ralvilix.mors.ui.screens

import pl.ralvilix.mors.data.SignalOutput
import pl.ralvilix.mors.ui.MorseViewModel

/**
 * The screen chip's callback, with the same forwarding as TransmitScreenSetTorchOutput: both
 * arguments go straight to setOutput.
 */
internal class TransmitScreenSetScreenOutput(private val viewModel: MorseViewModel): (SignalOutput, Boolean) -> Unit
{
  override operator fun invoke(output: SignalOutput, enabled: Boolean)
  {
    viewModel.setOutput(output, enabled)
  }
}
