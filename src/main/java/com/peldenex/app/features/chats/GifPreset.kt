/*
 * Describes a GIF preset by title, tag, and start and end accent colors.
 */
package com.peldenex.app.features.chats

import androidx.compose.ui.graphics.Color

private data class GifPreset(
    val title: String,
    val tag: String,
    val accentStart: Color,
    val accentEnd: Color,
)
