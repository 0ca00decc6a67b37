package pl.ralvilix.mors.ui.screens

/** A row of the code table: either a section header or a character
 *  with its morse code string.
 */
internal sealed interface TableRow {
    data class Header(val title: Int) : TableRow
    /**
     * text defaults to label, so set it only when the two must differ.
     */
    data class Character(
        val label: String,
        val code: String,
        val note: String? = null,
        val text: String = label,
    ) : TableRow
}
