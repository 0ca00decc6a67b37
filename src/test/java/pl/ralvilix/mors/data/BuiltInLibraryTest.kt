/*
 * Checks the shape of the built-in library: id prefix and uniqueness, SOS first, and categories
 * grouped in enum order.
 */
package pl.ralvilix.mors.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class BuiltInLibraryTest {
    @Test
    fun idsArePrefixedAndUniqueAndCategoriesComeInOrderFromSos() {
        val items = BuiltInLibrary.items
        assertTrue(items.all { it.id.startsWith("builtin_") && it.builtIn })
        assertEquals(items.size, items.map { it.id }.toSet().size)
        assertEquals("builtin_sos", items.first().id)
        val categories = items.map { it.category }
        assertEquals(categories.sortedBy { it.ordinal }, categories)
        // Every category except CUSTOM appears at least once.
        assertEquals(LibraryCategory.entries - LibraryCategory.CUSTOM, categories.distinct())
    }
}
