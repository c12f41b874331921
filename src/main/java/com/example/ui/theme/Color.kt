/*
 * Top-level Color constants forming one fixed palette of surface, accent, status, text and border
 * tones, which Theme.kt assigns to Material color scheme slots.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// High-Security Tactical Colors
val TacticalBlack = Color(0xFF0A0C0E)
val TacticalSurfaceDark = Color(0xFF14171C)
val TacticalSurfaceCard = Color(0xFF1C2228)
val TacticalSurfaceElevated = Color(0xFF242C35)

val TacticalRed = Color(0xFFD32F2F)
val TacticalRedDark = Color(0xFF8B0000)
val TacticalRedBright = Color(0xFFD50000)
val TacticalRedGlow = Color(0xFFFF5252)

val TacticalGreen = Color(0xFF00E676)
val TacticalCyan = Color(0xFF00E5FF)
val TacticalAmber = Color(0xFFFFB300)

val TacticalTextWhite = Color(0xFFE6EDF3)
val TacticalTextMuted = Color(0xFF8B949E)
val TacticalBorder = Color(0xFF30363D)
