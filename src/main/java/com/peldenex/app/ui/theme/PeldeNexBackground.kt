/*
 * Paints a full-screen layered backdrop behind any content: a vertical gradient base, a radial
 * glow box drawn over it, then the caller's content on top.
 */
package com.peldenex.app.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

@Composable
fun PeldeNexBackground(content: @Composable () -> Unit) {
    val mainGradient = Brush.verticalGradient(
        colors = listOf(
            PeldeNexBgColor,
            EgyptianCard,
            PeldeNexBgColor.copy(alpha = 0.95f)
        )
    )
    // Fades from a faint accent tint at its centre through transparent to a dark edge; the radius
    // is in pixels.
    val topGlow = Brush.radialGradient(
        colors = listOf(
            EgyptianAccent.copy(alpha = 0.08f),
            Color.Transparent,
            Color(0xFF02060C).copy(alpha = 0.6f)
        ),
        radius = 1500f
    )
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(mainGradient),
        contentAlignment = Alignment.TopStart
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(topGlow)
        )
        // Emitted last, so it draws above both gradient layers.
        content()
    }
}
