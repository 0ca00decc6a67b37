/*
 * Renders the library tab: the user's custom messages and the built-in set are merged, filtered by
 * a category chip and listed as rows that can quick-send or open a detail bottom sheet.
 * LibraryScreen owns the screen state (filter, opened id, edit target, delete target), and that
 * state alone decides which sheet or dialog is on screen. Each overlay reports back through
 * callbacks that set or clear this state. Transmitting, saving and deleting all go through
 * MorseViewModel, whose transmission flow the list and the sheet both observe to disable actions
 * and highlight live symbols. CustomMessageDialog caps field lengths and only allows saving when
 * the text encodes to something playable.
 */
package pl.ralvilix.mors.ui.screens

import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import pl.ralvilix.mors.R
import pl.ralvilix.mors.data.BuiltInLibrary
import pl.ralvilix.mors.data.LibraryCategory
import pl.ralvilix.mors.data.LibraryItem
import pl.ralvilix.mors.domain.MorseCode
import pl.ralvilix.mors.domain.TransmitStatus
import pl.ralvilix.mors.ui.MorseViewModel
import pl.ralvilix.mors.ui.components.ScreenTitle
import pl.ralvilix.mors.ui.components.SymbolStrip
import pl.ralvilix.mors.ui.components.TransmissionPanel
import pl.ralvilix.mors.ui.components.TransmitControls
import pl.ralvilix.mors.ui.components.toStrip

/**
 * Cap enforced in onValueChange with take, so a longer paste is truncated rather than rejected: a
 * 250-character paste keeps its first 200 characters.
 */
private const val MAX_CUSTOM_TEXT = 200
/**
 * Title cap, applied the same way as MAX_CUSTOM_TEXT.
 */
private const val MAX_TITLE = 40

/**
 * Maps each category to its label resource. Because the when is an expression over an enum, a new
 * LibraryCategory value will not compile until it gets a branch here.
 */
@StringRes
fun LibraryCategory.titleRes(): Int = when (this) {
    LibraryCategory.SOS -> R.string.cat_sos
    LibraryCategory.BASIC -> R.string.cat_basic
    LibraryCategory.NAVIGATION -> R.string.cat_navigation
    LibraryCategory.FIRST_AID -> R.string.cat_first_aid
    LibraryCategory.CHARACTERS -> R.string.cat_characters
    LibraryCategory.CUSTOM -> R.string.cat_custom
}

