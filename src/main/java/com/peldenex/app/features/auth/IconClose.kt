/*
 * Draws a centred close icon in the on-surface colour, with a content description for
 * accessibility services.
 */
package com.peldenex.app.features.auth

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import com.peldenex.app.ui.theme.PeldeNexOnSurface

@Composable
fun IconClose() {
    Box(contentAlignment = Alignment.Center) {
        Icon(Icons.Filled.Close, contentDescription = "Закрыть", tint = PeldeNexOnSurface)
    }
}
