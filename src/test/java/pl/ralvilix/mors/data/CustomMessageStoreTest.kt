/*
 * Saves, edits and deletes custom messages through CustomMessageStore and reads them back with a
 * fresh store from the same JSON file. It also checks that failed writes leave memory unchanged,
 * that a corrupt file is moved aside, and that decoding drops or rejects bad entries.
 */
package pl.ralvilix.mors.data

import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class CustomMessageStoreTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val file get() = File(tmp.root, "custom_messages.json")

    /**
     * A new store reads the file, so the result shows what reached disk, not the first store's
     * memory.
     */
    private suspend fun reread() = CustomMessageStore(file).apply { load() }.items.value.map { it.title to it.text }

    @Test
    fun saveEditDeleteAreWrittenAndReadBack() = runBlocking {
        val store = CustomMessageStore(file)
        // Title and text are trimmed; a blank title falls back to the text, so this reads back as
        // SOS and SOS.
        assertTrue(store.save(null, " ", " SOS "))
        assertTrue(store.save(null, "Obóz", "IDE"))
        assertFalse(store.save(null, "Pusta", "   "))
        // The newest item comes first, so this is Obóz.
        val id = store.items.value.first().id
        assertTrue(store.save(id, "Obóz", "WRACAM"))
        assertEquals(listOf("Obóz" to "WRACAM", "SOS" to "SOS"), reread())
        assertTrue(store.delete(id))
        assertEquals(listOf("SOS" to "SOS"), reread())
    }

    @Test
    fun failedWriteKeepsItemsAndCorruptFileIsKeptAsBak() = runBlocking {
        val store = CustomMessageStore(file)
        store.save(null, "A", "TAK")
        // A directory at the temp path makes every later write fail.
        File("${file.path}.tmp").mkdir()
        assertFalse(store.save(null, "B", "NIE"))
        assertFalse(store.delete(store.items.value.first().id))
        assertEquals(listOf("A" to "TAK"), store.items.value.map { it.title to it.text })
        file.writeText("{zepsute")
        store.load()
        assertEquals(emptyList<LibraryItem>(), store.items.value)
        // Loading unreadable JSON empties the list and keeps the old content in a .bak file.
        assertEquals("{zepsute", File("${file.path}.bak").readText())
    }

    @Test
    fun decodeDropsBlankTextFallsBackToTextAsTitleAndRejectsMalformedInput() {
        val items = CustomMessageJson.decode(
            """{"version":1,"items":[{"id":"a","title":"Obóz","text":"IDE"},{"id":"b","title":"X","text":"  "},""" +
                """{"id":"c","text":"SOS"},{"id":"d","title":" ","text":"TAK"}]}""",
        )
        // b is dropped for its blank text; c and d take their text as title.
        assertEquals(listOf("a" to "Obóz", "c" to "SOS", "d" to "TAK"), items.map { it.id to it.title })
        assertTrue(items.all { it.category == LibraryCategory.CUSTOM && !it.builtIn })
        listOf("nie json", """{"version":1}""", """{"items":[{"id":"a"}]}""", """{"items":[1]}""").forEach { json ->
            assertThrows(JSONException::class.java) { CustomMessageJson.decode(json) }
        }
    }
}