/** Library tab: filterable list, detail sheet, custom message create/edit/delete. */
@Composable
fun LibraryScreen(
    vm: MorseViewModel,
    onLoadIntoEditor: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Collected with lifecycle awareness, so this screen stops receiving updates while it is not
    // at least started.
    val custom by vm.customItems.collectAsStateWithLifecycle()
    val tx by vm.transmission.collectAsStateWithLifecycle()
    val preparing by vm.preparing.collectAsStateWithLifecycle()

    // Stored as the enum name string so it survives saved state. A name that matches no category
    // resolves to null below and behaves as "All".
    var filter by rememberSaveable { mutableStateOf<String?>(null) } // category name or null=All
    // Holds an id rather than the item, so the sheet survives recreation and closes by itself once
    // the id no longer resolves (see opened below).
    var openedId by rememberSaveable { mutableStateOf<String?>(null) }
    // Wraps a nullable item so that "create" (EditTarget(null)) is distinct from "no dialog"
    // (editing == null). Unlike filter and openedId, this is not kept across recreation.
    var editing by remember { mutableStateOf<EditTarget?>(null) } // create (null item) or edit
    var deleting by remember { mutableStateOf<LibraryItem?>(null) }

    // Custom items come first, so they appear above the built-ins in every view. The merge is only
    // redone when the custom list emits.
    val all = remember(custom) { custom + BuiltInLibrary.items }
    // Turns the saved name back into a category. For example, filter = "CUSTOM" gives
    // LibraryCategory.CUSTOM, and null gives null for the All view.
    val selectedCategory = filter?.let { f -> LibraryCategory.values().firstOrNull { it.name == f } }
    val visible = remember(all, selectedCategory) {
        if (selectedCategory == null) all else all.filter { it.category == selectedCategory }
    }
    // Looked up in all rather than visible, so changing the filter leaves an open sheet in place.
    // A deleted custom item yields null, which removes the sheet.
    val opened = openedId?.let { id -> all.firstOrNull { it.id == id } }

    // Zero content insets mean the padding handed to the content adds no system-bar space.
    Scaffold(
        modifier = modifier,
        containerColor = MaterialTheme.colorScheme.background,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = { editing = EditTarget(null) },
                text = { Text(stringResource(R.string.library_add)) },
                // Material 3 clears the semantics of the FAB's text, so the icon names the button.
                icon = { Icon(Icons.Filled.Add, contentDescription = stringResource(R.string.library_add)) },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            ScreenTitle(stringResource(R.string.nav_library), Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
            EmergencyNotice(Modifier.padding(horizontal = 16.dp))
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The "All" chip is selected exactly when no category resolves, including when the
                // saved name is unknown.
                item {
                    FilterChip(
                        selected = selectedCategory == null,
                        onClick = { filter = null },
                        label = { Text(stringResource(R.string.cat_all)) },
                    )
                }
                // One chip per enum value, in declaration order, CUSTOM included.
                items(LibraryCategory.values().toList()) { cat ->
                    FilterChip(
                        selected = selectedCategory == cat,
                        onClick = { filter = cat.name },
                        label = { Text(stringResource(cat.titleRes())) },
                    )
                }
            }
            // Shown whenever the filtered list is empty, for any category, and its button opens
            // the create dialog.
            if (visible.isEmpty()) {
                EmptyCustomState(onAdd = { editing = EditTarget(null) })
            } else {
                // weight(1f) gives the list whatever height is left below the title, notice and
                // chips.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    // Each filter starts at the top; a keyed list would keep the first item still shown.
                    state = rememberSaveable(selectedCategory, saver = LazyListState.Saver) { LazyListState() },
                    contentPadding = PaddingValues(bottom = 96.dp),
                ) {
                    // Items are keyed by id. Ids must be unique across custom and built-in items,
                    // because LazyColumn throws on duplicate keys. Quick-send is disabled while a
                    // transmission is active or still preparing.
                    items(visible, key = { it.id }) { item ->
                        LibraryRow(
                            item = item,
                            showCategory = selectedCategory == null,
                            enabled = !tx.isActive && !preparing,
                            onOpen = { openedId = item.id },
                            onQuickSend = { vm.requestTransmit(item.text) },
                        )
                    }
                }
            }
        }
    }

    // The sheet shows whenever opened resolves. Loading into the editor closes the sheet before
    // handing the text to the caller.
    opened?.let { item ->
        LibraryDetailSheet(
            vm = vm,
            item = item,
            onDismiss = { openedId = null },
            onLoadIntoEditor = { openedId = null; onLoadIntoEditor(item.text) },
            onEdit = { editing = EditTarget(item) },
            onDelete = { deleting = item },
        )
    }

    // target.item decides between create and edit. With a null id the view model is asked to
    // create a new entry, otherwise to update that id.
    editing?.let { target ->
        val item = target.item
        // After a new message is saved, the filter jumps to Custom so the new entry is in view.
        // Editing keeps the current filter.
        CustomMessageDialog(
            initial = item,
            onDismiss = { editing = null },
            onSave = { title, text ->
                vm.saveCustom(id = item?.id, title = title, text = text)
                editing = null
                if (target.item == null) filter = LibraryCategory.CUSTOM.name
            },
        )
    }

    // Confirming a delete also clears openedId if that item's sheet is open, so the sheet closes
    // at once rather than when the custom flow next emits.
    deleting?.let { item ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text(stringResource(R.string.delete_title)) },
            text = { Text(stringResource(R.string.delete_body, item.title)) },
            confirmButton = {
                TextButton(onClick = {
                    vm.deleteCustom(item.id)
                    deleting = null
                    if (openedId == item.id) openedId = null
                }) { Text(stringResource(R.string.action_delete)) }
            },
            dismissButton = {
                TextButton(onClick = { deleting = null }) { Text(stringResource(R.string.action_cancel)) }
            },
        )
    }
}

