package pl.ralvilix.mors.data

/**
 * Categories of library items. [CUSTOM] holds the messages created through
 * [CustomMessageStore].
 */
enum class LibraryCategory {
    SOS,
    BASIC,
    NAVIGATION,
    FIRST_AID,
    CHARACTERS,
    /**
     * save always creates items in this category, with builtIn false.
     */
    CUSTOM,
}
