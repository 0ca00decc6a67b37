package pl.ralvilix.mors.ui.components

/** A character displayed in the strip. [code] may be null, and
 *  [startsWord] marks the first symbol of a word.
 */
data class StripItem(
    val label: String,
    val code: String?,
    val startsWord: Boolean,
)
