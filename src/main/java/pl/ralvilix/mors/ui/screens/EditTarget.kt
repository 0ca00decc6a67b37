/*
 * Wraps the library item chosen for editing; the item may be null.
 */
package pl.ralvilix.mors.ui.screens

import pl.ralvilix.mors.data.LibraryItem

internal data class EditTarget(val item: LibraryItem?)
