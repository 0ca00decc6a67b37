/*
 * Draws the learning tab, where a saved tab index switches between a reference table of Morse
 * codes and a two-way translator. The table is a flat list built once from MorseCode's groups and
 * prosigns, mixing header rows with character rows, and CodeTable renders it lazily. The
 * translator stacks a text-to-Morse section over a Morse-to-text section. Each section keeps its
 * own saved input, reruns MorseCode.encode or decode only when that input changes, and hands the
 * result to TranslatorResult, which shows a hint for missing input or the result with copy and
 * clear buttons. Every way of entering text trims it to MorseCode.MAX_INPUT_LENGTH.
 */
package pl.ralvilix.mors.ui.screens

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pl.ralvilix.mors.R
import pl.ralvilix.mors.domain.MorseCode
import pl.ralvilix.mors.ui.components.CenteredHint
import pl.ralvilix.mors.ui.components.MorseGlyph
import pl.ralvilix.mors.ui.components.ScreenTitle
import pl.ralvilix.mors.ui.components.SymbolStrip
import pl.ralvilix.mors.ui.components.toStrip

/** Tab titles in display order; the saved tab index points into this list. */
private val learnTabs = listOf(R.string.learn_tab_table, R.string.learn_tab_translator)

/**
 * The when is exhaustive, so adding a MorseCode.Group value fails to compile until it gets a title
 * here.
 */
@StringRes
private fun MorseCode.Group.titleRes(): Int = when (this) {
    MorseCode.Group.LETTERS -> R.string.table_letters
    MorseCode.Group.POLISH -> R.string.table_polish
    MorseCode.Group.DIGITS -> R.string.table_digits
    MorseCode.Group.PUNCTUATION -> R.string.table_punctuation
}

/**
 * Wiersze tabeli: znaki w kolejności grup [MorseCode.Group], na końcu prokonsygi. A prosign is shown
 * as "<NAME>" but described by its bare name.
 */
private val tableRows: List<TableRow> = buildList {
    // Built once as a top-level value, not per composition. Headers follow Group.entries and
    // characters keep their order in MorseCode.entries; a group with no characters still gets its
    // header.
    MorseCode.Group.entries.forEach { group ->
        add(TableRow.Header(group.titleRes()))
        MorseCode.entries.filter { it.group == group }.forEach { add(TableRow.Character(it.char.toString(), it.code)) }
    }
    add(TableRow.Header(R.string.table_prosigns))
    // Prosigns come after every group under one header, and they are the only rows built with a
    // note and a separate name, so only they show a second line under the code.
    MorseCode.prosigns.forEach { add(TableRow.Character("<${it.name}>", it.code, it.meaning, it.name)) }
}

/**
 * Keys of the Morse keyboard: label, description and the text appended to the field. The null text
 * is backspace, which removes the last character.
 */
private val morseKeys = listOf(
    Triple(R.string.key_dot, R.string.cd_key_dot, "."),
    Triple(R.string.key_dash, R.string.cd_key_dash, "-"),
    Triple(R.string.key_letter_gap, R.string.cd_key_letter_gap, " "),
    Triple(R.string.key_word_gap, R.string.cd_key_word_gap, " / "),
    Triple(R.string.key_backspace, R.string.cd_key_backspace, null),
)

/** Learn tab: the code table and a translator both ways. */
@Composable
fun LearnScreen(modifier: Modifier = Modifier) {
    // An index into learnTabs, saved across recreation; 0 shows the table and any other value
    // shows the translator.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    Column(modifier) {
        ScreenTitle(stringResource(R.string.nav_learn), Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
        PrimaryTabRow(selectedTabIndex = tab) {
            learnTabs.forEachIndexed { i, title ->
                Tab(selected = tab == i, onClick = { tab = i }, text = { Text(stringResource(title)) })
            }
        }
        // weight(1f) gives the chosen content the height left under the title and tabs, which the
        // LazyColumn and the vertical scroll need as a bounded size.
        if (tab == 0) CodeTable(Modifier.weight(1f)) else Translator(Modifier.weight(1f))
    }
}

@Composable
private fun CodeTable(modifier: Modifier = Modifier) {
    LazyColumn(modifier = modifier, contentPadding = PaddingValues(bottom = 16.dp)) {
        // Rows have no keys, so they are identified by position; the list is a fixed value and
        // never changes at runtime.
        items(tableRows) { row ->
            when (row) {
                is TableRow.Header -> Text(
                    stringResource(row.title),
                    modifier = Modifier
                        .padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 4.dp)
                        .semantics { heading() },
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
                is TableRow.Character -> CharacterRow(row)
            }
        }
    }
}

@Composable
private fun CharacterRow(row: TableRow.Character) {
    // MorseGlyph hides itself from accessibility, so the merged row speaks the code instead.
    val description = stringResource(R.string.cd_symbol, row.text, MorseCode.spokenCode(row.code))
    // The background container colour makes the rows blend into the screen behind the list.
    ListItem(
        modifier = Modifier.semantics(mergeDescendants = true) { contentDescription = description },
        colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.background),
        leadingContent = {
            Text(
                row.label,
                modifier = Modifier.widthIn(min = 72.dp),
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
            )
        },
        headlineContent = { MorseGlyph(row.code, MaterialTheme.colorScheme.primary) },
        supportingContent = {
            Column {
                // The code is also printed as plain characters below the drawn glyph; the note
                // line appears only for rows that carry one.
                Text(row.code, fontFamily = FontFamily.Monospace)
                row.note?.let { Text(it) }
            }
        },
    )
}