/** Persistent emergency notice above the library. */
@Composable
private fun EmergencyNotice(modifier: Modifier = Modifier) {
    // Drawn above the chips and so shown for every filter.
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.secondaryContainer,
        ),
    ) {
        Text(
            stringResource(R.string.library_emergency_note),
            modifier = Modifier.padding(12.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSecondaryContainer,
        )
    }
}

/** Empty state with a button to add a custom message. */
@Composable
private fun EmptyCustomState(onAdd: () -> Unit) {
    // Centered message plus an outlined add button. It is not scrollable, since it only appears
    // when the list is empty.
    Column(
        modifier = Modifier.fillMaxWidth().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            stringResource(R.string.library_empty),
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        OutlinedButton(onClick = onAdd) { Text(stringResource(R.string.library_add)) }
    }
}

/**
 * One list row: the title, a one-line Morse preview, an optional category overline, and a
 * quick-send button whose enabled state comes from the caller.
 */
@Composable
private fun LibraryRow(
    item: LibraryItem,
    showCategory: Boolean,
    enabled: Boolean,
    onOpen: () -> Unit,
    onQuickSend: () -> Unit,
) {
    // Encoding is memoized per text, so recomposition from transmission updates does not re-encode
    // every visible row.
    val encoded = remember(item.text) { MorseCode.encode(item.text) }
    val categoryTitle = stringResource(item.category.titleRes())
    ListItem(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen),
        colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.background),
        overlineContent = if (showCategory) {
            { Text(categoryTitle) }
        } else {
            // Passing null removes the overline slot entirely in filtered views, where the
            // category would repeat the selected chip.
            null
        },
        headlineContent = {
            Text(
                item.title,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        },
        supportingContent = {
            Text(
                encoded.morseText,
                fontFamily = FontFamily.Monospace,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        },
        trailingContent = {
            IconButton(onClick = onQuickSend, enabled = enabled) {
                // The description includes the item title, so each row's play button is announced
                // distinctly.
                Icon(
                    Icons.Filled.PlayArrow,
                    contentDescription = stringResource(R.string.cd_quick_send, item.title),
                )
            }
        },
    )
}

