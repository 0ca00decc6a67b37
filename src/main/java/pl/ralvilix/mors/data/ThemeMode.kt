/*
 * Theme choices are saved by name, and SYSTEM is used when the stored name is missing or unknown.
 */
package pl.ralvilix.mors.data

enum class ThemeMode {
    SYSTEM, LIGHT, DARK
}
