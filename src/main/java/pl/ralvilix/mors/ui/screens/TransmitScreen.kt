/*
 * Builds the transmit screen from MorseViewModel state. It collects the settings, transmission and
 * preparing flows, reads the editor text and its encoding, and lays out the editor, preview,
 * unsupported-character card, output chips, speed slider and controls in one scrolling column.
 * Every edit, chip tap, slider move and control press goes back to the view model, and the screen
 * recomposes from the updated flows. The slider keeps a local wpm: previewWpm follows each move
 * and commitWpm stores the value when the drag ends.
 */
package pl.ralvilix.mors.ui.screens

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.math.roundToInt
import pl.ralvilix.mors.R
import pl.ralvilix.mors.data.SignalOutput
import pl.ralvilix.mors.domain.MorseCode
import pl.ralvilix.mors.domain.MorseTiming
import pl.ralvilix.mors.domain.TransmitStatus
import pl.ralvilix.mors.ui.MorseViewModel
import pl.ralvilix.mors.ui.components.CenteredHint
import pl.ralvilix.mors.ui.components.ScreenTitle
import pl.ralvilix.mors.ui.components.SymbolStrip
import pl.ralvilix.mors.ui.components.TransmissionPanel
import pl.ralvilix.mors.ui.components.TransmitControls
import pl.ralvilix.mors.ui.components.formatDuration
import pl.ralvilix.mors.ui.components.toStrip

