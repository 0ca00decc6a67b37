/*
 * Compose building blocks for a Morse transmission screen: a heading, dot-and-dash glyphs, a
 * wrapping strip of symbol chips, a signal lamp, a status panel, transmit buttons, a duration
 * formatter and a centered hint. Encode results or plan symbols become `StripItem` lists through
 * `toStrip`. `SymbolStrip` turns those lists into `SymbolChip` chips, and each chip draws a
 * `MorseGlyph`. `TransmissionPanel` renders one `TransmissionState` snapshot, and
 * `TransmitControls` chooses its buttons from `TransmitStatus` and reports clicks through
 * callbacks. The glyphs and the lamp are cleared from accessibility, so the text nodes carry the
 * descriptions, and live regions announce status and error changes.
 */
package pl.ralvilix.mors.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.ralvilix.mors.R
import pl.ralvilix.mors.device.TorchDiagnostics
import pl.ralvilix.mors.domain.MorseCode
import pl.ralvilix.mors.domain.PlanSymbol
import pl.ralvilix.mors.domain.TransmissionState
import pl.ralvilix.mors.domain.TransmitError
import pl.ralvilix.mors.domain.TransmitStatus
import pl.ralvilix.mors.ui.theme.SignalAmber

@Composable
fun ScreenTitle(text: String, modifier: Modifier = Modifier) {
    // The heading semantics let screen-reader users jump between screen titles.
    Text(
        text,
        modifier = modifier.semantics { heading() },
        style = MaterialTheme.typography.headlineMedium,
        fontWeight = FontWeight.Bold,
    )
}

/** Visual Morse glyph: a circle for each dot, a long bar for each dash. */
@Composable
fun MorseGlyph(code: String, color: Color, modifier: Modifier = Modifier, dotSize: Dp = 8.dp) {
    // The row height is fixed to `dotSize` and its semantics are cleared, so each caller must
    // describe the symbol itself. The gap between marks is half a dot, 4dp at the default 8dp.
    Row(
        modifier = modifier
            .height(dotSize)
            .clearAndSetSemantics {},
        horizontalArrangement = Arrangement.spacedBy(dotSize / 2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only '.' draws a circle; every other character, not just '-', draws a bar three dots
        // wide. For example, ".-" at 8dp gives an 8dp circle, a 4dp gap and a 24x8dp bar.
        code.forEach { c ->
            if (c == '.') {
                Box(Modifier.size(dotSize).background(color, CircleShape))
            } else {
                Box(
                    Modifier
                        .size(width = dotSize * 3, height = dotSize)
                        .background(color, RoundedCornerShape(dotSize / 2)),
                )
            }
        }
    }
}

/** Flatten an [MorseCode.EncodeResult] into displayable strip items. */
fun MorseCode.EncodeResult.toStrip(): List<StripItem> = buildList {
    // `startsWord` is true for the first symbol of every word, including the very first one;
    // `SymbolStrip` ignores it at index 0.
    words.forEach { word ->
        word.forEachIndexed { i, sym -> add(StripItem(sym.label, sym.code, i == 0)) }
    }
}

/** Strip items for a transmission plan (one item per planned symbol). */
fun List<PlanSymbol>.toStrip(): List<StripItem> =
    map { StripItem(it.label, it.code, it.startsWord) }

/**
 * Wrapping strip of Morse symbols. Unsupported characters render as a labelled
 * question mark.
 */
@Composable
fun SymbolStrip(
    items: List<StripItem>,
    activeIndex: Int,
    modifier: Modifier = Modifier,
) {
    // `FlowRow` wraps the chips onto new lines when the width runs out, and the 8dp spacing
    // applies both between chips and between lines.
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The word-break `Spacer` is a child of the row itself, so it gets 8dp on each side: words
        // are 32dp apart, while symbols within a word are 8dp apart. If `activeIndex` is -1 or
        // outside the list, no chip is highlighted.
        items.forEachIndexed { i, item ->
            if (item.startsWord && i > 0) Spacer(Modifier.width(16.dp))
            SymbolChip(item, active = i == activeIndex)
        }
    }
}