@Composable
private fun Translator(modifier: Modifier = Modifier) {
    // TextToMorse and MorseToText emit straight into this Column, so spacedBy spaces every field,
    // strip and button row of both sections, and one scroll state covers both. Padding after
    // verticalScroll pads the scrolled content.
    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        TextToMorse()
        HorizontalDivider()
        MorseToText()
    }
}

@Composable
private fun TextToMorse() {
    var text by rememberSaveable { mutableStateOf("") }
    // Keyed on text, so encoding runs only when the input changes, not on every recomposition.
    val encoded = remember(text) { MorseCode.encode(text) }
    // Each unsupported character is listed once.
    val unsupported = encoded.unsupported.map { it.label }.distinct().joinToString(" ")
    SectionTitle(R.string.translator_text_to_morse)
    OutlinedTextField(
        value = text,
        onValueChange = { text = it.take(MorseCode.MAX_INPUT_LENGTH) },
        label = { Text(stringResource(R.string.detail_text)) },
        modifier = Modifier.fillMaxWidth(),
    )
    // When symbols is empty the result is null and TranslatorResult returns early, so the
    // unsupported warning is hidden too, even if unsupported characters were typed.
    TranslatorResult(
        label = R.string.translator_result_morse,
        // Blank text encodes to no symbols at all.
        result = encoded.morseText.takeIf { encoded.symbols.isNotEmpty() },
        warning = if (unsupported.isEmpty()) null else stringResource(R.string.translator_unsupported, unsupported),
        copyLabel = R.string.action_copy_morse,
        onClear = { text = "" },
    ) {
        // The preview slot draws the encoded symbols as a strip between the result and the
        // warning.
        SymbolStrip(encoded.toStrip(), -1)
    }
}

@Composable
private fun MorseToText() {
    var morse by rememberSaveable { mutableStateOf("") }
    // Keyed on morse, so decoding reruns only when the field changes.
    val decoded = remember(morse) { MorseCode.decode(morse) }
    SectionTitle(R.string.translator_morse_to_text)
    OutlinedTextField(
        value = morse,
        onValueChange = { morse = it.take(MorseCode.MAX_INPUT_LENGTH) },
        label = { Text(stringResource(R.string.translator_morse_field)) },
        supportingText = { Text(stringResource(R.string.translator_morse_help)) },
        modifier = Modifier.fillMaxWidth(),
    )
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        morseKeys.forEach { (label, description, insert) ->
            val keyDescription = stringResource(description)
            // Keys share the row width equally. Backspace drops one character and does nothing on
            // an empty field. The other keys append and then cut to the limit, so near the limit a
            // word gap may be kept only in part: with one free place left, " / " keeps only its
            // leading space.
            FilledTonalButton(
                onClick = {
                    morse = if (insert == null) morse.dropLast(1) else (morse + insert).take(MorseCode.MAX_INPUT_LENGTH)
                },
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 56.dp)
                    .semantics { contentDescription = keyDescription },
            ) {
                Text(stringResource(label), style = MaterialTheme.typography.titleLarge)
            }
        }
    }
    // Blank or whitespace-only input counts as no input and shows the hint; otherwise the decoded
    // text is shown, and a warning appears whenever unknownCount is above zero.
    TranslatorResult(
        label = R.string.translator_result_text,
        result = decoded.plainText.takeIf { morse.isNotBlank() },
        warning = if (decoded.unknownCount > 0) stringResource(R.string.translator_unknown, decoded.unknownCount) else null,
        copyLabel = R.string.action_copy_text,
        onClear = { morse = "" },
    )
}

@Composable
private fun SectionTitle(@StringRes title: Int) {
    // Marked as a heading so screen readers can jump between the two translator sections.
    Text(
        stringResource(title),
        modifier = Modifier.semantics { heading() },
        style = MaterialTheme.typography.titleMedium,
    )
}

/**
 * The translation with its warning, copy and clear buttons; a null [result] means there is no
 * input, which shows only a hint.
 */
@Composable
private fun TranslatorResult(
    @StringRes label: Int,
    result: String?,
    warning: String?,
    @StringRes copyLabel: Int,
    onClear: () -> Unit,
    preview: @Composable () -> Unit = {},
) {
    // The early return skips the result, preview, warning and buttons alike.
    if (result == null) {
        CenteredHint(stringResource(R.string.translator_no_input))
        return
    }
    val clipboard = LocalClipboardManager.current
    LabeledBlock(label) {
        Text(result, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodyLarge)
    }
    // MorseToText passes no preview, so for that section nothing is drawn here.
    preview()
    warning?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Copies exactly the shown result string, without the warning.
        OutlinedButton(onClick = { clipboard.setText(AnnotatedString(result)) }) { Text(stringResource(copyLabel)) }
        TextButton(onClick = onClear) { Text(stringResource(R.string.action_clear)) }
    }
}
