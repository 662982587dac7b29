/*
 * Provides five top-level composable lambdas for the group creation screen, each an icon whose
 * tint comes either from the default content color or from app theme colors.
 */
package com.peldenex.app.features.chats

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.SentimentSatisfiedAlt
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.peldenex.app.ui.theme.PeldeNexOnPrimary
import com.peldenex.app.ui.theme.PeldeNexOnSurface

internal val smallCloseIcon: @Composable () -> Unit = @Composable {
    // Shrinks the icon to 11dp from Icon's default 24dp and gives it no description, so it is
    // drawn as a small decorative mark.
    Icon(
        Icons.Filled.Close,
        contentDescription = null,
        modifier = Modifier.size(11.dp),
    )
}

internal val checkIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Filled.Check, contentDescription = null)
}

internal val nextIcon: @Composable () -> Unit = @Composable {
    // The auto-mirrored arrow flips horizontally in right-to-left layouts, so it keeps pointing in
    // the reading direction.
    Icon(
        Icons.AutoMirrored.Filled.ArrowForward,
        contentDescription = "Далее",
        tint = PeldeNexOnPrimary,
    )
}

internal val groupEmojiIcon: @Composable () -> Unit = @Composable {
    Icon(
        Icons.Filled.SentimentSatisfiedAlt,
        contentDescription = "Эмодзи",
        tint = PeldeNexOnSurface,
    )
}

internal val removeIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Filled.Close, contentDescription = "Удалить")
}