@Composable
private fun SymbolChip(item: StripItem, active: Boolean) {
    val scheme = MaterialTheme.colorScheme
    // A null code marks an unsupported character, and that check comes before `active` in both
    // colour choices, so an unsupported chip keeps its error colours even while active.
    val unsupported = item.code == null
    val container = when {
        unsupported -> scheme.errorContainer
        active -> scheme.primaryContainer
        else -> scheme.surfaceContainerHigh
    }
    val content = when {
        unsupported -> scheme.onErrorContainer
        active -> scheme.onPrimaryContainer
        else -> scheme.onSurface
    }
    val shape = RoundedCornerShape(12.dp)
    // A supported symbol is described by its label and the spoken form of its code; an unsupported
    // one uses the separate resource that takes only the label.
    val description = item.code?.let {
        stringResource(R.string.cd_symbol, item.label, MorseCode.spokenCode(it))
    } ?: stringResource(R.string.cd_symbol_unsupported, item.label)
    // Modifier order matters here: `clip` comes before `background` so the fill is rounded, the
    // border is added only for the active chip, and padding comes last so the content sits inside
    // the border. The 44dp minimum width keeps narrow labels from shrinking the chip.
    Column(
        modifier = Modifier
            .widthIn(min = 44.dp)
            .clip(shape)
            .background(container)
            .then(if (active) Modifier.border(2.dp, scheme.primary, shape) else Modifier)
            .padding(horizontal = 10.dp, vertical = 8.dp)
            // Merged into a single node, described once by the chip itself.
            .semantics(mergeDescendants = true) { contentDescription = description },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The box is at least 8dp tall, the default glyph height, so the "?" and glyph variants
        // keep a comparable top area.
        Box(
            modifier = Modifier.heightIn(min = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            if (item.code != null) {
                MorseGlyph(item.code, content)
            } else {
                Text("?", color = content, fontWeight = FontWeight.Bold)
            }
        }
        Text(
            item.label,
            color = content,
            fontFamily = FontFamily.Monospace,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/** A lit amber lamp while the signal is on. */
@Composable
fun SignalLamp(on: Boolean, modifier: Modifier = Modifier) {
    // The lamp is amber when the signal is on and `surfaceVariant` when it is off, with an outline
    // in both states. Its semantics are cleared because the status text beside it is what gets
    // announced.
    val scheme = MaterialTheme.colorScheme
    Box(
        modifier = modifier
            .size(28.dp)
            .clip(CircleShape)
            .background(if (on) SignalAmber else scheme.surfaceVariant)
            .border(2.dp, scheme.outline, CircleShape)
            .clearAndSetSemantics {},
    )
}

@Composable
fun TransmissionPanel(state: TransmissionState, modifier: Modifier = Modifier) {
    // This `when` has no `else`, so adding a `TransmitStatus` value forces a string to be chosen
    // here.
    val statusRes = when (state.status) {
        TransmitStatus.RUNNING -> R.string.status_running
        TransmitStatus.PAUSED -> R.string.status_paused
        TransmitStatus.COMPLETED -> R.string.status_completed
        TransmitStatus.FAILED -> R.string.status_failed
        TransmitStatus.IDLE -> R.string.status_idle
    }
    // `currentSymbol` can be null, for instance before the first symbol; the panel then shows a
    // "–" placeholder and no glyph.
    val sym = state.currentSymbol
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                SignalLamp(on = state.signalOn)
                // The polite live region reads out status changes without interrupting other
                // speech.
                Text(
                    stringResource(statusRes),
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                )
            }
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // The Morse glyph beside it is hidden from accessibility, so the
                // symbol is announced only once.
                val label = sym?.label ?: "–"
                val currentDescription = stringResource(R.string.cd_current_symbol, label)
                Text(
                    label,
                    modifier = Modifier.semantics { contentDescription = currentDescription },
                    fontSize = 64.sp,
                    lineHeight = 68.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                )
                sym?.let { MorseGlyph(it.code, MaterialTheme.colorScheme.primary, dotSize = 12.dp, modifier = Modifier.padding(bottom = 16.dp)) }
            }
            // The lambda overload of the progress indicator reads the value when it draws. Keying
            // `remember` on `state` rebuilds the lambda only for a new snapshot, and the clamp
            // keeps out-of-range progress between 0 and 1.
            val progress = remember(state) { { state.progress.coerceIn(0f, 1f) } }
            LinearProgressIndicator(
                progress = progress,
                modifier = Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp)),
            )
            // One-based position in the plan; the pass number is shown only
            // past the first pass.
            val done = (state.symbolIndex + 1).coerceAtLeast(0)
            // For example, `symbolIndex` -1 gives `done` 0. `symbolIndex` 4 in a 10-symbol plan on
            // pass 2 formats `panel_progress_pass` with 5, 10 and 2. On pass 1, `panel_progress`
            // gets only 5 and 10.
            val progressStringRes = if (state.pass > 1) R.string.panel_progress_pass else R.string.panel_progress
            Text(
                if (state.pass > 1) {
                    stringResource(progressStringRes, done, state.plan.symbols.size, state.pass)
                } else {
                    stringResource(progressStringRes, done, state.plan.symbols.size)
                },
                style = MaterialTheme.typography.bodyMedium,
            )
            // `TORCH_FAILED` gets its own message, and any other error falls back to the
            // internal-error text. When `TorchDiagnostics.last` is non-null, it is appended on a
            // new line in brackets. The assertive live region interrupts speech so the failure is
            // heard at once.
            state.error?.let { err ->
                // The last torch diagnostic, if any, is appended to the message.
                val message = stringResource(
                    if (err == TransmitError.TORCH_FAILED) R.string.error_torch_failed else R.string.error_internal,
                ) + TorchDiagnostics.last?.let { "\n[$it]" }.orEmpty()
                Text(
                    message,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Assertive },
                )
            }
        }
    }
}

