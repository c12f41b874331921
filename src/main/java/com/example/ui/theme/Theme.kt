/*
 * Wraps composable content in MaterialTheme with one fixed dark color scheme and the shared
 * Typography value, so every descendant reads these colors through MaterialTheme.colorScheme
 * instead of the raw constants.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Slots not named here keep darkColorScheme's defaults; content on red primary, container and
 * error fills is white, while content on cyan and green fills is black.
 */
private val TacticalColorScheme = darkColorScheme(
    primary = TacticalRed,
    onPrimary = Color.White,
    primaryContainer = TacticalRedDark,
    onPrimaryContainer = Color.White,
    secondary = TacticalCyan,
    onSecondary = Color.Black,
    secondaryContainer = TacticalSurfaceCard,
    onSecondaryContainer = TacticalCyan,
    tertiary = TacticalGreen,
    onTertiary = Color.Black,
    background = TacticalBlack,
    onBackground = TacticalTextWhite,
    surface = TacticalSurfaceDark,
    onSurface = TacticalTextWhite,
    surfaceVariant = TacticalSurfaceCard,
    onSurfaceVariant = TacticalTextMuted,
    error = TacticalRedBright,
    onError = Color.White,
    outline = TacticalBorder
)

@Composable
fun NadTacticalTheme(
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = TacticalColorScheme,
        typography = Typography,
        content = content
    )
}
