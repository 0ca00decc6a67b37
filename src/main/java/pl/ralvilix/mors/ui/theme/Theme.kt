/*
 * Defines the app's Material 3 color palettes and the root composable that picks one of them. A
 * fixed light scheme and a fixed dark scheme are built once as top-level values. MorseTheme maps
 * the chosen ThemeMode to a dark or light flag, reading the device setting only for SYSTEM. It
 * hands the matching scheme to MaterialTheme, which supplies it to every composable inside
 * content. SignalAmber belongs to neither scheme, so it stays the same in both modes.
 */
package pl.ralvilix.mors.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import pl.ralvilix.mors.data.ThemeMode

/** Accent color. */
val SignalAmber = Color(0xFFFFC107)

/**
 * Any color role not named here keeps the lightColorScheme default; background and surface share
 * one value.
 */
private val LightColors: ColorScheme = lightColorScheme(
    primary = Color(0xFF8A4A00),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFFFDCC0),
    onPrimaryContainer = Color(0xFF2C1600),
    secondary = Color(0xFF0F6B5D),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFB8F0E2),
    onSecondaryContainer = Color(0xFF00201A),
    background = Color(0xFFFFFBF8),
    onBackground = Color(0xFF211A14),
    surface = Color(0xFFFFFBF8),
    onSurface = Color(0xFF211A14),
    surfaceVariant = Color(0xFFF2DFD1),
    onSurfaceVariant = Color(0xFF51443A),
    error = Color(0xFFBA1A1A),
    onError = Color.White,
    errorContainer = Color(0xFFFFDAD6),
    onErrorContainer = Color(0xFF410002),
    outline = Color(0xFF84746A),
    outlineVariant = Color(0xFFD5C3B7),
    surfaceContainer = Color(0xFFFAEBE0),
    surfaceContainerHigh = Color(0xFFF4E5DA),
    surfaceContainerHighest = Color(0xFFEEDFD4),
    surfaceContainerLow = Color(0xFFFFF1E8),
    surfaceContainerLowest = Color.White
)

/**
 * This mirrors the light palette role for role, so a role added to one scheme usually needs a
 * matching entry here.
 */
private val DarkColors: ColorScheme = darkColorScheme(
    primary = Color(0xFFFFB870),
    onPrimary = Color(0xFF4A2800),
    primaryContainer = Color(0xFF6A3A00),
    onPrimaryContainer = Color(0xFFFFDCC0),
    secondary = Color(0xFF82D5C3),
    onSecondary = Color(0xFF00382F),
    secondaryContainer = Color(0xFF005045),
    onSecondaryContainer = Color(0xFFB8F0E2),
    background = Color(0xFF16120E),
    onBackground = Color(0xFFEDE0D8),
    surface = Color(0xFF16120E),
    onSurface = Color(0xFFEDE0D8),
    surfaceVariant = Color(0xFF51443A),
    onSurfaceVariant = Color(0xFFD7C3B7),
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005),
    errorContainer = Color(0xFF93000A),
    onErrorContainer = Color(0xFFFFDAD6),
    outline = Color(0xFF9F8D82),
    outlineVariant = Color(0xFF51443A),
    surfaceContainer = Color(0xFF231E19),
    surfaceContainerHigh = Color(0xFF2E2823),
    surfaceContainerHighest = Color(0xFF39332D),
    surfaceContainerLow = Color(0xFF1F1A15),
    surfaceContainerLowest = Color(0xFF110D09)
)

/**
 * Root theme composable. Switches light/dark color scheme based on [mode].
 */
@Composable
fun MorseTheme(mode: ThemeMode, content: @Composable () -> Unit) {
    // Because this when is used as a value, it must cover every ThemeMode case, so a new mode
    // needs its own branch here.
    val darkTheme = when (mode) {
        // This follows the device's current dark setting and is read again on recomposition, so a
        // system switch re-themes the app.
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    // Only colorScheme is passed, so typography and shapes stay at the MaterialTheme defaults.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        content = content
    )
}
