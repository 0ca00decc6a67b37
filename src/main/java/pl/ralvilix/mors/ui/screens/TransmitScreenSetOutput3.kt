package pl.ralvilix.mors.ui.screens

import pl.ralvilix.mors.data.SignalOutput
import pl.ralvilix.mors.ui.MorseViewModel

/**
 * Same forwarding as TransmitScreenSetOutput1: both arguments go straight to setOutput.
 */
internal class TransmitScreenSetOutput3(private val viewModel: MorseViewModel): (SignalOutput, Boolean) -> Unit
{
  override operator fun invoke(output: SignalOutput, enabled: Boolean)
  {
    viewModel.setOutput(output, enabled)
  }
}