/** Detail sheet: text, Morse, transmit controls, and edit/delete for custom items. */
@Composable
private fun LibraryDetailSheet(
    vm: MorseViewModel,
    item: LibraryItem,
    onDismiss: () -> Unit,
    onLoadIntoEditor: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    // Collects the same flows as the screen, so the sheet reacts to transmission changes on its
    // own.
    val tx by vm.transmission.collectAsStateWithLifecycle()
    val preparing by vm.preparing.collectAsStateWithLifecycle()

    val enc = remember(item.text) { MorseCode.encode(item.text) }
    // The strip follows the live plan only for the item being transmitted.
    val busy = tx.status != TransmitStatus.IDLE
    // Matching compares text, not id. Any item whose text equals the one being sent is therefore
    // treated as active.
    val isActiveItem = busy && vm.activeText == item.text
    // The active item draws the plan's symbols so the highlighted index lines up with playback.
    // Otherwise the static encoding is shown.
    val strip = if (isActiveItem) tx.plan.symbols.toStrip() else enc.toStrip()
    // Opens fully expanded, with no half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Dismissing via scrim or swipe calls onDismiss, which clears openedId in the parent.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(item.title, style = MaterialTheme.typography.headlineSmall)
            item.description?.let { description ->
                Text(description, style = MaterialTheme.typography.bodyMedium)
            }

            LabeledBlock(R.string.detail_text) {
                Text(item.text, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodyLarge)
            }
            LabeledBlock(R.string.detail_morse) {
                // An index of -1 means no highlight, used whenever this sheet's item is not the
                // one being sent.
                SymbolStrip(strip, activeIndex = if (isActiveItem) tx.symbolIndex else -1)
            }

            // The panel appears for any non-IDLE status, even when a different item is the one
            // transmitting.
            if (busy) TransmissionPanel(tx)
            // Start is offered only when encoding produced something playable. The remaining
            // controls forward straight to the view model.
            TransmitControls(
                status = tx.status,
                preparing = preparing,
                canStart = enc.hasPlayable,
                onStart = { vm.requestTransmit(item.text) },
                onStop = vm::stop,
                onPause = vm::pause,
                onResume = vm::resume,
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Loading, editing and deleting are all blocked while tx.isActive.
                OutlinedButton(
                    onClick = onLoadIntoEditor,
                    enabled = !tx.isActive,
                    modifier = Modifier.weight(1f),
                ) {
                    Text(stringResource(R.string.action_load_to_editor))
                }
                // Built-in entries can be sent or loaded but never edited or deleted.
                if (!item.builtIn) {
                    IconButton(onClick = onEdit, enabled = !tx.isActive) {
                        Icon(Icons.Filled.Edit, contentDescription = stringResource(R.string.action_edit))
                    }
                    IconButton(onClick = onDelete, enabled = !tx.isActive) {
                        Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.action_delete))
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * Stacks a muted label above arbitrary content with a 6dp gap. The detail sheet uses it for the
 * text and Morse blocks.
 */
@Composable
internal fun LabeledBlock(@StringRes label: Int, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            stringResource(label),
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        content()
    }
}

/** Create/edit a custom message: title ≤40, text ≤200, live Morse preview, validation. */
@Composable
private fun CustomMessageDialog(
    initial: LibraryItem?,
    onDismiss: () -> Unit,
    onSave: (title: String, text: String) -> Unit,
) {
    // Seeded from initial only on first composition. After that the fields belong to the dialog
    // and survive recreation through rememberSaveable.
    var title by rememberSaveable { mutableStateOf(initial?.title ?: "") }
    var text by rememberSaveable { mutableStateOf(initial?.text ?: "") }
    // Re-encoded on every text change, which drives the preview, the error state and the Save
    // button together.
    val enc = remember(text) { MorseCode.encode(text) }
    val canSave = enc.hasPlayable
    // Each unsupported label appears once, so a character repeated three times is listed a single
    // time.
    val unsupportedLabel = enc.unsupported.map { it.label }.distinct().joinToString(" ")

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                stringResource(
                    if (initial == null) R.string.custom_add_title else R.string.custom_edit_title,
                ),
            )
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Single-line title field. Input beyond MAX_TITLE is cut off as it is typed.
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it.take(MAX_TITLE) },
                    label = { Text(stringResource(R.string.custom_field_title)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Marked as an error only when there is text but nothing playable, so an empty
                // field is not flagged even though Save stays disabled.
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it.take(MAX_CUSTOM_TEXT) },
                    label = { Text(stringResource(R.string.custom_field_text)) },
                    modifier = Modifier.fillMaxWidth(),
                    isError = text.isNotBlank() && !canSave,
                    maxLines = 5,
                    minLines = 2,
                    supportingText = {
                        if (unsupportedLabel.isNotEmpty()) {
                            // While any unsupported character is present, it replaces the length
                            // counter.
                            Text(stringResource(R.string.unsupported_body, unsupportedLabel))
                        } else {
                            // The counter shows the current length against the cap, for example 12
                            // of 200.
                            Text(stringResource(R.string.field_counter, text.length, MAX_CUSTOM_TEXT))
                        }
                    },
                )
                // The preview strip only appears once encoding yields at least one symbol. It
                // never highlights, hence -1.
                if (enc.symbols.isNotEmpty()) SymbolStrip(enc.toStrip(), -1)
            }
        },
        confirmButton = {
            TextButton(onClick = { onSave(title, text) }, enabled = canSave) {
                // Saving depends only on canSave. The dialog stays open until the parent clears
                // editing inside onSave.
                Text(stringResource(R.string.action_save))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) }
        },
    )
}
