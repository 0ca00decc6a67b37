/*
 * Holds one library entry, with a flag marking built-in entries; description is optional.
 */
package pl.ralvilix.mors.data

data class LibraryItem(
    val id: String,
    val category: LibraryCategory,
    val title: String,
    val text: String,
    val description: String? = null,
    val builtIn: Boolean = true,
)
