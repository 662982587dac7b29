package com.peldenex.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Every PeldeNex alias below points at these values, so changing one here recolours every alias and
 * theme role built on it.
 */
val EgyptianBg = Color(0xFF040D1A)
val EgyptianCard = Color(0xFF0F1A2E)
val EgyptianTextPrimary = Color(0xFFCBD5E1)
val EgyptianTextSecondary = Color(0xFF8B9BB4)
val EgyptianAccent = Color(0xFFFFD369)
val EgyptianAccentMuted = Color(0xFFC79E3D)
val EgyptianBorder = Color(0xFF20324D)

val PeldeNexPrimary = EgyptianAccent
val PeldeNexSecondary = EgyptianAccentMuted
val PeldeNexBgColor = EgyptianBg
val PeldeNexSurface = EgyptianCard
val PeldeNexSurfaceVariant = Color(0xFF16243D)
/**
 * Uses the darkest background colour so text stays legible on the gold accent.
 */
val PeldeNexOnPrimary = EgyptianBg
val PeldeNexOnBackground = EgyptianTextPrimary
val PeldeNexOnSurface = EgyptianTextPrimary
val PeldeNexMuted = EgyptianTextSecondary
val PeldeNexOutline = EgyptianBorder
val PeldeNexCard = EgyptianCard
val PeldeNexCardAlt = Color(0xFF121D36)
val PeldeNexCardBorder = EgyptianBorder
val PeldeNexAccent = EgyptianAccent
val PeldeNexSuccess = Color(0xFF2AE0C5)