/** Nadawanie: message editor, live Morse preview, outputs, speed and the transmit controls. */
@Composable
fun TransmitScreen(vm: MorseViewModel, modifier: Modifier = Modifier) {
    // collectAsStateWithLifecycle reads these flows only while the lifecycle is at least started,
    // and each new value recomposes the screen.
    val settings by vm.settings.collectAsStateWithLifecycle()
    val tx by vm.transmission.collectAsStateWithLifecycle()
    val preparing by vm.preparing.collectAsStateWithLifecycle()
    val encoded = vm.encoded

    // The slider keeps its own value while dragging; it is reseeded whenever the stored speed
    // changes (first load, a commit, a change in Settings).
    var wpm by remember(settings.wpm) { mutableIntStateOf(settings.wpm) }
    // The strip follows the live plan only while this screen's text is the one being sent.
    val busy = tx.status != TransmitStatus.IDLE
    // For example, if the editor holds SOS while a library message is being sent, busy is true but
    // isActiveText is false. The strip then shows the editor's own encoding with nothing
    // highlighted.
    val isActiveText = busy && vm.activeText == vm.input
    // Repeated unsupported labels are listed once, as in the custom message dialog.
    val unsupportedLabel = encoded.unsupported.map { it.label }.distinct().joinToString(" ")

    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        ScreenTitle(stringResource(R.string.nav_transmit))

        // Each edit goes to updateInput. The counter shows the current length against
        // MorseCode.MAX_INPUT_LENGTH, but the field itself sets no limit.
        OutlinedTextField(
            value = vm.input,
            onValueChange = vm::updateInput,
            label = { Text(stringResource(R.string.field_message)) },
            placeholder = { Text(stringResource(R.string.field_message_hint)) },
            supportingText = {
                Text(stringResource(R.string.field_counter, vm.input.length, MorseCode.MAX_INPUT_LENGTH))
            },
            trailingIcon = if (vm.input.isNotEmpty()) {
                {
                    IconButton(onClick = { vm.updateInput("") }) {
                        Icon(Icons.Filled.Clear, contentDescription = stringResource(R.string.action_clear))
                    }
                }
            } else {
                // A null trailingIcon leaves the slot empty, so the clear button exists only while
                // there is text.
                null
            },
            minLines = 2,
            maxLines = 6,
            modifier = Modifier.fillMaxWidth(),
        )

        SectionTitle(R.string.preview_title)
        // Whitespace-only text yields no symbols and shows the hint instead of an empty strip.
        if (encoded.symbols.isEmpty()) {
            CenteredHint(stringResource(R.string.preview_empty))
        } else {
            // When the running text is this one, the strip draws tx.plan's symbols and marks
            // tx.symbolIndex. Otherwise it draws the local encoding with -1 as the active index.
            SymbolStrip(
                items = if (isActiveText) tx.plan.symbols.toStrip() else encoded.toStrip(),
                activeIndex = if (isActiveText) tx.symbolIndex else -1,
            )
            // Only playable symbols are counted; the time follows the slider as it moves.
            Text(
                stringResource(R.string.preview_stats, vm.plan.symbols.size, formatDuration(vm.plan.durationMs(wpm))),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        // Example: unsupported labels #, # and @ give "# @". The card shows only while this string
        // is non-empty, and the button leaves the clean-up to removeUnsupportedFromInput.
        if (unsupportedLabel.isNotEmpty()) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
            ) {
                Column(
                    modifier = Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(stringResource(R.string.unsupported_title), style = MaterialTheme.typography.titleSmall)
                    Text(stringResource(R.string.unsupported_body, unsupportedLabel), style = MaterialTheme.typography.bodyMedium)
                    OutlinedButton(onClick = vm::removeUnsupportedFromInput) {
                        Text(stringResource(R.string.unsupported_remove))
                    }
                }
            }
        }

        // Each chip shows the stored flag for its output. The callback objects are built again on
        // every recomposition and all three forward to setOutput in the same way.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutputChip(R.string.output_torch, SignalOutput.TORCH, settings.outputTorch, TransmitScreenSetTorchOutput(vm))
            OutputChip(R.string.output_sound, SignalOutput.SOUND, settings.outputSound, TransmitScreenSetSoundOutput(vm))
            OutputChip(R.string.output_screen, SignalOutput.SCREEN, settings.outputScreen, TransmitScreenSetScreenOutput(vm))
        }

        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the title take the free width, which pushes the wpm value to the
                // row's end.
                SectionTitle(R.string.speed_title, Modifier.weight(1f))
                // Shows the local wpm, so the number changes during a drag before anything is
                // stored.
                Text(stringResource(R.string.speed_state, wpm), style = MaterialTheme.typography.titleMedium)
            }
            // One step per whole WPM: the range holds MAX - MIN + 1 values, so MAX - MIN - 1 steps
            // lie between its ends.
            Slider(
                value = wpm.toFloat(),
                onValueChange = {
                    wpm = it.roundToInt()
                    vm.previewWpm(wpm)
                },
                onValueChangeFinished = { vm.commitWpm(wpm) },
                valueRange = MorseTiming.MIN_WPM.toFloat()..MorseTiming.MAX_WPM.toFloat(),
                steps = MorseTiming.MAX_WPM - MorseTiming.MIN_WPM - 1,
            )
            Text(
                stringResource(R.string.speed_hint),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        // busy covers every status except IDLE, so the panel stays visible for a completed run as
        // well.
        if (busy) TransmissionPanel(tx)
        // canStart is encoded.hasPlayable, not whether the input is empty. onStart passes the
        // editor text as it stands at the moment of the tap.
        TransmitControls(
            status = tx.status,
            preparing = preparing,
            canStart = encoded.hasPlayable,
            onStart = { vm.requestTransmit(vm.input) },
            onPause = TransmitScreenPause(vm),
            onResume = TransmitScreenResume(vm),
            onStop = TransmitScreenStop(vm),
        )
    }
}

/**
 * Shared heading style for the preview and speed sections; the modifier lets the speed row give
 * the title its weight.
 */
@Composable
private fun SectionTitle(@StringRes text: Int, modifier: Modifier = Modifier) {
    Text(stringResource(text), modifier = modifier, style = MaterialTheme.typography.titleMedium)
}

/** A chip that switches one output on or off. */
@Composable
private fun OutputChip(
    @StringRes label: Int,
    output: SignalOutput,
    selected: Boolean,
    onToggle: (SignalOutput, Boolean) -> Unit,
) {
    // onClick passes the negation of the shown state and the chip keeps no state of its own. It
    // looks toggled only once the new value comes back through settings.
    FilterChip(
        selected = selected,
        onClick = { onToggle(output, !selected) },
        label = { Text(stringResource(label)) },
    )
}
