package pl.ralvilix.mors.data

import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Store of custom messages kept in a JSON file; [items] mirrors the last
 * loaded or successfully written contents.
 *
 * All writes go through a [Mutex] so add/edit/delete can't interleave.
 * Persistence writes a temp file in the same directory and renames it over
 * the target file.
 */
class CustomMessageStore(private val file: File) {

    private val mutex = Mutex()
    private val _items = MutableStateFlow<List<LibraryItem>>(emptyList())
    val items: StateFlow<List<LibraryItem>> = _items.asStateFlow()

    /** Load from disk. A missing file leaves the current items unchanged. */
    suspend fun load() {
        mutex.withLock {
            withContext(Dispatchers.IO) {
                if (!file.exists()) return@withContext
                try {
                    _items.value = CustomMessageJson.decode(file.readText())
                } catch (_: Exception) {
                    // A corrupt file must not crash startup: keep a copy of it,
                    // then fall back to an empty custom list.
                    runCatching { file.copyTo(File("${file.path}.bak"), overwrite = true) }
                    _items.value = emptyList()
                }
            }
        }
    }

    /**
     * Create or update a custom item. Returns true only if the write to disk
     * succeeded.
     */
    suspend fun save(id: String?, title: String, text: String): Boolean = mutex.withLock {
        val body = text.trim()
        // Whitespace-only text is rejected without touching disk.
        if (body.isEmpty()) return@withLock false
        // A blank title falls back to the body, e.g. title "  " and text " SOS " give title "SOS".
        val label = title.trim().ifEmpty { body }
        val current = _items.value
        // A null or unknown id adds a new item at the front instead of failing.
        val next = if (id != null && current.any { it.id == id }) {
            current.map { if (it.id == id) it.copy(title = label, text = body) else it }
        } else {
            listOf(
                LibraryItem(
                    id = "custom_${UUID.randomUUID()}",
                    category = LibraryCategory.CUSTOM,
                    title = label,
                    text = body,
                    builtIn = false,
                ),
            ) + current
        }
        persist(next)
    }

    /** Returns false if the write to disk failed (state left unchanged). */
    suspend fun delete(id: String): Boolean = mutex.withLock {
        // An unknown id still rewrites the same list and returns true.
        persist(_items.value.filterNot { it.id == id })
    }

    private suspend fun persist(newItems: List<LibraryItem>): Boolean =
        withContext(Dispatchers.IO) {
            try {
                val tmp = File("${file.path}.tmp")
                tmp.writeText(CustomMessageJson.encode(newItems))
                // If the rename can't replace the existing file, delete it and retry once; a
                // second failure returns false with items unchanged.
                if (!tmp.renameTo(file)) {
                    file.delete()
                    if (!tmp.renameTo(file)) return@withContext false
                }
                // Items are updated only after the file is in place, so they never show unsaved
                // data.
                _items.value = newItems
                true
            } catch (_: Exception) {
                false // write failed — items left unchanged
            }
        }
}
