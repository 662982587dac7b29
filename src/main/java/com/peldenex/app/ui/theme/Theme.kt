/*
 * Wraps content in MaterialTheme with one fixed dark colour scheme plus the app typography and
 * shapes; no light scheme or system-setting switch exists here.
 */
package com.peldenex.app.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Roles not set here keep darkColorScheme defaults; onSecondary reuses the onPrimary colour.
 */
private val DarkColors: ColorScheme = darkColorScheme(
    primary = PeldeNexPrimary,
    onPrimary = PeldeNexOnPrimary,
    secondary = PeldeNexSecondary,
    onSecondary = PeldeNexOnPrimary,
    background = PeldeNexBgColor,
    onBackground = PeldeNexOnBackground,
    surface = PeldeNexSurface,
    onSurface = PeldeNexOnSurface,
    surfaceVariant = PeldeNexSurfaceVariant,
    onSurfaceVariant = PeldeNexMuted,
    outline = PeldeNexOutline
)

@Composable
fun PeldeNexTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = DarkColors,
        typography = PeldeNexTypography,
        shapes = PeldeNexShapes,
        content = content
    )
}
