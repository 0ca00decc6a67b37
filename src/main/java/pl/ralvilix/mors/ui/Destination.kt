/*
 * Lists the four top-level navigation destinations. Each one pairs a route string with a
 * string-resource label and a Material icon.
 */
package pl.ralvilix.mors.ui

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.FlashlightOn
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector
import pl.ralvilix.mors.R

/** Top-level navigation destinations. */
enum class Destination(
    val route: String,
    @param:StringRes val label: Int,
    val icon: ImageVector,
) {
    /**
     * Entries are declared in this order, so Destination.entries yields TRANSMIT, LIBRARY, LEARN,
     * SETTINGS.
     */
    TRANSMIT("transmit", R.string.nav_transmit, Icons.Filled.FlashlightOn),
    LIBRARY("library", R.string.nav_library, Icons.AutoMirrored.Filled.List),
    LEARN("learn", R.string.nav_learn, Icons.Filled.School),
    SETTINGS("settings", R.string.nav_settings, Icons.Filled.Settings),
}