@Composable
fun TransmitControls(
    status: TransmitStatus,
    preparing: Boolean,
    canStart: Boolean,
    onStart: () -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onStop: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val minButtonHeight = 64.dp
    // Any status other than RUNNING or PAUSED counts as idle, including COMPLETED and FAILED, so
    // the Transmit button comes back after a run ends.
    val idle = status != TransmitStatus.RUNNING && status != TransmitStatus.PAUSED
    if (idle) {
        // The button is disabled while `preparing` is true, even if `canStart` is true, so a
        // second start cannot be triggered while setup is under way.
        Button(
            onClick = onStart,
            enabled = canStart && !preparing,
            modifier = modifier
                .fillMaxWidth()
                .heightIn(min = minButtonHeight),
        ) {
            if (preparing) {
                // Shown while the transmission is being prepared.
                CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 3.dp)
                Spacer(Modifier.width(12.dp))
                Text(stringResource(R.string.status_preparing), style = MaterialTheme.typography.titleMedium)
            } else {
                Icon(Icons.Filled.PlayArrow, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.action_transmit), style = MaterialTheme.typography.titleMedium)
            }
        }
    } else {
        Row(modifier = modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // A running transmission offers Pause, and a paused one offers Resume. Stop is always
            // present, and the two buttons share the width equally through `weight`.
            if (status == TransmitStatus.RUNNING) {
                FilledTonalButton(
                    onClick = onPause,
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = minButtonHeight),
                ) { PauseContent() }
            } else {
                FilledTonalButton(
                    onClick = onResume,
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = minButtonHeight),
                ) { ResumeContent() }
            }
            // The error container and content colours mark Stop as the button that ends the
            // transmission rather than suspending it.
            Button(
                onClick = onStop,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.error,
                    contentColor = MaterialTheme.colorScheme.onError,
                ),
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = minButtonHeight),
            ) { StopContent() }
        }
    }
}

/**
 * Pause, Resume and Stop differ only in icon and label; all three delegate to `ControlContent`.
 */
@Composable
private fun PauseContent() = ControlContent(Icons.Filled.Pause, R.string.action_pause)

@Composable
private fun ResumeContent() = ControlContent(Icons.Filled.PlayArrow, R.string.action_resume)

@Composable
private fun StopContent() = ControlContent(Icons.Filled.Stop, R.string.action_stop)

/** Icon and label of a control button; the label describes the button, so the icon has none. */
@Composable
private fun ControlContent(icon: ImageVector, label: Int) {
    Icon(icon, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text(stringResource(label), style = MaterialTheme.typography.titleMedium)
}

/** Human-readable duration ("8 s", "3 min 20 s"). */
fun formatDuration(ms: Long): String {
    // Adding 500 before the integer division rounds half up to whole seconds, and the floor of 1
    // means zero or negative input shows "1 s". For example, 8499 ms gives "8 s", 8500 ms gives "9
    // s", 61000 ms gives "1 min 01 s", and 200000 ms gives "3 min 20 s".
    val totalSeconds = ((ms + 500L) / 1000L).coerceAtLeast(1L)
    return if (totalSeconds < 60L) {
        "$totalSeconds s"
    } else {
        val min = totalSeconds / 60L
        val sec = "%02d".format(totalSeconds % 60L)
        "$min min $sec s"
    }
}

@Composable
fun CenteredHint(text: String, modifier: Modifier = Modifier) {
    // The text is filled to full width and centered, so short hints sit in the middle of the
    // screen, and the muted `onSurfaceVariant` colour sets them apart from primary content.
    Text(
        text,
        modifier = modifier
            .fillMaxWidth()
            .padding(24.dp),
        textAlign = TextAlign.Center,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyLarge,
    )
}
