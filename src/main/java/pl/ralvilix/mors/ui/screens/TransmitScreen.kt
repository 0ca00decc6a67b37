package pl.ralvilix.mors.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import pl.ralvilix.mors.ui.MorseViewModel

// TEMPORARY placeholder, replaced by the real screen.
@Composable
fun TransmitScreen(vm: MorseViewModel, modifier: Modifier = Modifier) {
}
